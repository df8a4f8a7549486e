package com.zalrolix.imageloader;

/**
 * Why a load failed, passed to ImageLoadingListener.onLoadingFailed (ImageLoader passes null
 * where Glide gives no cause).
 */
public class FailReason {
    public enum FailType {
        IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN
    }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
