package com.zalrolix.views.pcuview;

import android.view.MotionEvent;
import android.view.View;

/**
 * The gestures of a page editor.
 */
public final class EasyTouchDetector {
    private EasyTouchDetector() {
    }

    public interface OnEasyTouchListener {
        /** Every touch, first; true when handled here. */
        boolean onEasyTouch(View view, MotionEvent event);

        void onSingleTap(MotionEvent e);

        void onDoubleTap(int x, int y);

        void onLongPress(MotionEvent e);

        /** A long press dragged out to the left. */
        void onLongPressLeft(MotionEvent e);

        /** The finger of a long press lifted. */
        void onLongPressUp(MotionEvent e);

        void onPageLeftSwipe();

        void onPageRightSwipe();
    }
}
