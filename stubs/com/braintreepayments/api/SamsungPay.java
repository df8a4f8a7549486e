package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

/**
 * Stand-in for braintree samsung-pay's SamsungPay: not served here. There is no Samsung Pay on
 * this host: isReadyToPay answers "not supported", no payment manager or sheet is ever made, and
 * a payment request fails. It never produces a nonce, so it never approves a charge.
 */
public class SamsungPay {
    /** Samsung Pay's status for a device that does not support it. */
    public static final int SPAY_NOT_SUPPORTED = 0;

    public static void isReadyToPay(BraintreeFragment fragment, BraintreeResponseListener<SamsungPayAvailability> listener) {
        listener.onResponse(new SamsungPayAvailability(SPAY_NOT_SUPPORTED, 0));
    }

    public static void goToUpdatePage(BraintreeFragment fragment) {
    }

    public static void activateSamsungPay(BraintreeFragment fragment) {
    }

    public static void createPaymentManager(BraintreeFragment fragment, BraintreeResponseListener<PaymentManager> listener) {
        fragment.postCallback(new UnsupportedOperationException("Samsung Pay is not available"));
    }

    public static void createPaymentInfo(BraintreeFragment fragment, BraintreeResponseListener<CustomSheetPaymentInfo.Builder> listener) {
        fragment.postCallback(new UnsupportedOperationException("Samsung Pay is not available"));
    }

    public static void requestPayment(BraintreeFragment fragment, PaymentManager paymentManager, CustomSheetPaymentInfo paymentInfo,
                                      SamsungPayCustomTransactionUpdateListener listener) {
        fragment.postCallback(new UnsupportedOperationException("Samsung Pay is not available"));
    }
}
