package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the editor's photo: everything outside the print is dimmed with the mask colour,
 * the print's edge gets a border (the print's own white border when it has a photo frame), and an
 * easel print shows its bleeding, the band of easelBleeding pixels at each edge that wraps round
 * the easel, as a lighter dim.
 */
public class FrameView extends View {

    private final RectF contentRect = new RectF();
    private final RectF frameRect = new RectF();
    private boolean hasPhotoFrame;
    private float borderWidth;
    private int borderColor = Color.WHITE;
    private int maskColor = Color.argb(128, 0, 0, 0);
    private boolean needEaselBleeding;
    private float easelBleeding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameView(Context context) {
        super(context);
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentRect(RectF rect) {
        contentRect.set(rect);
    }

    public void setHasPhotoFrameFlag(boolean hasPhotoFrame) {
        this.hasPhotoFrame = hasPhotoFrame;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setNeedEaselBleeding(boolean need) {
        this.needEaselBleeding = need;
    }

    public void setEaselBleeding(float bleeding) {
        this.easelBleeding = bleeding;
    }

    /**
     * The print's rect: the content, widened by the border when the print has its own photo frame.
     */
    public void updateFrameRect() {
        frameRect.set(contentRect);
        if (hasPhotoFrame) {
            frameRect.inset(-borderWidth, -borderWidth);
        }
    }

    public RectF getFrameRect() {
        return new RectF(frameRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, getWidth(), frameRect.top, paint);
        canvas.drawRect(0, frameRect.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right, frameRect.top, getWidth(), frameRect.bottom, paint);
        if (needEaselBleeding && easelBleeding > 0) {
            paint.setColor(Color.argb(Color.alpha(maskColor) / 2, Color.red(maskColor), Color.green(maskColor), Color.blue(maskColor)));
            RectF inner = new RectF(frameRect);
            inner.inset(easelBleeding, easelBleeding);
            canvas.drawRect(frameRect.left, frameRect.top, frameRect.right, inner.top, paint);
            canvas.drawRect(frameRect.left, inner.bottom, frameRect.right, frameRect.bottom, paint);
            canvas.drawRect(frameRect.left, inner.top, inner.left, inner.bottom, paint);
            canvas.drawRect(inner.right, inner.top, frameRect.right, inner.bottom, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        if (hasPhotoFrame) {
            paint.setStrokeWidth(borderWidth);
            RectF border = new RectF(frameRect);
            border.inset(borderWidth / 2f, borderWidth / 2f);
            canvas.drawRect(border, paint);
        } else {
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(frameRect, paint);
        }
    }
}
