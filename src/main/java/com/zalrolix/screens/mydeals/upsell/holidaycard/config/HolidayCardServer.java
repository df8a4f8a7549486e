package com.zalrolix.screens.mydeals.upsell.holidaycard.config;

import com.alnoro.jallator.info.UrlConfig;

import java.util.HashMap;

/**
 * Where holiday card requests go: the app's own backend, with the holiday card upload method.
 */
public final class HolidayCardServer {

    private HolidayCardServer() {
    }

    public static String serverName() {
        return UrlConfig.serverName();
    }

    public static String urlUploadLocal() {
        return "holidaycard.upload.local";
    }

    public static String urlMethod(HashMap<String, String> params) {
        return UrlConfig.urlMethod(params);
    }
}
