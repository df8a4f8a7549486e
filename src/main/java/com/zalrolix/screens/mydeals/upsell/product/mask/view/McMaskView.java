/*
 * A FrameLayout that keeps the mask type, mask item and template it was last bound to. bind
 * replaces all three together and schedules a redraw, so the next draw uses the new values. Only
 * the type and the template have getters.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;

/**
 * The mask preview of the designer: the mask type, the mask being designed and its template.
 * Binding again redraws it.
 */
public class McMaskView extends FrameLayout {
    private int maskType;
    private MaskItem maskItem;
    private MaskTemplate maskTemplate;

    public McMaskView(Context context) {
        super(context);
    }

    public McMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(int maskType, MaskItem maskItem, MaskTemplate maskTemplate) {
        this.maskType = maskType;
        this.maskItem = maskItem;
        this.maskTemplate = maskTemplate;
        // Without this a view that is bound again would keep showing the old mask until something
        // else redraws it.
        invalidate();
    }

    public int getMaskType() {
        return maskType;
    }

    public MaskTemplate getMaskTemplate() {
        return maskTemplate;
    }
}
