package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import org.json.JSONObject;

/**
 * Where a photo slot sits on a pop socket, as a share of the half width and half height from the
 * centre (-1 to 1).
 */
public class PopSocketPriceInfo {
    public float xRatio;
    public float yRatio;

    public PopSocketPriceInfo(JSONObject json) {
        xRatio = (float) json.optDouble("x_ratio", 0);
        yRatio = (float) json.optDouble("y_ratio", 0);
    }
}
