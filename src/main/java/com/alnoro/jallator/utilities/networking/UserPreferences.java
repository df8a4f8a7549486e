package com.alnoro.jallator.utilities.networking;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small persisted user flags, and the log of the promo overlay's last request and display. The
 * overlay log is kept as one JSON object that goes out with the next order (see
 * getOverlayLoggingInfo), so support can see why an overlay was or was not shown.
 */
public class UserPreferences {
    private static final String TAG = "UserPreferences";
    private static final String PREFIX = "user_pref_";
    private static final String KEY_OVERLAY_LOG = "promo_overlay_log";
    private static UserPreferences instance;

    public enum UserType {
        FIRST_LAUNCH,
        NEW_CUSTOMER,
        RETURN_CUSTOMER
    }

    public enum OriginScreen {
        HOME,
        SELECT_PHOTO,
        SELECT_SIZE,
        EDIT_ADDRESS,
        SHOPPING_CART
    }

    public static synchronized UserPreferences getInstance() {
        if (instance == null)
            instance = new UserPreferences();
        return instance;
    }

    /** The stored value, null when none. */
    public String get(String key) {
        return DataCache.instance().getString(PREFIX + key, null);
    }

    public void put(String key, String value) {
        DataCache.instance().putString(PREFIX + key, value);
    }

    // ---- promo overlay log ----

    /** The overlay log so far; null when nothing was logged. */
    public synchronized JSONObject getOverlayLoggingInfo() {
        String text = DataCache.instance().getString(KEY_OVERLAY_LOG, null);
        if (text == null)
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void logRequestAttempt(int attempt) {
        logValue("request_attempt", String.valueOf(attempt));
    }

    public void logRequestResult(int attempt, String result) {
        logValue("request_result_" + attempt, result);
    }

    public void logResponse(JSONObject response) {
        logValue("response", response == null ? null : response.toString());
    }

    /** Adds or replaces one entry of the log; a null value removes it. */
    public synchronized void logValue(String key, String value) {
        JSONObject log = getOverlayLoggingInfo();
        if (log == null)
            log = new JSONObject();
        try {
            log.put(key, value);
        } catch (JSONException e) {
            Logger.w(TAG, "logValue: " + e);
        }
        DataCache.instance().putString(KEY_OVERLAY_LOG, log.toString());
    }

    /**
     * Logs a decision about the overlay: whether it was shown, the request's time and age, the
     * promo and its window, who the user is, the screen it was shown on, and the checks that led
     * there. Null arguments are left out.
     */
    public void logPromoOverlay(boolean shown, long requestTimeStamp, long elapsedSinceRequest, int validWindow,
                                String promo, UserType userType, OriginScreen originScreen, String note,
                                JSONObject promoInfo, Boolean shouldShow, Boolean returnEligible, Boolean hasShown,
                                Boolean hasApplied, Boolean appliedOnCurrentLaunch) {
        logValue("shown", String.valueOf(shown));
        logValue("request_time_stamp", String.valueOf(requestTimeStamp));
        logValue("elapsed_since_request", String.valueOf(elapsedSinceRequest));
        logValue("valid_window", String.valueOf(validWindow));
        logValue("promo", promo);
        logValue("user_type", userType == null ? null : userType.name());
        logValue("origin_screen", originScreen == null ? null : originScreen.name());
        logValue("note", note);
        logValue("promo_info", promoInfo == null ? null : promoInfo.toString());
        logValue("should_show", shouldShow == null ? null : shouldShow.toString());
        logValue("return_eligible", returnEligible == null ? null : returnEligible.toString());
        logValue("has_shown", hasShown == null ? null : hasShown.toString());
        logValue("has_applied", hasApplied == null ? null : hasApplied.toString());
        logValue("applied_on_current_launch", appliedOnCurrentLaunch == null ? null : appliedOnCurrentLaunch.toString());
    }
}
