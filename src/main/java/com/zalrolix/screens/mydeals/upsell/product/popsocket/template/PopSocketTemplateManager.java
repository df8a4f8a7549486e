package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pop socket templates last received ("popsocket": one object per template id) and their
 * overlays ("popsocket_overlays": template id to overlay url).
 */
public class PopSocketTemplateManager {
    private static final PopSocketTemplateManager INSTANCE = new PopSocketTemplateManager();

    private final HashMap<String, PopSocketTemplate> templates = new HashMap<>();

    public static PopSocketTemplateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the templates with those of the JSON.
     */
    public void setTemplates(JSONObject json) {
        templates.clear();
        JSONArray ids = json.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject obj = json.optJSONObject(id);
            if (obj != null) {
                templates.put(id, new PopSocketTemplate(id, obj));
            }
        }
    }

    /**
     * Sets the overlay of each known template named in the JSON.
     */
    public void setOverlays(JSONObject json) {
        JSONArray ids = json.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            PopSocketTemplate template = templates.get(ids.optString(i));
            if (template != null) {
                template.overlay = json.optString(ids.optString(i));
            }
        }
    }

    public PopSocketTemplate getTemplate(String templateId) {
        return templates.get(templateId);
    }
}
