/*
 * Holds the mask templates in one static map keyed by template id; setTemplates replaces its
 * contents and the two getters read it.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The mask templates last received, by id.
 */
public class MaskTemplateManager {
    private static final HashMap<String, MaskTemplate> templates = new HashMap<>();

    public static MaskTemplate getMaskTemplate(String templateId) {
        return templateId == null ? null : templates.get(templateId);
    }

    public static ArrayList<String> getTemplateIds() {
        // A new list of the keys, so callers may change it without touching the map; its order
        // follows HashMap iteration.
        return new ArrayList<>(templates.keySet());
    }

    public static void setTemplates(HashMap<String, MaskTemplate> parsed) {
        templates.clear();
        templates.putAll(parsed);
    }
}
