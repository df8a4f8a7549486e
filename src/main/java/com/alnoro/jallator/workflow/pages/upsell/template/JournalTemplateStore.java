/*
 * Holds journal template data in one shared instance. updateTemplates is static: it reads the
 * "templates" object and, when that object contains "journal_overlays", replaces the static
 * overlays map with its layout id to overlay string pairs. loadLastEditTemplateId reads, from
 * preferences, the last edited template id for the current upsell product type.
 */
package com.alnoro.jallator.workflow.pages.upsell.template;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalTemplateStore {
    private static final String TAG = "a";
    private static JournalTemplateStore instance = new JournalTemplateStore();

    private static String templatesKey = "templates";
    private static String journalKey = "journal";
    private static String overlaysKey = "journal_overlays";

    private HashMap<String, Object> data = new HashMap<String, Object>();
    private HashMap<String, String> strings = new HashMap<String, String>();

    /**
     * Static, so every caller sees the same overlays whichever instance is used.
     */
    private static HashMap<String, String> overlays = new HashMap<String, String>();

    private String lastEditTemplateId = "";

    public static JournalTemplateStore getInstance() {
        return instance;
    }

    private JournalTemplateStore() {
    }

    public void loadLastEditTemplateId() {
        UpsellManager.getInstance().getCurrentUpsell().getProductType().ordinal();
        PreferenceStore pref = PreferenceStore.instance();

        // The preference key is the product type's key plus "_last_edit_template_id"; a missing
        // entry gives "".
        lastEditTemplateId = pref.getString(UpsellManager.getInstance().getCurrentUpsell().getProductType().getKey() + "_last_edit_template_id", "");
    }

    public static void updateTemplates(JSONObject json) {
        JSONObject templates = json.optJSONObject(templatesKey);
        // Without a templates object the overlays map keeps its previous contents.
        if (templates == null) return;

        /**
         * Parse overlays json info
         */
        JSONObject layoutOverlays = templates.optJSONObject(overlaysKey);
        // Clearing happens only when the overlays object exists, so the map is replaced, not
        // merged.
        if (layoutOverlays != null) {
            overlays.clear();
            JSONArray layoutIds = layoutOverlays.names();
            // names() returns null for an empty object, which the loop test treats as no entries.
            for (int i = 0; layoutIds != null && i < layoutIds.length(); i++) {
                try {
                    String layoutId = layoutIds.get(i).toString();
                    // optString turns a value that isn't a string into its text form; an entry
                    // that throws is printed and skipped, and the rest still load.
                    String overlay = layoutOverlays.optString(layoutId);
                    overlays.put(layoutId, overlay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
