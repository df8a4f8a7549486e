package com.alnoro.jallator.workflow.pages.payment;

/**
 * Told by PromoCodeDialog that the cart's promo code was set or removed, so the order is priced
 * again.
 */
public interface PaymentResultListener {
    void onLoadingChanged(boolean isLoading);
}
