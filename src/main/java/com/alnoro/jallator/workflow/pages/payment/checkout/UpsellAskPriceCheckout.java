package com.alnoro.jallator.workflow.pages.payment.checkout;

/**
 * Checkout processor for the upsell's ask-price step (CheckoutType.UPSELL_ASK_PRICE). It posts the
 * same upsell checkout request as UpsellCheckout; the caller tells the steps apart by the checkout
 * mode when it reads the reply (can_upsell, free order flow).
 */
class UpsellAskPriceCheckout extends UpsellCheckout {
}
