package com.zalrolix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * A photo placed in a product frame as its edit helper says, and, when the frame is shown in
 * perspective, mapped onto the frame's four corners (x, y pairs: top left, top right, bottom right,
 * bottom left).
 */
public class CustomPhotoView extends ImageView {
    /**
     * FRAME_MODE places the photo by its edit in a frame; NORMAL_MODE (artwork such as a PNG) shows
     * it whole.
     */
    public enum PhotoViewMode {
        NORMAL_MODE, FRAME_MODE
    }

    private PhotoViewMode mode = PhotoViewMode.FRAME_MODE;

    public CustomPhotoView(Context context) {
        super(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoViewMode getMode() {
        return mode;
    }

    public void setEditHelper(MDPhotoEditHelper helper, Bitmap bitmap, RectF frame, float[] corners, PhotoViewMode mode) {
        show(bitmap, helper != null ? helper.getMatrix() : null, frame, 0, corners, mode);
    }

    /**
     * As setEditHelper, for the app's own edit helper, with the photo turned by rotation degrees
     * about the frame's centre.
     */
    public void setPhoto(PhotoEditHelper helper, Bitmap bitmap, RectF frame, float rotation, float[] corners, PhotoViewMode mode) {
        show(bitmap, helper != null ? helper.getMatrix(helper.getImageMeta()) : null, frame, rotation, corners, mode);
    }

    private void show(Bitmap bitmap, Matrix editMatrix, RectF frame, float rotation, float[] corners, PhotoViewMode mode) {
        this.mode = mode != null ? mode : PhotoViewMode.FRAME_MODE;
        setImageBitmap(bitmap);
        if (this.mode == PhotoViewMode.NORMAL_MODE || bitmap == null) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        Matrix matrix = new Matrix();
        if (editMatrix != null) {
            matrix.set(editMatrix);
        } else if (frame != null) {
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), frame, Matrix.ScaleToFit.CENTER);
        }
        if (rotation != 0 && frame != null) {
            matrix.postRotate(rotation, frame.centerX(), frame.centerY());
        }
        if (frame != null && hasCorners(corners)) {
            Matrix perspective = new Matrix();
            float[] from = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
            perspective.setPolyToPoly(from, 0, corners, 0, 4);
            matrix.postConcat(perspective);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }

    private static boolean hasCorners(float[] corners) {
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
}
