package com.zalrolix.screens.upload.model;

/**
 * Keys of upload and download results.
 */
public final class UploadKeys {
    public static final String SUCCESS = "success";

    private UploadKeys() {
    }
}
