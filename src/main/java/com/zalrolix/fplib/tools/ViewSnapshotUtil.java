package com.zalrolix.fplib.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view into a bitmap.
 */
public final class ViewSnapshotUtil {
    private ViewSnapshotUtil() {
    }

    /**
     * The view as it is drawn now, at its laid-out size; null when it has no size yet.
     */
    public static Bitmap getSnapshotOfView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
