package com.zalrolix.slazzer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Cut-outs of bitmaps already on screen. Without the cut-out service no background is removed:
 * getSlazzerBitmap gives null and the async form hands back the source unchanged as the cut-out.
 */
public final class SlazzerHelper {
    public interface CutoutCallback {
        void onCutout(Bitmap sourceBitmap, Bitmap cutoutBitmap);
    }

    private SlazzerHelper() {
    }

    /**
     * The cut-out of this bitmap, or null when there is none.
     */
    public static Bitmap getSlazzerBitmap(Bitmap bitmap) {
        return null;
    }

    /**
     * Answers on the main thread.
     */
    public static void getSlazzerBitmapAsync(final Bitmap bitmap, final CutoutCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCutout(bitmap, bitmap);
            }
        });
    }
}
