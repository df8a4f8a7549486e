package com.zalrolix.views.pcuview;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;

import java.util.List;

/**
 * Told when the page's slots have been moved or resized.
 */
public interface OnSlotsChangedListener {
    void onSlotsChanged(List<DynamicPhotoSlot> slots);
}
