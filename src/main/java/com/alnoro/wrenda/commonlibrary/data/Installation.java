package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The id of this installation: a random UUID made on first use and kept until it is reset.
 */
public class Installation {
    private static final String PREF_NAME = "commonlibrary_installation";
    private static final String KEY_ID = "install_id";
    private static String installedId;

    private static SharedPreferences prefs() {
        return AppConfig.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized String getInstalledId() {
        if (TextUtils.isEmpty(installedId)) {
            installedId = prefs().getString(KEY_ID, "");
            if (TextUtils.isEmpty(installedId)) {
                installedId = UUID.randomUUID().toString();
                prefs().edit().putString(KEY_ID, installedId).commit();
            }
        }
        return installedId;
    }

    /**
     * Replaces the stored id. An empty id resets it, so the next getInstalledId makes a new one.
     */
    public static void writeInstalledId(String id) {
        writeInstalledId(id, true);
    }

    /**
     * As writeInstalledId(id); with commitNow the id is on disk when this returns, otherwise it is
     * written in the background.
     */
    public static synchronized void writeInstalledId(String id, boolean commitNow) {
        installedId = id;
        SharedPreferences.Editor editor = prefs().edit().putString(KEY_ID, id == null ? "" : id);
        if (commitNow)
            editor.commit();
        else
            editor.apply();
    }

    /**
     * The id stored by an earlier run, or "" when there is none. Unlike getInstalledId it never
     * makes one.
     */
    public static synchronized String checkOldIdExisted() {
        return prefs().getString(KEY_ID, "");
    }
}
