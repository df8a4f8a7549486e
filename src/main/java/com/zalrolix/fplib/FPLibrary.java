package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import org.json.JSONArray;

/**
 * The photo library's shared state: its settings, the app context, the photo sources the server
 * offers and who opens the app's sign-in.
 */
public class FPLibrary {
    /**
     * Opens the app's sign-in from a library screen.
     */
    public interface LoginHandler {
        void launchLogin(Activity activity);
    }

    private static FPLibrary instance;

    private FpLibConfig config = new FpLibConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoginHandler loginHandler;

    public static FPLibrary getInstance() {
        if (instance == null) {
            synchronized (FPLibrary.class) {
                if (instance == null) {
                    instance = new FPLibrary();
                }
            }
        }
        return instance;
    }

    public FpLibConfig getConfig() {
        return config;
    }

    /**
     * A null config is ignored.
     */
    public void setConfig(FpLibConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public Context getContext() {
        return AppConfig.getApplication();
    }

    /**
     * The sources set by PhotoSourceManager; null until the server sends them.
     */
    public JSONArray getPhotoSources() {
        return PhotoSourceManager.getInstance().getPhotoSources();
    }

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public void setLoginHandler(LoginHandler loginHandler) {
        this.loginHandler = loginHandler;
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
