package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caption of a journal cover, kept as JSON (text, font, color, align, edited, locked). Setting
 * text marks it edited; a locked caption is not filled with the template's default caption.
 */
public class JournalCaption {
    private final JSONObject json;

    public JournalCaption() {
        json = new JSONObject();
    }

    public JournalCaption(JSONObject json) {
        this.json = json;
    }

    public String getText() {
        return json.optString("text");
    }

    public void setText(String text) throws JSONException {
        json.put("text", text);
        json.put("edited", true);
    }

    public boolean isEdited() {
        return json.optBoolean("edited", false);
    }

    public boolean isLocked() {
        return json.optBoolean("locked", false);
    }

    public String getFont() {
        return json.optString("font", null);
    }

    public String getColor() {
        return json.optString("color", "#000000");
    }

    public String getAlign() {
        return json.optString("align", "center");
    }

    public JSONObject toJson() {
        return json;
    }
}
