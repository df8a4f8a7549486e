package com.google.android.gms.wallet;

/**
 * Stand-in for play-services-wallet's WalletConstants: not served here.
 */
public final class WalletConstants {
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    private WalletConstants() {
    }
}
