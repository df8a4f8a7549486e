package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.text.TextUtils;

/**
 * Names the self-inking stamp flow uses for what it shares with the holiday card flow: its
 * preference keys and its analytics event names, both the holiday card's with a "stamp" prefix.
 */
public class InkStampTracking {
    static final String PREFIX = "stamp_";

    private static InkStampTracking instance;

    public static synchronized InkStampTracking getInstance() {
        if (instance == null) {
            instance = new InkStampTracking();
        }
        return instance;
    }

    private InkStampTracking() {
    }

    /**
     * The stamp's preference key for a holiday card key ("holidaycard_notice" is
     * "stamp_holidaycard_notice").
     */
    public String getKey(String holidayCardKey) {
        return PREFIX + holidayCardKey;
    }

    /**
     * The analytics category of the stamp, with the screen and action when given
     * ("Self Ink Stamp", "Self Ink Stamp - Cart - Open").
     */
    public String getEventName(String screen, String action) {
        StringBuilder name = new StringBuilder("Self Ink Stamp");
        if (!TextUtils.isEmpty(screen)) {
            name.append(" - ").append(screen);
        }
        if (!TextUtils.isEmpty(action)) {
            name.append(" - ").append(action);
        }
        return name.toString();
    }
}
