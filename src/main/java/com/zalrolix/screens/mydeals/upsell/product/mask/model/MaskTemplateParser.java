package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the mask templates (the "mask" object of the templates JSON, one object per template id).
 * A templates JSON without masks keeps the templates already known.
 */
public class MaskTemplateParser {
    public static void parseMaskJSON(JSONObject templates) {
        JSONObject masks = templates == null ? null : templates.optJSONObject("mask");
        if (masks == null) {
            return;
        }
        HashMap<String, MaskTemplate> parsed = new HashMap<>();
        JSONArray ids = masks.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject obj = masks.optJSONObject(id);
            if (obj != null) {
                parsed.put(id, new MaskTemplate(id));
            }
        }
        MaskTemplateManager.setTemplates(parsed);
    }
}
