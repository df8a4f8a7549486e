package com.alnoro.jallator.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.tools.PreferenceStore;

import java.io.File;

/**
 * Checkout state that outlives the process: whether checkout was clicked, and the id of the cart
 * checked out then. The home screen reads both on launch to look up the order of that cart.
 */
public class HomeState {

    private static final String KEY_CHECKOUT_CLICKED = "home_checkout_clicked";
    private static final String KEY_LAST_CART_ID = "home_last_cart_id";

    /**
     * A click also keeps the current cart id as the last cart id. Clearing the flag leaves the id
     * until removeLastCartId.
     */
    public static void setCheckoutClicked(boolean clicked) {
        PreferenceStore.instance().putBoolean(KEY_CHECKOUT_CLICKED, clicked);
        if (clicked) {
            String cartId = Cart.getInstance().getCartId();
            if (!TextUtils.isEmpty(cartId)) {
                PreferenceStore.instance().putString(KEY_LAST_CART_ID, cartId);
            }
        }
    }

    public static boolean getCheckoutClicked() {
        return PreferenceStore.instance().getBoolean(KEY_CHECKOUT_CLICKED, false);
    }

    public static String getLastCartId() {
        return PreferenceStore.instance().getString(KEY_LAST_CART_ID, null);
    }

    public static void removeLastCartId() {
        PreferenceStore.instance().remove(KEY_LAST_CART_ID);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void recursionDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursionDeleteFile(child);
            }
        }
        file.delete();
    }
}
