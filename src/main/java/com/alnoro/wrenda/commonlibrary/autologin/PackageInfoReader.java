package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the sign-in details a sibling app shares in its "pref_autologin" preferences. Every value
 * is null when the sibling is not installed or shares nothing.
 */
public class PackageInfoReader {
    static final String PREF_NAME = "pref_autologin";

    private final PackageMatch match;
    private SharedPreferences prefs;

    public PackageInfoReader(PackageMatch match) {
        this.match = match;
    }

    public PackageInfoReader withContext(Context context) {
        prefs = null;
        if (match != null && match.context != null) {
            try {
                prefs = match.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            } catch (RuntimeException e) {
                prefs = null;
            }
        }
        return this;
    }

    private String read(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public String getInstallId() {
        return read("client_id");
    }

    public String getSessionKey() {
        return read("autologin_sessionkey");
    }

    public String getCountry() {
        return read("country");
    }

    public String getLanguage() {
        return read("launguage");
    }
}
