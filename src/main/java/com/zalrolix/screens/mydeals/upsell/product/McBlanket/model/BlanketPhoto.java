package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * A photo on a blanket: the slot it fills, the cart item (photo in MDCart) it shows and its edit.
 */
public class BlanketPhoto {
    private String cartItemId;
    private String slotId;
    private MDPhotoEditHelper.MDImageMeta meta;

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /**
     * The photo's id in MDCart, which is its cart item id.
     */
    public String getPhotoId() {
        return cartItemId;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public MDPhotoEditHelper.MDImageMeta getMeta() {
        return meta;
    }
}
