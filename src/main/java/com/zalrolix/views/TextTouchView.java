package com.zalrolix.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.MaskHelper;

/**
 * A caption on a product preview: a tap and a long press (which also vibrates) go to listeners,
 * and a text is fitted into the view's box before it is shown.
 */
public class TextTouchView extends TextView {
    public interface OnTextClickListener {
        void onClick(View v);

        void onLongClick(View v);
    }

    public interface OnTextVibrateListener {
        void onVibrate();
    }

    /** Text is made no smaller than this, in pixels, while fitting. */
    private static final float MIN_TEXT_SIZE = 8f;

    public TextTouchView(Context context) {
        super(context);
    }

    public TextTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListeners(final OnTextClickListener clickListener, final OnTextVibrateListener vibrateListener) {
        setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
        setOnLongClickListener(v -> {
            if (vibrateListener != null) {
                vibrateListener.onVibrate();
            }
            if (clickListener != null) {
                clickListener.onLongClick(v);
            }
            return true;
        });
    }

    public int getTextColor() {
        return getCurrentTextColor();
    }

    /**
     * Fits text into this view's box in the given font: the size shrinks down to a floor, then the
     * text is cut to what fits. The result tells the text kept and whether it still overflows;
     * with apply, the view shows it.
     */
    public MaskHelper.MaskResult measureCaption(MDBaseCaption caption, String text, BaseTemplateItem font, boolean apply) {
        MaskHelper.MaskResult result = new MaskHelper.MaskResult();
        String value = text != null ? text : "";
        int width = Math.max(1, getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight() : getMeasuredWidth());
        int height = getHeight() > 0 ? getHeight() - getPaddingTop() - getPaddingBottom() : getMeasuredHeight();
        TextPaint paint = new TextPaint(getPaint());
        if (font != null && font.getTypeface() != null) {
            paint.setTypeface(font.getTypeface());
        }
        float size = getTextSize();
        while (height > 0 && size > MIN_TEXT_SIZE && measureHeight(value, paint, size, width) > height) {
            size -= 1f;
        }
        String kept = value;
        while (height > 0 && kept.length() > 0 && measureHeight(kept, paint, size, width) > height) {
            kept = kept.substring(0, kept.length() - 1);
        }
        result.text = kept;
        result.overflow = !TextUtils.equals(kept, value);
        if (apply) {
            if (font != null && font.getTypeface() != null) {
                setTypeface(font.getTypeface());
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            setText(kept);
        }
        return result;
    }

    private static int measureHeight(String text, TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return layout.getHeight();
    }
}
