package com.zalrolix.screens.mydeals.upsell.puzzle;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The cut of the puzzle: six square pieces in three columns and two rows. PIECE_FRAMES are the
 * puzzle's frames by size, small to large, the last being the reference the origins are given
 * in; a piece's origin is its offset from the frame's middle, the insets what the frame's border
 * takes.
 */
public final class PuzzleLayout {
    public static final RectF[] PIECE_FRAMES = {
            new RectF(0, 0, 600, 400),
            new RectF(0, 0, 900, 600),
            new RectF(0, 0, 1200, 800)
    };
    public static final float[] PIECE_WIDTH_INSETS = {0f, 0f, 0f};
    public static final float[] PIECE_HEIGHT_INSETS = {0f, 0f, 0f};
    public static final PointF PIECE_SIZE = new PointF(400f, 400f);
    public static final Point[] PIECE_ORIGINS = {
            new Point(-400, -200), new Point(0, -200), new Point(400, -200),
            new Point(-400, 200), new Point(0, 200), new Point(400, 200)
    };

    private PuzzleLayout() {
    }
}
