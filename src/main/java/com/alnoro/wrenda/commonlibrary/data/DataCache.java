package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

/**
 * Key-value store of the shared library, kept in the app's preferences file (the one the app's
 * PreferenceStore uses: both sides read and write the same keys, e.g. "welcome_done", the cart's
 * promo codes and addresses), so the values outlive the process. Needs AppConfig.init to have run.
 */
public class DataCache {
    private static final String PREF_NAME = "fp_preferences";
    private static DataCache instance;

    public static synchronized DataCache instance() {
        if (instance == null)
            instance = new DataCache();
        return instance;
    }

    private SharedPreferences prefs() {
        return AppConfig.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs().getStringSet(key, defValue);
    }

    public void putStringSet(String key, Set<String> values) {
        prefs().edit().putStringSet(key, values).apply();
    }

    /**
     * Stores the object's Java serialization as Base64 text. An object that cannot be serialized is
     * not stored.
     */
    public void putSerializable(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
