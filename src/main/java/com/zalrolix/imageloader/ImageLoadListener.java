package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * An ImageLoadingListener whose callbacks are all optional; subclasses call super in the ones they
 * override.
 */
public abstract class ImageLoadListener implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }
}
