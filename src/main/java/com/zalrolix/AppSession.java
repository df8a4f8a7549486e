package com.zalrolix;

import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;

import java.util.UUID;

/**
 * One photo-picking session of the app: it has an id, and the picks remembered by the galleries
 * belong to it.
 */
public class AppSession {
    private static AppSession instance;

    private String sessionId = UUID.randomUUID().toString();

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Starts a new session: a new id, and no photo remembered as picked.
     */
    public void resetSession() {
        sessionId = UUID.randomUUID().toString();
        BaseGalleryProvider.clearLatestSelectInfo();
    }
}
