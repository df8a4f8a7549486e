/*
 * A frame layout that sets the grid_shadow drawable as its own background, whichever of its two
 * constructors builds it. Its size-change hook only passes the new size on to FrameLayout.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.fpfr.R;

public class OverlayGridView extends FrameLayout {

    public OverlayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }
    public OverlayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBackground();
    }

    private void applyBackground() {
        setBackgroundResource(R.drawable.grid_shadow);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
