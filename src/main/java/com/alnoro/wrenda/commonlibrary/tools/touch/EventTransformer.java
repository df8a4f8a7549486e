package com.alnoro.wrenda.commonlibrary.tools.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class EventTransformer {

    /**
     * A copy of a touch event of the container, moved into the child's coordinates (the child may
     * sit any number of levels inside the container). A child outside the container gets the copy
     * unmoved. The caller recycles the copy.
     */
    public static MotionEvent transformEventForChildren(MotionEvent event, ViewGroup container, View child) {
        MotionEvent copy = MotionEvent.obtain(event);
        if (child == null)
            return copy;
        float dx = 0, dy = 0;
        View v = child;
        while (v != null && v != container) {
            ViewParent parent = v.getParent();
            View p = parent instanceof View ? (View) parent : null;
            dx += v.getLeft() + v.getTranslationX() - (p != null ? p.getScrollX() : 0);
            dy += v.getTop() + v.getTranslationY() - (p != null ? p.getScrollY() : 0);
            v = p;
        }
        if (v == container)
            copy.offsetLocation(-dx, -dy);
        return copy;
    }
}
