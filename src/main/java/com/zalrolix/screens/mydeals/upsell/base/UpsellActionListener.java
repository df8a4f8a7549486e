package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * What an upsell page tells its activity: the chosen size, a reset or a loaded upsell, a confirm
 * or a cancel, and the item buttons (remove, add another, continue), which an activity without
 * items may leave alone.
 */
public interface UpsellActionListener {
    void onSizeChanged(SizeF selectedSizeInch);

    void onUpsellReset();

    void onUpsellLoaded();

    /**
     * The user confirmed the upsell.
     */
    void submitUpsell();

    /**
     * The user wants to leave the upsell: the activity asks whether to cancel it.
     */
    void showCancelDialog();

    default void onRemoveItem() {
    }

    default void onAddItem() {
    }

    default void onContinue() {
    }
}
