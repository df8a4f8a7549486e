package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * Told how signing in to a cloud gallery ended.
 */
public interface IGalleryReceiver {
    void loginSuccess();

    void loginFailed();
}
