/*
 * Adapts SlazzerWorkflow to a single-result callback. startSlazzerWorkFlow copies photo, size and
 * quality into a workflow request and forwards progress as it is. A failure stores its error type
 * in the request's trackingData and then reports onComplete(false, null). A result passes its
 * success flag and path straight to onComplete. Nothing here calls onStateChanged.
 */
package com.zalrolix.slazzer;

import android.util.Size;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-callback form of SlazzerWorkflow: onComplete gets whether the cut-out worked and its
 * file (null without one).
 */
public final class SlazzerManager {
    public static class SlazzerRequest {
        public final Photo photo;
        public final Size targetSize;
        public final int quality;
        /** Pixels of margin kept round the cut-out. */
        public int padding;
        /** What the request sends to tracking. */
        public final JSONObject trackingData = new JSONObject();

        public SlazzerRequest(Photo photo, Size targetSize, int quality) {
            this.photo = photo;
            this.targetSize = targetSize;
            this.quality = quality;
            // JSONObject.put declares JSONException, hence the try; putting a null photo id leaves
            // "photo_id" out of the tracking data.
            try {
                trackingData.put("photo_id", photo != null ? photo.id : null);
                if (targetSize != null) {
                    // Recorded as width "x" height, e.g. a 1024 by 768 size gives "1024x768".
                    trackingData.put("target_size", targetSize.getWidth() + "x" + targetSize.getHeight());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface SlazzerCallback {
        void onComplete(boolean success, String path);

        /** A step of the work flow was reached. */
        void onStateChanged(int state);

        void onProgress(int progress, int total);
    }

    private SlazzerManager() {
    }

    public static void startSlazzerWorkFlow(final SlazzerRequest request, final SlazzerCallback callback) {
        // targetSize becomes the workflow's maxSize and the minimum confidence is fixed at 0.
        SlazzerWorkflow.SlazzerRequest workflowRequest = new SlazzerWorkflow.SlazzerRequest(request.photo, request.targetSize, request.quality, 0f);
        SlazzerWorkflow.startSlazzerWorkFlow(workflowRequest, new SlazzerWorkflow.SlazzerCallback() {
            @Override
            public void onSlazzerFailed(int errorType) {
                try {
                    // Written before the callback runs, so onComplete already sees "error_type"
                    // (e.g. 1 for ERROR_SERVICE_UNAVAILABLE) in the request's trackingData.
                    request.trackingData.put("error_type", errorType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    // A failure takes the same shape as an unsuccessful result: no path.
                    callback.onComplete(false, null);
                }
            }

            @Override
            public void onSlazzerProgress(int progress, int total) {
                if (callback != null) {
                    callback.onProgress(progress, total);
                }
            }

            @Override
            public void onSlazzerResult(boolean success, String imagePath) {
                if (callback != null) {
                    callback.onComplete(success, imagePath);
                }
            }
        });
    }
}
