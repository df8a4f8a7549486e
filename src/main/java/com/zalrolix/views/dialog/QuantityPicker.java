package com.zalrolix.views.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * A NumberPicker for quantities: values are picked by scrolling only, never typed.
 */
public class QuantityPicker extends NumberPicker {
    public QuantityPicker(Context context) {
        super(context);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
    }
}
