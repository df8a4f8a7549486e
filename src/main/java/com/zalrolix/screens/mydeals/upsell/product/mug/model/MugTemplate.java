package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mug template as the server sends it: its picture layers, its caption count and its style
 * ("style": 3 for the three-sided mug), named by its id once registered.
 */
public class MugTemplate {
    private String templateId;
    private final ArrayList<MugElement> elements = new ArrayList<>();
    private final int captionCount;
    private final int style;

    public MugTemplate(JSONObject json) {
        JSONArray array = json.optJSONArray("elements");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                elements.add(new MugElement(obj));
            }
        }
        JSONArray captions = json.optJSONArray("captions");
        captionCount = captions == null ? 0 : captions.length();
        style = json.optInt("style", 1);
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return templateId;
    }

    public ArrayList<MugElement> getElements() {
        return elements;
    }

    public boolean isMultiCaption() {
        return captionCount > 1;
    }

    public boolean isMugStyle3() {
        return style == 3;
    }
}
