/*
 * Records the first launch on a device. The first call to trackFirstLaunch stores the current time
 * in private preferences and sends it as an App.Installed Amplitude event, and later calls find
 * the key and return.
 */
package com.zalrolix.analytics.install;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the app's install: the time of the first launch is kept and reported once.
 */
public class InstallTracker {
    private static final String PREF_NAME = "install_tracker";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static InstallTracker instance;

    public static synchronized InstallTracker getInstance() {
        if (instance == null) {
            instance = new InstallTracker();
        }
        return instance;
    }

    /**
     * Only the first call on a device is kept and reported.
     */
    public void trackFirstLaunch() {
        SharedPreferences preferences = AppConfig.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The stored key alone marks the launch as done, so this method never sends the event a
        // second time.
        if (preferences.contains(KEY_FIRST_LAUNCH)) {
            return;
        }
        long now = System.currentTimeMillis();
        // apply writes in the background: the key is readable at once but reaches disk later.
        preferences.edit().putLong(KEY_FIRST_LAUNCH, now).apply();
        JSONObject properties = new JSONObject();
        try {
            properties.put("first_launch_time", now);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmplitudeTracker.sendAmplitudeEvent("App.Installed", properties);
    }
}
