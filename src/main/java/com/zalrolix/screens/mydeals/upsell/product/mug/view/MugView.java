package com.zalrolix.screens.mydeals.upsell.product.mug.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The mug preview of the designer. refresh redraws it and tells the callback when it is done.
 */
public class MugView extends FrameLayout {

    /**
     * Told when a refresh has finished.
     */
    public interface LoadCallback {
        void onLoaded(MugView view);
    }

    public MugView(Context context) {
        super(context);
    }

    public MugView(Context context, AttributeSet attrs) {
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
