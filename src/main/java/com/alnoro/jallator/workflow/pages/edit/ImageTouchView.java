/*
 * Gestures and toolbar actions all edit the meta of the PhotoEditHelper, then applyMeta rebuilds
 * the image matrix and colour filter and tells the change listener. setInitialMaskHelper must come
 * first: until then each edit method returns at once and touches get the default ImageView
 * handling. initialize must run before touches for pinching to work, though dragging works without
 * it. lastX and lastY are the only state kept between touch events and turn pointer positions into
 * drag deltas.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The editor's photo: dragging moves it and pinching zooms it inside the print frame of its mask
 * helper, which keeps the edit in its ImageMeta. flip, rotate (a quarter turn) and
 * toggleGrayscale change the meta too. Every change is reported to the ImageChangeListener; the
 * GestureListener hears when a touch starts (true) and ends (false) on the photo.
 */
public class ImageTouchView extends AppCompatImageView {

    /**
     * Called after each edit, but not for the first display in setInitialMaskHelper.
     */
    public interface ImageChangeListener {
        void imageChanged(View v);
    }

    /**
     * Hears true on the first finger down and false on the last finger up or a cancel.
     */
    public interface GestureListener {
        void onMaskRegionChanged(boolean isInMaskRegion);
    }

    private PhotoEditHelper maskHelper;
    private ImageChangeListener imageChangeListener;
    private GestureListener gestureListener;
    private ScaleGestureDetector scaleDetector;
    /**
     * Last position of the tracked pointer in view pixels; drags move the photo by the difference
     * from it.
     */
    private float lastX;
    private float lastY;

    public ImageTouchView(Context context) {
        super(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageChangeListener(ImageChangeListener listener) {
        this.imageChangeListener = listener;
    }

    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /**
     * Sets up the pinch detector; call once before touches arrive.
     */
    public void initialize() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (maskHelper == null) {
                    return false;
                }
                // The factor is relative to the previous scale event, so zoomBy multiplies it in.
                // A zoom of 1.5 with factor 0.5 would give 0.75, which is raised to 1.
                maskHelper.zoomBy(detector.getScaleFactor());
                applyMeta(true);
                return true;
            }
        });
    }

    public PhotoEditHelper getMaskHelper() {
        return maskHelper;
    }

    /**
     * Takes the helper built for the current bitmap and size and shows the photo as its meta says.
     */
    public void setInitialMaskHelper(PhotoEditHelper helper) {
        this.maskHelper = helper;
        // Scale and translation must be computed before applyMeta builds the matrix from them.
        helper.updateEditMeta();
        applyMeta(false);
    }

    public void flip() {
        if (maskHelper == null) {
            return;
        }
        // A flipped meta no longer counts as default, so updateEditMeta stops re-centring on a
        // face.
        maskHelper.getImageMeta().flipped = !maskHelper.getImageMeta().flipped;
        maskHelper.updateEditMeta();
        applyMeta(true);
    }

    public void rotate() {
        if (maskHelper == null) {
            return;
        }
        PhotoEditHelper.ImageMeta meta = maskHelper.getImageMeta();
        // 270 plus 90 wraps to 0. updateEditMeta is needed because at 90 and 270 the photo's width
        // and height swap, so a 4000 by 3000 photo is fitted as 3000 by 4000.
        meta.rotate = (meta.rotate + 90f) % 360f;
        maskHelper.updateEditMeta();
        applyMeta(true);
    }

    public void toggleGrayscale() {
        if (maskHelper == null) {
            return;
        }
        PhotoEditHelper.ImageMeta meta = maskHelper.getImageMeta();
        meta.filterEffect = meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY
                ? PhotoEditHelper.ImageMeta.FILTER_NONE : PhotoEditHelper.ImageMeta.FILTER_GRAY;
        // The grey filter leaves the geometry unchanged, so no updateEditMeta is needed.
        applyMeta(true);
    }

    /**
     * Only reached once maskHelper is set, since every caller checks it first.
     */
    private void applyMeta(boolean changed) {
        PhotoEditHelper.ImageMeta meta = maskHelper.getImageMeta();
        setImageMatrix(maskHelper.getMatrix(meta));
        if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0f);
            setColorFilter(new ColorMatrixColorFilter(gray));
        } else {
            clearColorFilter();
        }
        invalidate();
        if (changed && imageChangeListener != null) {
            imageChangeListener.imageChanged(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (maskHelper == null) {
            return super.onTouchEvent(event);
        }
        if (scaleDetector != null) {
            // Every event goes to the detector first, so isInProgress reflects the current pinch.
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (gestureListener != null) {
                    gestureListener.onMaskRegionChanged(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The photo is dragged only with one pointer and no pinch running. The position is
                // still updated either way, so the next drag does not jump.
                if (event.getPointerCount() == 1 && (scaleDetector == null || !scaleDetector.isInProgress())) {
                    maskHelper.moveBy(event.getX() - lastX, event.getY() - lastY);
                    applyMeta(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When a pointer lifts, tracking switches to another one: index 1 if index 0
                // lifted, else index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gestureListener != null) {
                    gestureListener.onMaskRegionChanged(false);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the MOVE and UP events coming after DOWN.
        return true;
    }
}
