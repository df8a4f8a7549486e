package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

/**
 * Stand-in for the Samsung Pay SDK's PaymentManager: not served here. There is no payment sheet to
 * update.
 */
public class PaymentManager {
    public void updateSheet(CustomSheet sheet) {
    }
}
