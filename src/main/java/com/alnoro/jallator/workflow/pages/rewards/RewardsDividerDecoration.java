/*
 * Draws a divider after each visible RecyclerView item, below it in vertical lists or to its right
 * in horizontal ones, using the reward_item_decoration drawable. getItemOffsets reserves exactly
 * the drawable's intrinsic height or width in that same spot, so the divider paints into the gap
 * instead of over the next item.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.fpfr.R;

public class RewardsDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    /**
     * Vertical lists draw the divider only when this is -1; horizontal lists ignore it, and item
     * offsets are reserved either way.
     */
    private int edge;
    private int orientation;

    public RewardsDividerDecoration(Context context, int orientation, int edge) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // The drawable is loaded from the application's resources with no theme, not from the
        // listDivider attribute read just above.
        this.divider = ResourcesCompat.getDrawable(PurpleRainApp.getLastInstance().getResources(), R.drawable.reward_item_decoration, null);
        this.edge = edge;
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Only RecyclerView.HORIZONTAL or RecyclerView.VERTICAL are accepted; any other value throws,
     * including from the constructor.
     */
    public void setOrientation(int orientation) {
        if (orientation == RecyclerView.HORIZONTAL || orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;
            return;
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (this.orientation == RecyclerView.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * The divider spans the list's width inside its left and right padding.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            new RecyclerView(parent.getContext());
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child whose bottom is 300 px, with a bottomMargin of 8 and a 2 px
            // divider, gets bounds from top 308 to bottom 310.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = this.divider.getIntrinsicHeight() + top;
            if (this.edge == -1) {
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
            }
        }
    }

    /**
     * Mirrors drawVertical. The divider spans the height inside the vertical padding and sits
     * right of each child's right margin, with no edge check.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = this.divider.getIntrinsicWidth() + left;
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (this.orientation == RecyclerView.VERTICAL) {
            // Every item gets this bottom gap, the last one included.
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
        }
    }
}
