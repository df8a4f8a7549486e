package com.alnoro.jallator.utilities.networking;

/**
 * The home promo campaign that follows the promo overlay: once the overlay was shown and its
 * promo not yet used, home counts down the days since it was shown.
 */
public class PromoActivityManager {
    private static PromoActivityManager instance;
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;

    public static synchronized PromoActivityManager getInstance() {
        if (instance == null)
            instance = new PromoActivityManager();
        return instance;
    }

    /** True while a shown overlay promo is still unused. */
    public boolean shouldShowAbTestPromo() {
        PromoOverlayManager po = PromoOverlayManager.getInstance();
        return po.hasShownPromo() && !po.hasAppliedPromo() && po.getPromoTimestamp() > 0;
    }

    /** Whole days since the overlay was shown: 0 on that day; -1 when it was never shown. */
    public long getDaysSincePromo() {
        long shownAt = PromoOverlayManager.getInstance().getPromoTimestamp();
        if (shownAt <= 0)
            return -1;
        long now = System.currentTimeMillis() / 1000L;
        return Math.max(0, (now - shownAt) / SECONDS_PER_DAY);
    }
}
