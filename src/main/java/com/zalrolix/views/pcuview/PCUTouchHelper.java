package com.zalrolix.views.pcuview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends touches on a product overlay to the photo under them. The overlay shows the photos in
 * perspective and takes the touches itself; a gesture goes, whole, to the photo slot its first
 * finger lands in, with its points moved into that photo view's own coordinates.
 */
public class PCUTouchHelper {
    private final Map<String, PCUPhotoView> photoViews = new LinkedHashMap<>();
    private PCUPhotoView target;

    public void attachPhoto(PCUPhotoView photoView, String slotId) {
        photoViews.put(slotId, photoView);
    }

    /**
     * The layer's touches, over an area of size, are sent to the attached photos from now on.
     */
    public void attachOverlay(PCUView pcuView, final View layer, String templateName, final Size size) {
        if (layer == null) {
            return;
        }
        layer.setOnTouchListener((v, event) -> dispatch(v, event, size));
    }

    private boolean dispatch(View layer, MotionEvent event, Size size) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            target = findPhotoAt(layer, event.getX(), event.getY(), size);
        }
        if (target == null) {
            return false;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        if (size != null && layer.getWidth() > 0 && layer.getHeight() > 0) {
            Matrix scale = new Matrix();
            scale.setRectToRect(new RectF(0, 0, layer.getWidth(), layer.getHeight()),
                    new RectF(0, 0, size.getWidth(), size.getHeight()), Matrix.ScaleToFit.FILL);
            copy.transform(scale);
        }
        float[] origin = offsetOf(target, layer);
        copy.offsetLocation(-origin[0], -origin[1]);
        boolean handled = target.dispatchTouchEvent(copy);
        copy.recycle();
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            target = null;
        }
        return handled;
    }

    /**
     * The last attached photo whose bounds hold the point wins, as it is drawn on top. Points are
     * scaled when the layer is shown at another size than the overlay's.
     */
    private PCUPhotoView findPhotoAt(View layer, float x, float y, Size size) {
        float px = x;
        float py = y;
        if (size != null && layer.getWidth() > 0 && layer.getHeight() > 0) {
            Matrix scale = new Matrix();
            scale.setRectToRect(new RectF(0, 0, layer.getWidth(), layer.getHeight()),
                    new RectF(0, 0, size.getWidth(), size.getHeight()), Matrix.ScaleToFit.FILL);
            float[] point = {x, y};
            scale.mapPoints(point);
            px = point[0];
            py = point[1];
        }
        PCUPhotoView found = null;
        for (PCUPhotoView photoView : photoViews.values()) {
            if (photoView.getVisibility() != View.VISIBLE) {
                continue;
            }
            float[] origin = offsetOf(photoView, layer);
            if (px >= origin[0] && px < origin[0] + photoView.getWidth()
                    && py >= origin[1] && py < origin[1] + photoView.getHeight()) {
                found = photoView;
            }
        }
        return found;
    }

    /**
     * Where the view's top left sits in the layer, adding up the offsets of the views between.
     */
    private static float[] offsetOf(View view, View layer) {
        float left = 0;
        float top = 0;
        View current = view;
        while (current != null && current != layer) {
            left += current.getLeft() + current.getTranslationX();
            top += current.getTop() + current.getTranslationY();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return new float[]{left, top};
    }
}
