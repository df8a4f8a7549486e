package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker of the quantity dialog: its labels may be styled text (shown as plain text here),
 * its listener is told with this picker, and changeValueByOne steps the value by one within the
 * range, telling the listener as a scroll would.
 */
public class FPNumberPicker extends NumberPicker {

    public interface OnValueChangedListener {
        void onValueChanged(FPNumberPicker picker, int oldVal, int newVal);
    }

    private OnValueChangedListener valueChangedListener;

    public FPNumberPicker(Context context) {
        super(context);
    }

    public FPNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FPNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisplayedValues(CharSequence[] values) {
        String[] labels = null;
        if (values != null) {
            labels = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                labels[i] = String.valueOf(values[i]);
            }
        }
        super.setDisplayedValues(labels);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueChangedListener = listener;
        super.setOnValueChangedListener(listener == null ? null
                : (NumberPicker picker, int oldVal, int newVal) -> listener.onValueChanged(this, oldVal, newVal));
    }

    /**
     * Called by reflection from QuantityPickerDialog's plus and minus buttons.
     */
    private void changeValueByOne(boolean increment) {
        int oldVal = getValue();
        int newVal = increment ? oldVal + 1 : oldVal - 1;
        if (newVal < getMinValue() || newVal > getMaxValue()) {
            return;
        }
        setValue(newVal);
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged(this, oldVal, newVal);
        }
    }
}
