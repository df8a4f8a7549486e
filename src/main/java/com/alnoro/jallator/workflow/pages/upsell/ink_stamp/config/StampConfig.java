/*
 * Keeps the stamp page settings as one JSON string in DataCache and reads each setting back by
 * key. setConfig replaces the whole stored object, and every getter parses it again. A getter
 * returns an empty string when nothing is stored, the text is not valid JSON, or the key is
 * absent.
 */
package com.alnoro.jallator.workflow.pages.upsell.ink_stamp.config;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The self-inking stamp's PCU page settings (info image, the two banners, button and text
 * colours), kept in the DataCache as the JSON the server gave.
 */
public final class StampConfig {
    static final String CACHE_KEY = "stamp_config";

    private StampConfig() {
    }

    /**
     * Each call overwrites the previous settings as a whole, so keys missing from the new object
     * read as empty afterwards.
     */
    public static void setConfig(JSONObject config) {
        DataCache.instance().putString(CACHE_KEY, config != null ? config.toString() : null);
    }

    private static String get(String key) {
        String text = DataCache.instance().getString(CACHE_KEY, null);
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // The text is parsed on each call with no parsed copy kept, so getters always see the
        // latest setConfig.
        try {
            return new JSONObject(text).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public static String getPcu_infoImageUrl() { return get("pcu_info_image_url"); }
    public static String getBannerAUrl() { return get("banner_a_url"); }
    public static String getBannerBUrl() { return get("banner_b_url"); }
    public static String getPcu_welcome_btn_color() { return get("pcu_welcome_btn_color"); }
    public static String getPcu_welcome_btn_text_color() { return get("pcu_welcome_btn_text_color"); }
    public static String getPcu_welcome_no_thanks_color() { return get("pcu_welcome_no_thanks_color"); }
}
