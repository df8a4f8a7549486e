package com.zalrolix.screens;

import android.os.Bundle;

import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;

/**
 * Base of the designer pages (dynamic, journal, photo bundle): the upsell page plus the product
 * and cart item being designed.
 */
public abstract class MDBaseDesignFragment extends MDBaseUpsellFragment {
    /**
     * Argument: the page was opened from the cart to edit an item already there.
     */
    public static final String ARG_FROM_CART = "fromCart";

    protected MyDealsUpsellManager.UpsellProduct upsellProduct;
    protected MyDealsUpsellManager.UpsellProduct currentProduct;
    protected MDCart.MDCartItem currentCartItem;
    protected boolean fromCart = false;
    protected final CartIndicator cartIndicator = new CartIndicator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        fromCart = args != null && args.getBoolean(ARG_FROM_CART, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreenView();
    }

    /**
     * Reports the page to the analytics when it is shown.
     */
    protected void trackScreenView() {
    }

    /**
     * Whether the session still holds the deal and page being designed (it is gone after the
     * process was restarted); a page without them finishes or shows nothing.
     */
    protected boolean hasValidData() {
        return UpsellSession.getInstance().getCurrentDeal() != null && UpsellSession.getInstance().getPage() != null;
    }

    /**
     * The photo just added to the cart is the cart item being designed.
     */
    @Override
    protected MDCart.MDCartItem addPhotoToCart(String key, Photo selectedPhoto, WDFaceResult faceResult) {
        currentCartItem = super.addPhotoToCart(key, selectedPhoto, faceResult);
        return currentCartItem;
    }

    /**
     * Puts the design into the cart; false when it is not ready to be added.
     */
    public abstract boolean addToCart();

    /**
     * The design was confirmed into the cart: the cart indicator shows it has items.
     */
    protected void onItemConfirmed() {
        cartIndicator.setHasItems(true);
    }

    /**
     * Designer pages draw no product overlay.
     */
    @Override
    public boolean isOverlayEnabled() {
        return false;
    }

    /**
     * Whether the design has items in the cart; a change redraws the activity's menu, which shows
     * the cart.
     */
    public class CartIndicator {
        private boolean hasItems;

        public void setHasItems(boolean hasItems) {
            this.hasItems = hasItems;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        public boolean hasItems() {
            return hasItems;
        }
    }
}
