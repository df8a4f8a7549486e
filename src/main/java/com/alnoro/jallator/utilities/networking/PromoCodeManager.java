package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;

/**
 * Applies promo codes that arrive outside the cart screen (from a push message, for example).
 */
public class PromoCodeManager {
    private static PromoCodeManager instance;

    public static synchronized PromoCodeManager sharedController() {
        if (instance == null)
            instance = new PromoCodeManager();
        return instance;
    }

    /** The code becomes the cart's notification promo; an empty code changes nothing. */
    public void applyPromoCode(String code) {
        if (!TextUtils.isEmpty(code))
            Cart.getInstance().setNotificationPromoCode(code);
    }
}
