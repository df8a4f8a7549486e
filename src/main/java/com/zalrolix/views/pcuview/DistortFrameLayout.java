package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A layer whose children are drawn in perspective: a rectangle of the layer is mapped onto four
 * corner points (x, y pairs: top left, top right, bottom right, bottom left), as a photo printed on
 * a tilted product looks. With several regions, each is drawn clipped to its own corners.
 */
public class DistortFrameLayout extends FrameLayout {
    private static final class Region {
        final Matrix matrix = new Matrix();
        final Path clip;

        Region(RectF src, float[] corners, boolean clipped) {
            float[] from = {src.left, src.top, src.right, src.top, src.right, src.bottom, src.left, src.bottom};
            matrix.setPolyToPoly(from, 0, corners, 0, 4);
            if (clipped) {
                clip = new Path();
                clip.moveTo(corners[0], corners[1]);
                for (int i = 2; i < 8; i += 2) {
                    clip.lineTo(corners[i], corners[i + 1]);
                }
                clip.close();
            } else {
                clip = null;
            }
        }
    }

    private final List<Region> regions = new ArrayList<>();
    private boolean needInterceptTouchEvent;

    public DistortFrameLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    private static boolean usable(float[] corners) {
        if (corners == null || corners.length < 8) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (corners[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps src onto the corners. Corners all at 0 (unset) draw the children as they are.
     */
    public void setDistortion(float[] corners, RectF src) {
        regions.clear();
        if (usable(corners) && src != null) {
            regions.add(new Region(src, corners, false));
        }
        invalidate();
    }

    /**
     * One region per rectangle, each mapped onto its corners.
     */
    public void setDistortion(LinkedHashMap<RectF, float[]> cornerMap) {
        regions.clear();
        if (cornerMap != null) {
            for (Map.Entry<RectF, float[]> entry : cornerMap.entrySet()) {
                if (usable(entry.getValue()) && entry.getKey() != null) {
                    regions.add(new Region(entry.getKey(), entry.getValue(), true));
                }
            }
        }
        invalidate();
    }

    /**
     * True keeps touches from the children, for a helper that handles them on the whole layer.
     */
    public void setNeedInterceptTouchEvent(boolean intercept) {
        needInterceptTouchEvent = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return needInterceptTouchEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (regions.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        for (Region region : regions) {
            int save = canvas.save();
            if (region.clip != null) {
                canvas.clipPath(region.clip);
            }
            canvas.concat(region.matrix);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
