package com.alnoro.jallator.utilities.networking;

import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.wrenda.commonlibrary.data.DataCache;

/**
 * The "first launch" promo the server hands out after an upsell order (in its deeplink_url): it
 * is saved, put on the next normal cart as a deep-link promo, taken off an upsell cart, and
 * forgotten once a normal order is paid.
 */
public class PromoHelper {
    static final String KEY_CODE = "fake_1st_launch_promo_code";

    /**
     * Keeps the promo of the deep link (its "promo" or "promocode" parameter); a link without one
     * keeps nothing.
     */
    public static void saveFake1stLaunchPromoCode(String deeplinkUrl) {
        String code = promoOf(deeplinkUrl);
        if (!TextUtils.isEmpty(code))
            DataCache.instance().putString(KEY_CODE, code);
    }

    /** Puts the kept promo on the cart as its deep-link promo; nothing when none is kept. */
    public static void hackFake1stLaunchPromoCode() {
        String code = DataCache.instance().getString(KEY_CODE, "");
        if (!TextUtils.isEmpty(code))
            Cart.getInstance().setDeepLinkPromoCode(code);
    }

    /** Takes the kept promo off the cart (an upsell cart must not use it) but keeps it. */
    public static void removeFake1stLaunchPromoCode() {
        String code = DataCache.instance().getString(KEY_CODE, "");
        if (!TextUtils.isEmpty(code) && code.equals(Cart.getInstance().getDeepLinkPromoCode()))
            Cart.getInstance().setDeepLinkPromoCode(null);
    }

    /** Forgets the kept promo and takes it off the cart. */
    public static void deleteFake1stLaunchPromoCode() {
        removeFake1stLaunchPromoCode();
        DataCache.instance().remove(KEY_CODE);
    }

    static String promoOf(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if (uri.isOpaque())
            return null;
        String code = uri.getQueryParameter("promo");
        if (TextUtils.isEmpty(code))
            code = uri.getQueryParameter("promocode");
        return code;
    }
}
