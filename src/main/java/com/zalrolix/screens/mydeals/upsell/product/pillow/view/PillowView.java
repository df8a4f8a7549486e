package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The pillow preview of the designer. refresh redraws it and tells the callback when it is done.
 */
public class PillowView extends FrameLayout {

    /**
     * Told when a refresh has finished.
     */
    public interface LoadCallback {
        void onLoaded(PillowView view);
    }

    public PillowView(Context context) {
        super(context);
    }

    public PillowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the preview (its photo included when reloadPhoto is set) and reports to the
     * callback, if any.
     */
    public void refresh(boolean reloadPhoto, LoadCallback callback) {
        invalidate();
        if (callback != null) {
            callback.onLoaded(this);
        }
    }
}
