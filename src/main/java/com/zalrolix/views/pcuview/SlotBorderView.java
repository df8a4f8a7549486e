/*
 * Draws the outline of one slot over a page, one stroked line per edge, each in the snap colour
 * when that edge is flagged as sitting against another slot and in the plain edge colour
 * otherwise. showSlot turns the slot's page fractions into pixel bounds, copies the caller's snap
 * flags into this view's own flags and asks for a redraw; onDraw then reads that stored rectangle
 * and those flags. Nothing is drawn until a non-null slot has been shown.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;

/**
 * Outlines the selected slot on a page; an edge that sits against another slot is drawn in the
 * accent colour.
 */
public class SlotBorderView extends View {
    private static final int EDGE_COLOR = 0xFF9E9E9E;
    private static final int SNAP_COLOR = 0xFF1976D2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF slotRect = new RectF();
    /**
     * Kept as a private copy: showSlot copies the four booleans in, so later changes to the
     * caller's flags object do not change what is drawn.
     */
    private final SlotHandles.EdgeFlags flags = new SlotHandles.EdgeFlags();
    private int pageWidth;
    private int pageHeight;
    /**
     * False until showSlot gets a non-null slot; while false, onDraw returns before drawing any
     * edge.
     */
    private boolean hasSlot;

    public SlotBorderView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        invalidate();
    }

    /**
     * The slot's position and size are fractions of the page.
     */
    public void showSlot(DynamicPhotoSlot slot, int pageWidth, int pageHeight, SlotHandles.EdgeFlags snapFlags) {
        setPageSize(pageWidth, pageHeight);
        // A null slot only hides the outline; slotRect keeps its old bounds, but they are not
        // drawn.
        hasSlot = slot != null;
        if (slot != null) {
            // Fractions to pixels, e.g. x 0.25 and width 0.5 on an 800 px page give left 200 and
            // right 600.
            slotRect.set(slot.x * pageWidth, slot.y * pageHeight,
                    (slot.x + slot.width) * pageWidth, (slot.y + slot.height) * pageHeight);
        }
        // Cleared first, so a null snapFlags leaves every edge in the plain colour instead of
        // keeping the previous slot's flags.
        flags.reset();
        if (snapFlags != null) {
            flags.snapLeft = snapFlags.snapLeft;
            flags.snapTop = snapFlags.snapTop;
            flags.snapRight = snapFlags.snapRight;
            flags.snapBottom = snapFlags.snapBottom;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasSlot) {
            return;
        }
        // Each edge is drawn separately, so each can take its own colour; the 3 px stroke is
        // centred on the edge line.
        drawEdge(canvas, slotRect.left, slotRect.top, slotRect.left, slotRect.bottom, flags.snapLeft);
        drawEdge(canvas, slotRect.left, slotRect.top, slotRect.right, slotRect.top, flags.snapTop);
        drawEdge(canvas, slotRect.right, slotRect.top, slotRect.right, slotRect.bottom, flags.snapRight);
        drawEdge(canvas, slotRect.left, slotRect.bottom, slotRect.right, slotRect.bottom, flags.snapBottom);
    }

    private void drawEdge(Canvas canvas, float x1, float y1, float x2, float y2, boolean snapped) {
        // The paint is shared by all four edges, so its colour must be set again before each line.
        paint.setColor(snapped ? SNAP_COLOR : EDGE_COLOR);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
