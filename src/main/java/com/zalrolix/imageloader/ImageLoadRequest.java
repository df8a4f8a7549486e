package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import com.zalrolix.imageloader.core.ViewScaleType;

/**
 * A load with no view: the target size and how the image is to fit it.
 */
public class ImageLoadRequest implements ImageAware {
    private final ImageSize imageSize;
    private final ViewScaleType scaleType;

    public ImageLoadRequest(ImageSize imageSize, ViewScaleType scaleType) {
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public int getWidth() {
        return imageSize != null ? imageSize.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return imageSize != null ? imageSize.getHeight() : 0;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public boolean setImage(Bitmap bitmap) {
        // nothing shows the image: the listener gets it
        return false;
    }
}
