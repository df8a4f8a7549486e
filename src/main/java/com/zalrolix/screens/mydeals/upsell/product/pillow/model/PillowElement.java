package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import org.json.JSONObject;

/**
 * A picture element of a pillow template, downloaded ahead from its asset url.
 */
public class PillowElement {
    public String assetUrl;

    public PillowElement(JSONObject json) {
        assetUrl = json.optString("asset_url");
    }
}
