package com.alnoro.wrenda.commonlibrary;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppName;

/** The shared library's application for tests: BaseApplication set up as the app does it. */
public class CommonTestApp extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this, AppName.JallaTor);
    }

    @Override
    public void initComponents() {
    }

    @Override
    public void initLibraries() {
    }
}
