package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalrolix.common.AssetDownloader;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCaptionSlot;

import java.util.List;

/**
 * A caption written on a page: its slot gives font and size, and while it may be edited a dashed
 * border shows where it is.
 */
public class MyTextView extends TextView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean borderValidate = true;

    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        borderPaint.setColor(0xFF9E9E9E);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{8f, 6f}, 0));
    }

    public boolean isBorderValidate() {
        return borderValidate;
    }

    /**
     * True shows the dashed border.
     */
    public void setBorderValidate(boolean show) {
        borderValidate = show;
        invalidate();
    }

    public void setSlot(TemplateCaptionSlot slot) {
        if (slot == null) {
            return;
        }
        if (slot.fontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, slot.fontSize);
        }
        setFont(slot.fontName);
    }

    public void setFont(String fontName) {
        if (!TextUtils.isEmpty(fontName)) {
            setTypeface(AssetDownloader.getInstance().loadTypeface(fontName));
        }
    }

    /**
     * Gravity of the text in the view.
     */
    public void setTextAlign(int gravity) {
        setGravity(gravity);
    }

    /**
     * Shows the lines, one under another, in the font; singleLine keeps them on one line.
     */
    public void updateTextLines(List<String> lines, String fontName, boolean singleLine) {
        setFont(fontName);
        setSingleLine(singleLine);
        setText(lines == null ? "" : TextUtils.join(singleLine ? " " : "\n", lines));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderValidate) {
            canvas.drawRect(1f, 1f, getWidth() - 1f, getHeight() - 1f, borderPaint);
        }
    }
}
