package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;

/**
 * An ImageTouchView that knows the template slot it fills.
 */
public class WDImageTouchView extends ImageTouchView {
    private DynamicPhotoSlot photoSlot;
    private DynamicPhoto photo;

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

    /**
     * The photo placed in the slot; null while the slot is empty.
     */
    public DynamicPhoto getPhoto() {
        return photo;
    }

    public void setPhoto(DynamicPhoto photo) {
        this.photo = photo;
    }

    /**
     * A long press takes the photo over for a swap, so the pan or pinch it began is dropped.
     */
    public void startLongPress() {
        resetTouchState();
    }
}
