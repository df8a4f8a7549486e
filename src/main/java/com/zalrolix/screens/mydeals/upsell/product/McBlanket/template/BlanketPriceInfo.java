package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import org.json.JSONObject;

/**
 * Where a photo slot sits on a blanket, as a share of the half width and half height from the
 * centre (-1 to 1).
 */
public class BlanketPriceInfo {
    public float xRatio;
    public float yRatio;

    public BlanketPriceInfo(JSONObject json) {
        xRatio = (float) json.optDouble("x_ratio", 0);
        yRatio = (float) json.optDouble("y_ratio", 0);
    }
}
