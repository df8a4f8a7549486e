package com.zalrolix.fplib.workflow.selectphoto.clouddrive;

/**
 * Told when a cloud drive request fails.
 */
public interface CloudDriveCallback {
    void onError(int code, String message);
}
