/*
 * Measures the handle first, then measures the content within the height left below it. It reports
 * the sum of the two as its own height, so the drawer shrinks to what its children need.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Vertical sliding drawer that is only as tall as its handle and content, instead of filling all
 * the height its parent offers.
 */
public class WrapHeightSlidingDrawer extends SlidingDrawer {

    public WrapHeightSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // When the parent's height is unspecified, the content may take any height. Otherwise the
        // content is held to the offered height minus the handle, with zero as the floor. For
        // example, 500 px offered with a 60 px handle leaves the content at most 440 px.
        int contentHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - handle.getMeasuredHeight()), MeasureSpec.AT_MOST);
        content.measure(widthMeasureSpec, contentHeightSpec);
        setMeasuredDimension(widthSize, handle.getMeasuredHeight() + content.getMeasuredHeight());
    }
}
