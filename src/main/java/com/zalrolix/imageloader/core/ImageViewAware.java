package com.zalrolix.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zalrolix.imageloader.ImageAware;

import java.lang.ref.WeakReference;

/**
 * An ImageView as a load target. The view is held weakly, so a target outliving its screen does
 * not keep it.
 */
public class ImageViewAware implements ImageAware {
    private final WeakReference<ImageView> viewRef;

    public ImageViewAware(ImageView imageView) {
        viewRef = new WeakReference<>(imageView);
    }

    public static ImageViewAware fromImageView(ImageView imageView) {
        return new ImageViewAware(imageView);
    }

    @Override
    public int getWidth() {
        ImageView view = viewRef.get();
        return view != null ? view.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        ImageView view = viewRef.get();
        return view != null ? view.getHeight() : 0;
    }

    @Override
    public View getWrappedView() {
        return viewRef.get();
    }

    /**
     * False when the view is gone.
     */
    @Override
    public boolean setImage(Bitmap bitmap) {
        ImageView view = viewRef.get();
        if (view == null) {
            return false;
        }
        view.setImageBitmap(bitmap);
        return true;
    }
}
