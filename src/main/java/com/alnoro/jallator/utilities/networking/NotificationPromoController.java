package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.tools.PreferenceStore;

/**
 * The promo code that arrived with a push notification, kept on the cart as its notification
 * promo.
 */
public class NotificationPromoController {
    private static NotificationPromoController instance;

    public static synchronized NotificationPromoController sharedController() {
        if (instance == null)
            instance = new NotificationPromoController();
        return instance;
    }

    /** The code becomes the cart's notification promo; an empty code changes nothing. */
    public void applyPromoCode(String code) {
        if (!TextUtils.isEmpty(code))
            Cart.getInstance().setNotificationPromoCode(code);
    }

    /** True while the cart holds a notification promo (Cart keeps it under this key). */
    public boolean hasActivePromoCode() {
        return !TextUtils.isEmpty(PreferenceStore.instance().getString("cart_notification_promo_code", ""));
    }
}
