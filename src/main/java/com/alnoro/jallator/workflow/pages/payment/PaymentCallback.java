/*
 * Listener through which payment code reports progress and the outcome of a checkout request.
 */
package com.alnoro.jallator.workflow.pages.payment;

import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;

import org.json.JSONObject;

/**
 * Callback for payment processing
 */
public interface PaymentCallback {
    void showProgress();
    void hideProgress();
    /**
     * paymentType may be null, as some checkout paths pass none.
     */
    void onPaymentSuccess(JSONObject jsonObject, CheckoutFactory.PaymentMethod paymentType);
    void onPaymentFailed(JSONObject jsonObject);
    void onRequestError();
}
