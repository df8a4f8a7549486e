package com.alnoro.jallator.tracking;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's attributes for experiments: counters of tracked events, flags set by screens, and
 * values the server hands out (such as the upsell type). They are kept as one JSON object;
 * update reloads them and tells listeners through a local broadcast of ACTION_UPDATED.
 */
public class UserAttributes {
    public static final String ACTION_UPDATED = "com.alnoro.jallator.tracking.USER_ATTRIBUTES_UPDATED";
    private static final String KEY = "user_attributes";
    private static final String TAG = "UserAttributes";
    private static UserAttributes instance;

    public enum WelcomeStyle {
        WelcomeStyleA,
        WelcomeStyleB
    }

    private JSONObject values = new JSONObject();

    public static synchronized UserAttributes getInstance() {
        if (instance == null) {
            instance = new UserAttributes();
            instance.load();
        }
        return instance;
    }

    /** Attributes are kept whenever the shared library is set up. */
    public static boolean ENABLED() {
        return AppConfig.getApplication() != null;
    }

    private synchronized void load() {
        String text = DataCache.instance().getString(KEY, null);
        try {
            values = text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            values = new JSONObject();
        }
    }

    private synchronized void save() {
        DataCache.instance().putString(KEY, values.toString());
    }

    synchronized void set(String name, Object value) {
        try {
            values.put(name, value);
        } catch (JSONException e) {
            Logger.w(TAG, "set " + name + ": " + e);
        }
        save();
    }

    public synchronized boolean getBoolean(String name) {
        return values.optBoolean(name, false);
    }

    /**
     * The upsell types handed out for this user, as the exported cart carries them: an object the
     * deals add their own types to; empty when none.
     */
    public synchronized org.json.simple.JSONObject getUpsellType() {
        org.json.simple.JSONObject types = new org.json.simple.JSONObject();
        JSONObject saved = values.optJSONObject("upsell_type");
        for (java.util.Iterator<String> keys = saved != null ? saved.keys() : java.util.Collections.emptyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            types.put(key, saved.optString(key));
        }
        return types;
    }

    /** Reloads the stored attributes and tells listeners. */
    public void update() {
        load();
        if (AppConfig.getApplication() != null)
            LocalBroadcastManager.getInstance(AppConfig.getApplication()).sendBroadcast(new Intent(ACTION_UPDATED));
    }

    /** Called when the user or the account changed: the attributes are reloaded and announced. */
    public static void setUserAttributes() {
        if (ENABLED())
            getInstance().update();
    }

    /** Counts one more occurrence of the event: attribute "event_<name>". */
    public static void trackEvent(String event) {
        if (!ENABLED())
            return;
        UserAttributes a = getInstance();
        synchronized (a) {
            a.set("event_" + event, a.values.optInt("event_" + event, 0) + 1);
        }
    }

    public static void setUserToggleShown(boolean shown) {
        getInstance().set("user_toggle_shown", shown);
    }

    public static void setIsExperimentTimeout(boolean timeout) {
        getInstance().set("experiment_timeout", timeout);
    }

    public static void trackSignPageDisplayed() {
        trackEvent("sign_page_displayed");
    }

    public static void trackUserRegisteredByGoogle() {
        trackEvent("registered_by_google");
    }

    public static void trackUserRegisteredByFacebook() {
        trackEvent("registered_by_facebook");
    }

    public static void trackUserRegisteredFromAll() {
        trackEvent("registered");
    }

    public static void trackGoogleSignUps() {
        trackEvent("google_sign_up");
    }

    public static void trackFacebookSignUps() {
        trackEvent("facebook_sign_up");
    }

    public static void trackAccountCreated() {
        trackEvent("account_created");
    }
}
