package com.zalrolix.screens.mydeals.upsell.base;

/**
 * Told when an upsell page closes.
 */
public interface UpsellCloseCallback {
    void onUpsellClosed();
}
