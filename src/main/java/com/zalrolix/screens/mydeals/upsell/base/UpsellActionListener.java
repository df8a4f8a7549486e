package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * What an upsell page tells its activity: the chosen size, a reset or a loaded upsell, and the
 * item buttons (remove, add another, continue), which an activity without items may leave alone.
 */
public interface UpsellActionListener {
    void onSizeChanged(SizeF selectedSizeInch);

    void onUpsellReset();

    void onUpsellLoaded();

    default void onRemoveItem() {
    }

    default void onAddItem() {
    }

    default void onContinue() {
    }
}
