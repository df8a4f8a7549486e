package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * A photo on a mask: the slot it fills, the cart item (photo in MDCart) it shows and its edit.
 */
public class MaskPhoto {
    private String cartItemId;
    private String slotId;
    private MDPhotoEditHelper.MDImageMeta meta;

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

    public void setMeta(MDPhotoEditHelper.MDImageMeta meta) {
        this.meta = meta;
    }
}
