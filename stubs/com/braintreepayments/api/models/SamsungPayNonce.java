package com.braintreepayments.api.models;

/**
 * Stand-in for braintree samsung-pay's SamsungPayNonce: not served here. The SamsungPay stand-in
 * never creates one; callers only test for the type.
 */
public class SamsungPayNonce extends PaymentMethodNonce {
    @Override
    public String getTypeLabel() {
        return "Samsung Pay";
    }
}
