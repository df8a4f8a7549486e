package com.alnoro.jallator.utilities.networking;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

import org.json.JSONObject;

/**
 * The session data the server gave this install (kept across launches). It belongs to one
 * country's server, so a country change clears it.
 */
public class ServerSession {
    private static final String KEY = "server_session_data";
    private static ServerSession instance;

    public static synchronized ServerSession shareInstance() {
        if (instance == null)
            instance = new ServerSession();
        return instance;
    }

    /** Keeps the data; null clears it. */
    public void setSessionData(JSONObject data) {
        if (data == null)
            DataCache.instance().remove(KEY);
        else
            DataCache.instance().putString(KEY, data.toString());
    }
}
