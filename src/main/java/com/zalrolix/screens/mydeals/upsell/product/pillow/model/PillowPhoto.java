package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import org.json.JSONObject;

/**
 * A photo on a pillow, named by its cart item (the photo in MDCart).
 */
public class PillowPhoto {
    private String cartItemId;

    public PillowPhoto() {
    }

    public PillowPhoto(JSONObject json) {
        cartItemId = json.optString("cart_item_id", null);
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cart_item_id", cartItemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
