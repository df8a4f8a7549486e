package com.zalrolix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * A photo in a slot that the user moves with a finger and zooms with two. Its placement lives in
 * the mask helper's meta (relative zoom and offsets); the helper gives the matrix it is drawn with.
 * A mask bitmap, when set, keeps the photo only where the mask is opaque. A tap goes to the image
 * click listener.
 */
public class ImageTouchView extends ImageView {
    /**
     * Told after each move or zoom.
     */
    public interface ImageChangeListener {
        void imageChanged(View imageView);
    }

    /** A tap on the image. */
    public interface TouchClickListener extends OnClickListener {
    }

    private static final float MAX_ZOOM = 5f;

    private MDPhotoEditHelper maskHelper;
    private Bitmap maskBitmap;
    private RectF srcRect;
    private float[] dstMargins;
    private CustomPhotoView.PhotoViewMode photoViewMode = CustomPhotoView.PhotoViewMode.FRAME_MODE;
    private boolean touchEnabled = true;
    private boolean editable = true;
    private boolean fitToBounds = true;
    private boolean parentForceInterceptTouchEvent;
    private OnClickListener imageOnClickListener;
    private ImageChangeListener imageChangeListener;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean panning;

    public ImageTouchView(Context context) {
        super(context);
        init(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (imageOnClickListener != null) {
                    imageOnClickListener.onClick(ImageTouchView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panning = true;
                moveBy(-distanceX, -distanceY);
                return true;
            }
        });
    }

    public MDPhotoEditHelper getMaskHelper() {
        return maskHelper;
    }

    /**
     * Shows the photo as the helper places it.
     */
    public void setInitialMaskHelper(MDPhotoEditHelper helper) {
        maskHelper = helper;
        applyHelper();
    }

    /**
     * As setInitialMaskHelper, also showing the meta's filter (black and white or none).
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(MDPhotoEditHelper helper) {
        setInitialMaskHelper(helper);
        if (helper != null && helper.getImageMeta() != null
                && helper.getImageMeta().filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYED) {
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(gray));
        } else {
            clearColorFilter();
        }
    }

    private void applyHelper() {
        if (maskHelper == null) {
            return;
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(new Matrix(maskHelper.getMatrix()));
        invalidate();
    }

    public void setMaskBitmap(Bitmap mask) {
        maskBitmap = mask;
        invalidate();
    }

    /**
     * Where the mask is drawn; the whole view when not set.
     */
    public void setSrcRect(RectF rect) {
        srcRect = rect != null ? new RectF(rect) : null;
        invalidate();
    }

    /**
     * Corners (x, y pairs: top left, top right, bottom right, bottom left) the mask is mapped onto;
     * all zero or null keeps it on the source rect.
     */
    public void setDstMargins(float[] corners) {
        dstMargins = corners != null ? corners.clone() : null;
        invalidate();
    }

