package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import org.json.JSONObject;

/**
 * A picture layer of a mug template, fetched ahead from its asset url.
 */
public class MugElement {
    public String assetUrl;

    public MugElement(JSONObject json) {
        assetUrl = json.optString("asset_url");
    }
}
