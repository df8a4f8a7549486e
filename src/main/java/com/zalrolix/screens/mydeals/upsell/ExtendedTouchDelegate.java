package com.zalrolix.screens.mydeals.upsell;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * A touch delegate that hands every touch inside the area to the delegate view, moved into the
 * delegate view's own coordinates, so a small view answers to a larger area around it.
 */
public class ExtendedTouchDelegate extends TouchDelegate {
    private final Rect bounds;
    private final View delegateView;
    private boolean delegateTargeted;

    public ExtendedTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        this.bounds = new Rect(bounds);
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean sendToDelegate = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                delegateTargeted = bounds.contains(x, y);
                sendToDelegate = delegateTargeted;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                sendToDelegate = delegateTargeted;
                break;
            case MotionEvent.ACTION_CANCEL:
                sendToDelegate = delegateTargeted;
                delegateTargeted = false;
                break;
            default:
                break;
        }
        if (!sendToDelegate) {
            return false;
        }
        event.setLocation(x - delegateView.getLeft(), y - delegateView.getTop());
        return delegateView.dispatchTouchEvent(event);
    }
}
