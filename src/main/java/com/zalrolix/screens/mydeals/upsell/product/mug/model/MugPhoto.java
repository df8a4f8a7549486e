package com.zalrolix.screens.mydeals.upsell.product.mug.model;

/**
 * A photo on a mug, named by its cart item (the photo in MDCart).
 */
public class MugPhoto {
    private String cartItemId;

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }
}
