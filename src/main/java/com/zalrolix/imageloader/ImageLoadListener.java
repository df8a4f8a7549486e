package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * An ImageLoadingListener whose callbacks are all optional.
 */
public interface ImageLoadListener extends ImageLoadingListener {
    @Override
    default void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }
}
