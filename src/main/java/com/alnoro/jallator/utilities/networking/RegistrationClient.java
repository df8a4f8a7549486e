package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

/**
 * Holds this install's push registration id (the token the push service gave it), kept across
 * launches. Clearing it makes the next token from the push service count as new.
 */
public class RegistrationClient {
    private static final String KEY = "push_registration_id";
    private static RegistrationClient instance;

    public static synchronized RegistrationClient shareInstance() {
        if (instance == null)
            instance = new RegistrationClient();
        return instance;
    }

    public String getRegistrationId() {
        return DataCache.instance().getString(KEY, "");
    }

    /** An empty or null id clears it. */
    public void setRegistrationId(String id) {
        if (TextUtils.isEmpty(id))
            DataCache.instance().remove(KEY);
        else
            DataCache.instance().putString(KEY, id);
    }
}
