/*
 * Wraps another ImageAware so that it is loaded at a fixed size. Width and height come from the
 * given ImageSize, or from the wrapped target when the size is null, while the wrapped view and
 * setImage pass straight through.
 */
package com.zalrolix.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;

import com.zalrolix.imageloader.ImageAware;
import com.zalrolix.imageloader.ImageSize;

/**
 * A view target loaded at a given size rather than at the view's own size.
 */
public class ImageViewTarget implements ImageAware {
    private final ImageSize size;
    private final ImageAware target;

    public ImageViewTarget(ImageSize size, ImageAware target) {
        this.size = size;
        this.target = target;
    }

    @Override
    public int getWidth() {
        // With a 200x100 size wrapping a view 1080 px wide, this reports 200.
        return size != null ? size.getWidth() : target.getWidth();
    }

    @Override
    public int getHeight() {
        return size != null ? size.getHeight() : target.getHeight();
    }

    @Override
    public View getWrappedView() {
        return target.getWrappedView();
    }

    @Override
    public boolean setImage(Bitmap bitmap) {
        return target.setImage(bitmap);
    }
}
