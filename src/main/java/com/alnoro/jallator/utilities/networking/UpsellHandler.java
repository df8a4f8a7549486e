package com.alnoro.jallator.utilities.networking;

/**
 * State of one price calculation run of OrderSubmitter, kept by the screen until it starts a new
 * run. It decides how a promo error is handled: the first one of a run asks for a reload
 * (RELOAD), a repeated one stops the run (STOP).
 */
public class UpsellHandler {
    public static final int STOP = 0;
    public static final int RELOAD = 1;

    private int submits = 0;
    private int promoErrors = 0;

    /** A request of this run is being sent. */
    public void onSubmit() {
        submits++;
    }

    /** The server refused the promo code the user typed: the run's one reload is spent on it. */
    public void onUserPromoError() {
        promoErrors++;
    }

    /**
     * RELOAD for the first promo error of a run that has sent its request, STOP for any later one
     * (so a server that keeps refusing cannot keep the run reloading).
     */
    public int handlePromoError(int errorCode, String promoType) {
        promoErrors++;
        return submits > 0 && promoErrors == 1 ? RELOAD : STOP;
    }
}
