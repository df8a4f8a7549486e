package com.zalrolix.slazzer;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/**
 * Background removal of a photo by the remote cut-out service. That service is not part of this
 * build, so every request ends in onSlazzerFailed with ERROR_SERVICE_UNAVAILABLE, as when the
 * service cannot be reached: callers keep the photo as it is.
 */
public final class SlazzerWorkflow {
    /** The service could not be reached. */
    public static final int ERROR_SERVICE_UNAVAILABLE = 1;

    public static class SlazzerRequest {
        public final Photo photo;
        public final Size maxSize;
        public final int quality;
        public final float minConfidence;
        /** Names the request in tracking. */
        public final String slazzerKey;

        public SlazzerRequest(Photo photo, Size maxSize, int quality, float minConfidence) {
            this.photo = photo;
            this.maxSize = maxSize;
            this.quality = quality;
            this.minConfidence = minConfidence;
            this.slazzerKey = photo != null && photo.id != null ? photo.id : String.valueOf(System.currentTimeMillis());
        }
    }

    public interface SlazzerCallback {
        void onSlazzerFailed(int errorType);

        void onSlazzerProgress(int progress, int total);

        /** imagePath is the cut-out's file. */
        void onSlazzerResult(boolean success, String imagePath);
    }

    private SlazzerWorkflow() {
    }

    /**
     * Answers on the main thread, after the caller has returned.
     */
    public static void startSlazzerWorkFlow(SlazzerRequest request, final SlazzerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSlazzerFailed(ERROR_SERVICE_UNAVAILABLE);
            }
        });
    }
}
