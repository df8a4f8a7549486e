package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;

/**
 * An ImageTouchView that knows the template slot it fills.
 */
public class WDImageTouchView extends ImageTouchView {
    private DynamicPhotoSlot photoSlot;

    public WDImageTouchView(Context context) {
        super(context);
    }

    public WDImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicPhotoSlot getPhotoSlot() {
        return photoSlot;
    }

    public void setPhotoSlot(DynamicPhotoSlot photoSlot) {
        this.photoSlot = photoSlot;
    }
}
