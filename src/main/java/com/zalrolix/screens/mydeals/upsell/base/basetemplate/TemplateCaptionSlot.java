package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import org.json.JSONObject;

/**
 * The caption area of a template page: position and size as fractions of the page size, the font and its
 * size, and the text shown before the user writes one.
 */
public class TemplateCaptionSlot extends TemplateSlot {
    public String fontName;
    public float fontSize;
    public String defaultText;

    public TemplateCaptionSlot() {
    }

    public TemplateCaptionSlot(JSONObject json) {
        super(json);
        if (json != null) {
            fontName = json.optString("font_name", null);
            fontSize = (float) json.optDouble("font_size", 0);
            defaultText = json.optString("default_text", "");
        }
    }
}
