package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's Google advertising id, read once in the background. Until it is read, or when
 * Google Play services cannot give it, the id is "" and tracking counts as not limited.
 */
public class AdIdHelper {
    private static final String TAG = "AdIdHelper";
    private static volatile String advertisingId = "";
    private static volatile boolean limitAdTracking = false;
    private static volatile boolean started = false;

    /** Starts reading the id; later calls do nothing. */
    public static synchronized void startGetGAIDTask() {
        if (started)
            return;
        started = true;
        Thread thread = new Thread(AdIdHelper::read, "gaid");
        thread.setDaemon(true);
        thread.start();
    }

    static void read() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AppConfig.getApplication());
            if (info != null) {
                advertisingId = info.getId() == null ? "" : info.getId();
                limitAdTracking = info.isLimitAdTrackingEnabled();
            }
        } catch (Throwable t) {
            Logger.w(TAG, "advertising id not available: " + t);
        }
    }

    public static String getGoogleAdvertisingId() {
        return advertisingId;
    }

    public static boolean isIsLimitAdTracking() {
        return limitAdTracking;
    }
}
