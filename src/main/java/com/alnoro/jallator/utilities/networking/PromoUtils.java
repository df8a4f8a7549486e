package com.alnoro.jallator.utilities.networking;

import com.alnoro.jallator.Cart;

public class PromoUtils {

    /**
     * A paid order has used its promos: the user's, the deep link's, the notification's and the
     * overlay's codes are all taken off the cart.
     */
    public static void RemovePromoAfterPayment() {
        Cart cart = Cart.getInstance();
        cart.setPromoCode(null);
        cart.setDeepLinkPromoCode(null);
        cart.setNotificationPromoCode(null);
        cart.setOverlayPromoCode(null);
    }
}
