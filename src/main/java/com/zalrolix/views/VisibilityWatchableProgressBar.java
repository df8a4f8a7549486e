/*
 * Runs the ProgressBar's own visibility handling, then forwards each onVisibilityChanged callback
 * to one optional listener.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A ProgressBar that tells a listener when its visibility changes.
 */
public class VisibilityWatchableProgressBar extends ProgressBar {
    public interface VisibilityChangeListener {
        void onVisibilityChanged(View changedView, int visibility);
    }

    /**
     * Holds a single listener: setting a new one replaces the old, and null stops forwarding.
     */
    private VisibilityChangeListener visibilityChangeListener;

    public VisibilityWatchableProgressBar(Context context) {
        super(context);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
        visibilityChangeListener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Super runs first, so the bar has updated its own state before the listener hears of the
        // change.
        super.onVisibilityChanged(changedView, visibility);
        if (visibilityChangeListener != null) {
            // The framework also calls this when an ancestor's visibility changes; changedView is
            // then that ancestor, not this bar.
            visibilityChangeListener.onVisibilityChanged(changedView, visibility);
        }
    }
}
