package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Registration;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Install attribution and conversion events through AppsFlyer. Every call is guarded: the
 * attribution service failing must never break the app.
 */
public class AppsFlyerTracker {
    private static final String TAG = "AppsFlyerTracker";
    /** The AppsFlyer developer key of the app. */
    private static final String DEV_KEY = "appsflyer-dev-key";
    private static final AppsFlyerTracker instance = new AppsFlyerTracker();

    private static AppsFlyerConversionListener conversionListener;

    public static AppsFlyerTracker getInstance() {
        return instance;
    }

    /** Starts tracking for the app; conversion data goes to the listener registered before. */
    public void init(Activity activity, Application application) {
        try {
            AppsFlyerLib.getInstance().init(DEV_KEY, conversionListener, application);
            AppsFlyerLib.getInstance().startTracking(application);
        } catch (Throwable t) {
            Logger.w(TAG, "init: " + t);
        }
    }

    /** Hands an opening intent to AppsFlyer so its deep link data is read. */
    public void handleIntent(Intent intent) {
        try {
            if (intent != null)
                AppsFlyerLib.getInstance().setPluginDeepLinkData(intent);
        } catch (Throwable t) {
            Logger.w(TAG, "handleIntent: " + t);
        }
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
        try {
            AppsFlyerLib.getInstance().registerConversionListener(context, listener);
        } catch (Throwable t) {
            Logger.w(TAG, "registerConversionListener: " + t);
        }
    }

    /** AppsFlyer's id of this install; "" when it is not known. */
    public static String getAppsFlyerId(Context context) {
        try {
            String id = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    public static void trackRegistration(Registration.Method method) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REGSITRATION_METHOD, method.name());
        track(AFInAppEventType.COMPLETE_REGISTRATION, values);
    }

    /**
     * A purchase, with its revenue in the given currency; first-time purchases are flagged so they
     * can be told apart.
     */
    public static void trackPurchase(String currency, float total, boolean firstTimePurchase, String orderNo, float tax, float shipping) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REVENUE, total);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.ORDER_ID, orderNo);
        values.put("tax", tax);
        values.put("shipping", shipping);
        values.put("first_time_purchase", firstTimePurchase);
        track(AFInAppEventType.PURCHASE, values);
    }

    private static void track(String event, Map<String, Object> values) {
        try {
            AppsFlyerLib.getInstance().trackEvent(AppConfig.getApplication(), event, values);
        } catch (Throwable t) {
            Logger.w(TAG, event + ": " + t);
        }
    }
}
