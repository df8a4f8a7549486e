/*
 * Stores each holiday card setting under its own DataCache key through paired static setters and
 * getters. Nothing is held in memory, so each getter reads the DataCache anew and sees the latest
 * value set.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

/**
 * Holiday card settings of the preferences response, kept in the DataCache: the overlay images of
 * the return-address and stamp options, the return-address banner and whether each option is on.
 */
public final class HolidayCardSettings {
    /**
     * Each setter and getter pair shares one of these keys, so a setting keeps its value for as
     * long as the DataCache holds that key.
     */
    static final String KEY_RA_OVERLAY = "hc_ra_overlay_url";
    static final String KEY_STAMP_OVERLAY = "hc_stamp_overlay_url";
    static final String KEY_RA_BANNER = "hc_ra_banner_url";
    static final String KEY_RA_ENABLED = "hc_ra_enabled";
    static final String KEY_STAMP_ENABLED = "hc_stamp_enabled";

    private HolidayCardSettings() {
    }

    /**
     * The url is stored as given; getRaOverlayUrl returns an empty string while the key is absent.
     */
    public static void setRaOverlayUrl(String url) { DataCache.instance().putString(KEY_RA_OVERLAY, url); }
    public static String getRaOverlayUrl() { return DataCache.instance().getString(KEY_RA_OVERLAY, ""); }

    public static void setStampOverlayUrl(String url) { DataCache.instance().putString(KEY_STAMP_OVERLAY, url); }
    public static String getStampOverlayUrl() { return DataCache.instance().getString(KEY_STAMP_OVERLAY, ""); }

    /**
     * The banner uses its own key, apart from the two overlays.
     */
    public static void setHCRABannerUrl(String url) { DataCache.instance().putString(KEY_RA_BANNER, url); }
    public static String getHCRABannerUrl() { return DataCache.instance().getString(KEY_RA_BANNER, ""); }

    /**
     * The two switches are stored as booleans, separate from the urls.
     */
    public static void setHCRAEnableSwitch(boolean on) { DataCache.instance().putBoolean(KEY_RA_ENABLED, on); }
    /**
     * False until a value is stored, so both the return-address and stamp options start off.
     */
    public static boolean isHCRAEnabled() { return DataCache.instance().getBoolean(KEY_RA_ENABLED, false); }

    public static void setHCStampEnableSwitch(boolean on) { DataCache.instance().putBoolean(KEY_STAMP_ENABLED, on); }
    public static boolean isHCStampEnabled() { return DataCache.instance().getBoolean(KEY_STAMP_ENABLED, false); }
}
