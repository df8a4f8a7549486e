package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page templates of the template products (journal...), by uid, read from the "templates"
 * object of the preferences response: one array of templates per product key. The last response's
 * templates are kept in the DataCache so preLoad can bring them back after a restart. It also keeps
 * the key of the page being shown.
 */
public class BaseTemplateManager {
    static final String CACHE_KEY = "base_templates_json";

    private static BaseTemplateManager instance;

    private final LinkedHashMap<String, JournalTemplate> templates = new LinkedHashMap<>();
    private final HashMap<String, String> productByUid = new HashMap<>();
    private String currentPageKey;

    public static synchronized BaseTemplateManager getInstance() {
        if (instance == null) {
            instance = new BaseTemplateManager();
        }
        return instance;
    }

    /**
     * Reads the "templates" object of the response into the manager and keeps it for preLoad.
     */
    public static void updateTemplates(JSONObject all) {
        JSONObject json = all != null ? all.optJSONObject("templates") : null;
        if (json == null) {
            return;
        }
        DataCache.instance().putString(CACHE_KEY, json.toString());
        getInstance().parse(json);
    }

    /**
     * Brings back the kept templates when none are loaded.
     */
    public void preLoad() {
        if (!templates.isEmpty()) {
            return;
        }
        String text = DataCache.instance().getString(CACHE_KEY, null);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            parse(new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void parse(JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String product = it.next();
            JSONArray array = json.optJSONArray(product);
            if (array == null) {
                continue;
            }
            clearTemplates(product);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                JournalTemplate template = new JournalTemplate(obj);
                templates.put(template.getUid(), template);
                productByUid.put(template.getUid(), product);
            }
        }
    }

    public synchronized JournalTemplate getTemplate(String uid) {
        return uid == null ? null : templates.get(uid);
    }

    public synchronized HashMap<String, JournalTemplate> getTemplates() {
        return new HashMap<>(templates);
    }

    /**
     * Drops the templates of one product.
     */
    public synchronized void clearTemplates(String productKey) {
        for (Iterator<java.util.Map.Entry<String, String>> it = productByUid.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, String> entry = it.next();
            if (TextUtils.equals(entry.getValue(), productKey)) {
                templates.remove(entry.getKey());
                it.remove();
            }
        }
    }

    public String getCurrentPageKey() {
        return currentPageKey;
    }

    public void setCurrentPageKey(String pageKey) {
        this.currentPageKey = pageKey;
    }

    /**
     * Forgets the page being shown; the templates stay.
     */
    public void reset() {
        currentPageKey = null;
    }
}
