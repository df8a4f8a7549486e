package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;

import org.json.JSONObject;

/**
 * The caption printed on a mask, kept as JSON like the other product captions.
 */
public class MaskCaption extends MDMultiBaseCaption {
    public MaskCaption() {
    }

    public MaskCaption(JSONObject json) {
        super(json);
    }
}
