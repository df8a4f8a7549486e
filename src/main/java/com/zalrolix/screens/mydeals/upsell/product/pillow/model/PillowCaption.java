package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;

import org.json.JSONObject;

/**
 * The caption printed on a pillow; kept like a mug caption.
 */
public class PillowCaption extends MugCaption {
    public PillowCaption() {
    }

    public PillowCaption(JSONObject json) {
        super(json);
    }
}
