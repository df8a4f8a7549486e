/*
 * Wraps one private SharedPreferences file, fplib_preferences, opened once through the context
 * that FPLibrary returns.
 */
package com.zalrolix.fplib.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrolix.fplib.FPLibrary;

/**
 * The photo library's own preferences.
 */
public final class PreferenceHelper {
    private static final String PREF_NAME = "fplib_preferences";
    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized lazy creation: the first call takes FPLibrary's context at that moment, and
     * later calls reuse the same preferences handle.
     */
    public static synchronized PreferenceHelper instance() {
        if (instance == null) {
            instance = new PreferenceHelper(FPLibrary.getInstance().getContext());
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value without waiting.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
