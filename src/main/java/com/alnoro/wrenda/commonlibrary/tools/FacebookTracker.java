package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Registration;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Conversion events through Facebook app events. Calls are guarded, so an SDK that is not set up
 * only costs a log line.
 */
public class FacebookTracker {
    private static final String TAG = "FacebookTracker";

    public static void trackRegistration(Registration.Method method) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method.name());
        try {
            AppEventsLogger.newLogger(AppConfig.getApplication()).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
        } catch (Throwable t) {
            Logger.w(TAG, "trackRegistration: " + t);
        }
    }

    /**
     * A purchase of the given amount; an unknown currency code is sent as USD.
     */
    public static void trackPurchase(String currency, float total, boolean firstTimePurchase, String orderNo, int quantity) {
        Currency cur;
        try {
            cur = Currency.getInstance(currency);
        } catch (Exception e) {
            cur = Currency.getInstance("USD");
        }
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, orderNo);
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, quantity);
        params.putString("first_time_purchase", firstTimePurchase ? "1" : "0");
        try {
            AppEventsLogger.newLogger(AppConfig.getApplication()).logPurchase(new BigDecimal(Float.toString(total)), cur, params);
        } catch (Throwable t) {
            Logger.w(TAG, "trackPurchase: " + t);
        }
    }
}
