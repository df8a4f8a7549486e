package com.zalrolix.screens.mydeals.upsell.product;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalrolix.views.ImageTouchView;

/**
 * The magnet designer.
 */
public class MagnetFragment extends ProductDesignFragment {

    /**
     * The views of one photo page: the photo, its frame, the spinner shown while it loads and the
     * warning shown when the photo is too small.
     */
    public static class PhotoHolder {
        public String itemId;
        public ImageTouchView photoView;
        public ProgressBar progressBar;
        public ViewGroup container;
        public ViewGroup.LayoutParams layoutParams;
        public View warningView;
    }
}
