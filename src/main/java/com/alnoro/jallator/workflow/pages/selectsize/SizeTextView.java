package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Size title of a size-bar tab. The text shrinks, a pixel at a time, until it fits the view's
 * width, and each change of text size is reported to the listener with the old and new size.
 */
public class SizeTextView extends AppCompatTextView {

    public interface TextSizeChangeListener {
        void onTextSizeChanged(float oldSize, float newSize);
    }

    private TextSizeChangeListener textSizeChangeListener;

    public SizeTextView(Context context) {
        super(context);
    }

    public SizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextSizeChangeListener(TextSizeChangeListener listener) {
        this.textSizeChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    private void fitText(int availableWidth) {
        if (availableWidth <= 0 || getText() == null) {
            return;
        }
        String text = getText().toString();
        float oldSize = getTextSize();
        float size = oldSize;
        while (size > 1f && getPaint().measureText(text) > availableWidth) {
            size -= 1f;
            getPaint().setTextSize(size);
        }
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (textSizeChangeListener != null) {
            textSizeChangeListener.onTextSizeChanged(oldSize, size);
        }
    }
}
