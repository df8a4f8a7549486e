package com.samsung.android.sdk.samsungpay.v2.payment;

/**
 * Stand-in for the Samsung Pay SDK's CardInfo: not served here. No member of it is read.
 */
public class CardInfo {
}