    /**
     * NORMAL_MODE (a PNG) shows the image whole while no helper places it; a photo with a helper is
     * placed and moved by its edit in either mode.
     */
    public void setCustomPhotoViewMode(CustomPhotoView.PhotoViewMode mode) {
        photoViewMode = mode != null ? mode : CustomPhotoView.PhotoViewMode.FRAME_MODE;
        if (photoViewMode == CustomPhotoView.PhotoViewMode.NORMAL_MODE && maskHelper == null) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            applyHelper();
        }
    }

    /**
     * True while the photo is being pinched or dragged.
     */
    public boolean isGestureInProgress() {
        return panning || scaleDetector.isInProgress();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * True keeps the photo covering the view: it is never moved so far an edge shows.
     */
    public void setFitToBounds(boolean fit) {
        fitToBounds = fit;
    }

    /**
     * True lets the parent take over drags (for a list that scrolls).
     */
    public void setParentForceInterceptTouchEvent(boolean force) {
        parentForceInterceptTouchEvent = force;
    }

    public void setImageOnClickListener(OnClickListener listener) {
        imageOnClickListener = listener;
    }

    public OnClickListener getImageOnClickListener() {
        return imageOnClickListener;
    }

    public void setImageChangeListener(ImageChangeListener listener) {
        imageChangeListener = listener;
    }

    /**
     * Makes the photo movable again.
     */
    public void initTouch() {
        touchEnabled = true;
        editable = true;
        resetTouchState();
    }

    /**
     * Drops the photo, its helper and its mask.
     */
    public void reset() {
        maskHelper = null;
        maskBitmap = null;
        resetTouchState();
        setImageDrawable(null);
        setImageMatrix(new Matrix());
        clearColorFilter();
    }

    /**
     * Forgets a gesture in progress.
     */
    public void resetTouchState() {
        panning = false;
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        scaleDetector.onTouchEvent(cancel);
        gestureDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Puts the photo back where the helper places it by default.
     */
    public void resetTransform() {
        if (maskHelper != null) {
            maskHelper.resetImageMeta();
            maskHelper.applyDefaultTransform();
            maskHelper.finishSetup();
            applyHelper();
            notifyChanged();
        }
    }

    private boolean canEdit() {
        return editable && maskHelper != null && maskHelper.getImageMeta() != null && getWidth() > 0 && getHeight() > 0;
    }

    void moveBy(float dx, float dy) {
        if (!canEdit()) {
            return;
        }
        MDPhotoEditHelper.MDImageMeta meta = maskHelper.getImageMeta();
        meta.relativeOffsetX += dx / getWidth();
        meta.relativeOffsetY += dy / getHeight();
        commit();
    }

    void zoomBy(float factor) {
        if (!canEdit()) {
            return;
        }
        MDPhotoEditHelper.MDImageMeta meta = maskHelper.getImageMeta();
        meta.relativeZoom = Math.max(1f, Math.min(MAX_ZOOM, meta.relativeZoom * factor));
        commit();
    }

    private void commit() {
        maskHelper.updateCurrentMeta();
        if (fitToBounds) {
            keepCovered();
        }
        applyHelper();
        notifyChanged();
    }

    /**
     * Moves the photo back so it covers the view, where it is large enough to.
     */
    private void keepCovered() {
        if (getDrawable() == null) {
            return;
        }
        RectF shown = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        maskHelper.getMatrix().mapRect(shown);
        MDPhotoEditHelper.MDImageMeta meta = maskHelper.getImageMeta();
        float width = getWidth();
        float height = getHeight();
        if (shown.width() >= width) {
            if (shown.left > 0) {
                meta.relativeOffsetX -= shown.left / width;
            } else if (shown.right < width) {
                meta.relativeOffsetX += (width - shown.right) / width;
            }
        }
        if (shown.height() >= height) {
            if (shown.top > 0) {
                meta.relativeOffsetY -= shown.top / height;
            } else if (shown.bottom < height) {
                meta.relativeOffsetY += (height - shown.bottom) / height;
            }
        }
        maskHelper.updateCurrentMeta();
    }

    private void notifyChanged() {
        if (imageChangeListener != null) {
            imageChangeListener.imageChanged(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (!parentForceInterceptTouchEvent && getParent() != null) {
            boolean active = event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
            getParent().requestDisallowInterceptTouchEvent(active);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            panning = false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            super.onDraw(canvas);
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        RectF target = srcRect != null ? srcRect : new RectF(0, 0, getWidth(), getHeight());
        Matrix maskMatrix = new Matrix();
        maskMatrix.setRectToRect(new RectF(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), target, Matrix.ScaleToFit.FILL);
        if (hasCorners(dstMargins)) {
            float[] from = {target.left, target.top, target.right, target.top, target.right, target.bottom, target.left, target.bottom};
            Matrix perspective = new Matrix();
            perspective.setPolyToPoly(from, 0, dstMargins, 0, 4);
            maskMatrix.postConcat(perspective);
        }
        canvas.drawBitmap(maskBitmap, maskMatrix, maskPaint);
        canvas.restoreToCount(layer);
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
