package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of the size bar that reports when a scroll has come to rest. A touch down
 * reports onEndScroll(); once the finger is lifted the position is checked every
 * SETTLE_CHECK_MS, and when it stops changing onEndScroll(view, scrollX) reports where it settled.
 */
public class FixedHorizontalScrollView extends HorizontalScrollView {

    public interface OnEndScrollListener {
        void onEndScroll(FixedHorizontalScrollView v, int scrollLeft);

        void onEndScroll();
    }

    static final long SETTLE_CHECK_MS = 50;

    private OnEndScrollListener onEndScrollListener;
    private int lastScrollX = -1;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX();
            if (x == lastScrollX) {
                lastScrollX = -1;
                if (onEndScrollListener != null) {
                    onEndScrollListener.onEndScroll(FixedHorizontalScrollView.this, x);
                }
            } else {
                lastScrollX = x;
                postDelayed(this, SETTLE_CHECK_MS);
            }
        }
    };

    public FixedHorizontalScrollView(Context context) {
        super(context);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnEndScrollListener(OnEndScrollListener listener) {
        this.onEndScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(settleCheck);
                if (onEndScrollListener != null) {
                    onEndScrollListener.onEndScroll();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastScrollX = getScrollX();
                postDelayed(settleCheck, SETTLE_CHECK_MS);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Drops a pending settle check and goes back to the start.
     */
    public void reset() {
        removeCallbacks(settleCheck);
        lastScrollX = -1;
        scrollTo(0, 0);
    }
}
