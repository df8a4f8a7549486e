package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Callbacks of one image load. Only completion must be handled, so a lambda fits.
 */
public interface ImageLoadingListener {
    default void onLoadingStarted(String imageUri, View view) {
    }

    default void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    default void onLoadingCancelled(String imageUri, View view) {
    }
}
