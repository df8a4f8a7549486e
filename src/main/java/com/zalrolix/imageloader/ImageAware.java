package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A load target that may or may not wrap a view: ImageLoader reads its size and hands it the
 * image.
 */
public interface ImageAware {
    int getWidth();

    int getHeight();

    View getWrappedView();

    boolean setImage(Bitmap bitmap);
}
