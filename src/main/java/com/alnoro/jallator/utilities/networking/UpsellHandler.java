package com.alnoro.jallator.utilities.networking;

/**
 * State of one price calculation run of OrderSubmitter, kept by the screen until it starts a new
 * run. It decides how a promo error is handled: the first one of a run asks for a reload
 * (RELOAD), a repeated one stops the run (STOP).
 */
public class UpsellHandler {
    public static final int STOP = 0;
    public static final int RELOAD = 1;

    private int promoErrors = 0;
    private boolean userPromoRejected = false;

    /** A request of this run is being sent; it may carry a corrected promo code of the user. */
    public void onSubmit() {
        userPromoRejected = false;
    }

    /** The server refused the promo code the user typed. */
    public void onUserPromoError() {
        userPromoRejected = true;
    }

    /**
     * RELOAD for the first promo error of the run, STOP for any later one or after the user's own
     * promo was refused.
     */
    public int handlePromoError(int errorCode, String promoType) {
        promoErrors++;
        if (userPromoRejected || promoErrors > 1)
            return STOP;
        return RELOAD;
    }
}
