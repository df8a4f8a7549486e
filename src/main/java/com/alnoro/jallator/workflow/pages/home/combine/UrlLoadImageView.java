/*
 * An image view that fetches a bitmap by url through the shared ImageLoader and shows a private
 * copy of it. setUrl starts a load and onImageLoaded finishes it, with an optional listener told
 * at start and end and an isLoaded flag that callers can poll.
 */
package com.alnoro.jallator.workflow.pages.home.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolix.common.ImageLoader;
import com.zalrolix.imageloader.ImageSize;

/**
 * Loads a bitmap from a url for the home page and shows it once loaded.
 */
public class UrlLoadImageView extends AppCompatImageView {
    public UrlLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean loaded = false;

    /**
     * An empty or null url returns at once, leaving the loaded flag, the listener and the current
     * image unchanged.
     */
    public void setUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.loaded = false;
        setScaleType(ScaleType.CENTER_CROP);
        if (loadingEndListener != null) {
            loadingEndListener.onLoadStart();
        }
        // The bitmap is requested at 1440 by 1440, and the result is handled by onImageLoaded.
        ImageLoader.getInstance().loadImage(url, new ImageSize(1440, 1440), this, -1, (String imageUri, View view, Bitmap bitmap) -> onImageLoaded(imageUri, view, bitmap));
    }

    private void onImageLoaded(String imageUri, View view, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // A mutable copy is set, so the view does not hold the loader's own bitmap.
            setImageBitmap(bitmap.copy(bitmap.getConfig(), true));
        }
        // Loading counts as finished, and onLoadEnd fires, even when the bitmap is null or
        // recycled and no image was set.
        UrlLoadImageView.this.loaded = true;
        if (loadingEndListener != null) {
            loadingEndListener.onLoadEnd();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    private LoadingEndListener loadingEndListener;

    public void setOnLoadingEndListener(LoadingEndListener listener) {
        this.loadingEndListener = listener;
    }

    public interface LoadingEndListener {
        void onLoadStart();
        void onLoadEnd();
    }
}
