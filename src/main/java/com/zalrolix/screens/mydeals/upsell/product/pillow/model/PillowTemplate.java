/*
 * Reads the template's "elements" array once, at construction, into PillowElements. The id is not
 * read from the JSON; setTemplateId supplies it later.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pillow template as the server sends it: its elements and, once registered, its id.
 */
public class PillowTemplate {
    private String templateId;
    private final ArrayList<PillowElement> elements = new ArrayList<>();

    public PillowTemplate(JSONObject json) {
        JSONArray array = json.optJSONArray("elements");
        // A missing array gives no elements, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                elements.add(new PillowElement(obj));
            }
        }
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Returns the id given to setTemplateId, or null before that call.
     */
    public String getName() {
        return templateId;
    }

    public ArrayList<PillowElement> getElements() {
        return elements;
    }
}
