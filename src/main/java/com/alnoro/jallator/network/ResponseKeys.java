package com.alnoro.jallator.network;

/**
 * Keys of the server's JSON responses.
 */
public final class ResponseKeys {
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";

    private ResponseKeys() {
    }
}
