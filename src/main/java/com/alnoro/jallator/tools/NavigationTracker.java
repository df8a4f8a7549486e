package com.alnoro.jallator.tools;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.utilities.networking.JallaTorApi;

import java.util.List;

/**
 * Tells the server why a cart was replaced and which checkout screen the cart reached.
 * A caller records the old cart id and the reason just before the cart changes; the change is
 * reported (old id, new id, reason) once the current cart has another id, at the next flush() or
 * screen tracking.
 */
public class NavigationTracker {

    public enum ReorderReason {
        REASON_NEW_CART,
        REASON_REORDER,
        REASON_COPYORDER,
        REASON_DUPLICATED,
        REASON_PURCHASED,
        REASON_UPSELL_SPLITORDER,
        REASON_SESSIONEXPIRED,
        REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY,
        REASON_FP_LOGOUT,
        REASON_FP_LOGOUT_LOCALE,
        REASON_FP_STARTOVER,
        REASON_FP_MUG_PURCHASED,
        REASON_FP_SELFSERVICE_DONE,
        REASON_FP_SELFSERVICE_REPRINT,
        REASON_FP_SELFSERVICE_FORCE_TO_HOME,
        REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER,
        REASON_FP_INVITEEARN_BACK_TO_HOME;

        /** The value sent as change_cart_reason, e.g. "fp_startover". */
        public String getReason() {
            return name().substring("REASON_".length()).toLowerCase(java.util.Locale.US);
        }
    }

    public enum NavigationTarget {
        INDEX_INVALID("invalid", ""),
        INDEX_SHOPPINGCART("shoppingcart", "shopping_cart"),
        INDEX_PAYMENT("payment", "payment");

        private final String name;
        private final String screenId;

        NavigationTarget(String name, String screenId) {
            this.name = name;
            this.screenId = screenId;
        }

        public String getName() {
            return name;
        }

        public String getScreenId() {
            return screenId;
        }

        /** The target saved under getName(); an unknown name gives INDEX_INVALID. */
        public static NavigationTarget fromString(String name) {
            for (NavigationTarget target : values()) {
                if (target.name.equals(name)) {
                    return target;
                }
            }
            return INDEX_INVALID;
        }
    }

    private static NavigationTracker sInstance;

    private String pendingOldCartId;
    private ReorderReason pendingReason;
    private NavigationTarget currentTarget = NavigationTarget.INDEX_INVALID;

    public static synchronized NavigationTracker getInstance() {
        if (sInstance == null) {
            sInstance = new NavigationTracker();
        }
        return sInstance;
    }

    /** Records that the cart oldCartId is about to be replaced for reason. */
    public synchronized void trackCartChange(String oldCartId, ReorderReason reason) {
        pendingOldCartId = TextUtils.isEmpty(oldCartId) ? "Null" : oldCartId;
        pendingReason = reason;
    }

    public void track(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void trackReorder(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    /** Same as trackCartChange with the cart id the items belong to. */
    public void trackReorder(List<Cart.CartItem> items, ReorderReason reason) {
        String cartId = Cart.getInstance().getCartId();
        trackCartChange(cartId, reason);
    }

    public void trackReason(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void record(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void recordReason(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void recordReorder(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void setReason(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    public void setCartSource(String cartId, ReorderReason reason) {
        trackCartChange(cartId, reason);
    }

    /** Sends the recorded change if the current cart has another id by now. */
    public void flush() {
        String oldId;
        ReorderReason reason;
        String newId = Cart.getInstance().getCartId();
        synchronized (this) {
            if (pendingReason == null || newId == null || newId.equals(pendingOldCartId)) {
                return;
            }
            oldId = pendingOldCartId;
            reason = pendingReason;
            pendingOldCartId = null;
            pendingReason = null;
        }
        JallaTorApi.getsInstance().trackChangeCartId(oldId, newId, reason, null);
    }

    /** A new cart starts with no checkout screen reached. */
    public synchronized void reset() {
        currentTarget = NavigationTarget.INDEX_INVALID;
    }

    public synchronized NavigationTarget getCurrentIndex() {
        return currentTarget;
    }

    /** Marks target as the screen the cart reached and reports it with any pending change. */
    public void setCurrentIndex(NavigationTarget target) {
        synchronized (this) {
            currentTarget = target;
        }
        Cart cart = Cart.getInstance();
        cart.setScreenIndex(target);
        flush();
        JallaTorApi.getsInstance().trackMarketCollectScreen(cart.getCartId(), target, null);
    }

    public void trackTarget(NavigationTarget target) {
        setCurrentIndex(target);
    }
}
