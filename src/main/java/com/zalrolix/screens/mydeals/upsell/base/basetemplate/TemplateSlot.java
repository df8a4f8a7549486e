package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import org.json.JSONObject;

/**
 * The photo area of a template page, as fractions of the page size, with the scale the photo is shown at.
 */
public class TemplateSlot {
    public float x;
    public float y;
    public float width;
    public float height;
    public float scale = 1.0f;

    public TemplateSlot() {
    }

    public TemplateSlot(JSONObject json) {
        if (json != null) {
            x = (float) json.optDouble("x", 0);
            y = (float) json.optDouble("y", 0);
            width = (float) json.optDouble("width", 0);
            height = (float) json.optDouble("height", 0);
            scale = (float) json.optDouble("scale", 1.0);
        }
    }
}
