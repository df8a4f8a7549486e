package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.ServerKind;

/**
 * Base URLs of each server kind. The chosen kind, the CUSTOM server URL and a stage domain
 * override are settings kept in SharedPreferences, so a debug build can point the app at another
 * backend (for example a local one) and keep it across launches.
 */
public class ServerConfig {
    private static final String PREF_NAME = "commonlibrary_server_config";
    private static final String KEY_KIND = "server_kind";
    private static final String KEY_CUSTOM_URL = "custom_server_url";
    private static final String KEY_STAGE_DOMAIN = "stage_server_domain";

    private static String stageServerDomain;

    private static SharedPreferences prefs() {
        return AppConfig.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Fills AppConfig's server kind from the stored setting; LIVE when none is stored.
     */
    public static void setServerInfo() {
        ServerKind kind = ServerKind.LIVE;
        if (AppConfig.getApplication() != null) {
            String stored = prefs().getString(KEY_KIND, null);
            if (stored != null) {
                try {
                    kind = ServerKind.valueOf(stored);
                } catch (IllegalArgumentException e) {
                    kind = ServerKind.LIVE;
                }
            }
        }
        AppConfig.setServerKind(kind);
    }

    /**
     * Stores the server setting and applies it. url is kept whole (scheme, host, port and path) and
     * is read only for CUSTOM.
     */
    public static void saveServer(ServerKind kind, String url) {
        SharedPreferences.Editor editor = prefs().edit().putString(KEY_KIND, kind.name());
        if (kind == ServerKind.CUSTOM)
            editor.putString(KEY_CUSTOM_URL, url);
        editor.commit();
        AppConfig.setServerKind(kind);
    }

    public static String getCustomUrl() {
        return AppConfig.getApplication() == null ? "" : prefs().getString(KEY_CUSTOM_URL, "");
    }

    /**
     * Reloads the stage domain override stored by an earlier run.
     */
    public static void restoreStageServerDomain() {
        stageServerDomain = AppConfig.getApplication() == null ? null : prefs().getString(KEY_STAGE_DOMAIN, null);
    }

    public static String getUrl(ServerKind kind) {
        if (kind == null)
            kind = ServerKind.LIVE;
        switch (kind) {
            case CUSTOM:
                return getCustomUrl();
            case STAGE:
                if (!TextUtils.isEmpty(stageServerDomain))
                    return "https://" + stageServerDomain;
                return RegionUtils.isUS() ? "https://api-stage-us.example" : "https://api-stage-eu.example";
            case PRE:
                return RegionUtils.isUS() ? "https://api-pre-us.example" : "https://api-pre-eu.example";
            case LIVE:
            default:
                return RegionUtils.isUS() ? "https://api-us.example" : "https://api-eu.example";
        }
    }

    public static String getHolidayCardUrl(ServerKind kind) {
        if (kind == ServerKind.CUSTOM)
            return getCustomUrl();
        if (kind == ServerKind.STAGE || kind == ServerKind.PRE)
            return "https://holidaycard-stage.example";
        return "https://holidaycard.example";
    }
}
