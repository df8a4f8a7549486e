/*
 * Parses one upsell screen's "ui" JSON object into display settings. Each object-valued key
 * becomes an UpsellElementStyle in screensByName, and five element keys are also kept in their own
 * deprecated fields. The "menus" object becomes per-menu enabled flags.
 * DynamicTemplateManager.parseScreens builds one instance per screen name.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpsellScreenConfig {
    /**
     * Style of one on-screen element, read from a JSON object; most missing keys fall back to
     * false, empty strings, -1 or 0.
     */
    public static class UpsellElementStyle {
        public boolean show;
        public String text;
        public String textPreview;
        public String borderColor;
        public String color;
        public String bannerUrl;
        public String exitBannerUrl;
        public JSONObject addition;
        /**
         * The constructor overwrites these 0 initial values with optDouble without a fallback,
         * which returns NaN when the key is missing or not a number.
         */
        public Double buttonHeightScale = 0d;
        public Double bottomPaddingScale = 0d;

        public float addMoreBtnTop;
        public float addMoreBtnWidth;
        public float addMoreBtnHeight;
        public float noThanksBtnTop;
        public float noThanksBtnWidth;
        public float noThanksBtnHeight;

        // quantity names for the add more text
        public String qtyNameSingular;
        public String qtyNamePlural;

        /**
         * Stays -1 when the JSON has no "index".
         */
        public int index = -1;
        public boolean barIsWhite;

        public UpsellElementStyle(JSONObject json) {
            show = JsonSupport.optBoolean(json, "show", false);
            barIsWhite = JsonSupport.optBoolean(json, "bar_is_white", false);

            color = json.optString("color", "");
            text = json.optString("text", "");
            textPreview = json.optString("text_preview", "");
            // No fallback is given here, but optString still returns an empty string for a missing
            // key.
            borderColor = json.optString("border_color");
            String pcaDesignBanner = json.optString("pca_design_banner", "");
            String pcaExitBanner = json.optString("pca_exit_banner", "");
            index = json.optInt("index", -1);
            addition = json.optJSONObject("addition");
            buttonHeightScale = json.optDouble("button_height_scale");
            bottomPaddingScale = json.optDouble("bottom_padding_scale");

            // Replaces the "{platform}" placeholder with "android"; for example
            // "banners/{platform}/x.png" becomes "banners/android/x.png". URLs without the
            // placeholder are used as given.
            if (pcaDesignBanner != null && pcaDesignBanner.contains("{platform}")) {
                bannerUrl = pcaDesignBanner.replace("{platform}", "android");
            } else {
                bannerUrl = pcaDesignBanner;
            }

            if (pcaExitBanner != null && pcaExitBanner.contains("{platform}")) {
                exitBannerUrl = pcaExitBanner.replace("{platform}", "android");
            } else {
                exitBannerUrl = pcaExitBanner;
            }

            // Button geometry defaults to 0 when absent.
            addMoreBtnTop = (float) json.optDouble("add_more_btn_top", 0d);
            addMoreBtnWidth = (float) json.optDouble("add_more_btn_width", 0d);
            addMoreBtnHeight = (float) json.optDouble("add_more_btn_height", 0d);
            noThanksBtnTop = (float) json.optDouble("no_thanks_btn_top", 0d);
            noThanksBtnWidth = (float) json.optDouble("no_thanks_btn_width", 0d);
            noThanksBtnHeight = (float) json.optDouble("no_thanks_btn_height", 0d);

            // Both quantity names default to empty strings.
            qtyNameSingular = json.optString("qty_name_singular", "");
            qtyNamePlural = json.optString("qty_name_plural", "");
        }
    }

    @Deprecated
    public UpsellElementStyle title;
    @Deprecated
    public UpsellElementStyle banner;
    @Deprecated
    public UpsellElementStyle ctaButton;
    @Deprecated
    public UpsellElementStyle noThanks;
    @Deprecated
    public UpsellElementStyle back;
    /**
     * Holds every object-valued key of the screen JSON parsed as an element style, including
     * "menus" itself.
     */
    public HashMap<String, UpsellElementStyle> screensByName = new HashMap<>();

    /**
     * A menu of the screen (the caption editor's "font_menu"), shown only when enabled.
     */
    public static class MenuConfig {
        public boolean enabled;
    }

    /**
     * Keyed by menu name from the "menus" object.
     */
    public HashMap<String, MenuConfig> menus = new HashMap<>();

    /**
     * Deprecated fields are set only when their keys hold an object. screensByName takes every
     * top-level key whose value is an object, so "title" and similar keys appear in both.
     */
    public UpsellScreenConfig(JSONObject json) {
        if (json.optJSONObject("title") != null) {
            title = new UpsellElementStyle(json.optJSONObject("title"));
        }

        if (json.optJSONObject("banner") != null) {
            banner = new UpsellElementStyle(json.optJSONObject("banner"));
        }

        if (json.optJSONObject("cta_button") != null) {
            ctaButton = new UpsellElementStyle(json.optJSONObject("cta_button"));
        }

        if (json.optJSONObject("no_thanks") != null) {
            noThanks = new UpsellElementStyle(json.optJSONObject("no_thanks"));
        }

        if (json.optJSONObject("back") != null) {
            back = new UpsellElementStyle(json.optJSONObject("back"));
        }

        JSONObject menusObj = json.optJSONObject("menus");
        JSONArray menuKeys = menusObj == null ? null : menusObj.names();
        // A menu is enabled only when its value is an object with "enabled" set to true; any other
        // value still adds an entry, marked disabled.
        for (int i = 0; menuKeys != null && i < menuKeys.length(); ++i) {
            MenuConfig menu = new MenuConfig();
            menu.enabled = menusObj.optJSONObject(menuKeys.optString(i)) != null
                    && menusObj.optJSONObject(menuKeys.optString(i)).optBoolean("enabled", false);
            menus.put(menuKeys.optString(i), menu);
        }

        // screensByName is new for each instance, so clearing it here only confirms that it starts
        // empty before the loop.
        screensByName.clear();
        JSONArray keys = json.names();
        for (int i = 0; keys != null && i < keys.length(); ++i) {
            String key = keys.optString(i);
            JSONObject config = json.optJSONObject(key);
            if (config != null) {
                screensByName.put(key, new UpsellElementStyle(config));
            }
        }
    }
}
