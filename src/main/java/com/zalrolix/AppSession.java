package com.zalrolix;

import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;

/**
 * One photo-picking session of the app: the picks remembered by the galleries belong to it.
 */
public class AppSession {
    private static AppSession instance;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Starts a new session, with no photo remembered as picked.
     */
    public void resetSession() {
        BaseGalleryProvider.clearLatestSelectInfo();
    }
}
