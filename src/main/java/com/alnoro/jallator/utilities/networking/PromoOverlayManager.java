/*
 * Holds a server-supplied promo overlay and decides when to show it. handleResponse takes a server
 * answer. savePromoInfo stores its "promo_overlay_info" object in PreferenceStore and keeps it in
 * promoInfo, which the field getters read, falling back to a default when it is null. Display runs
 * requestShow, then a task posted to the main thread, then showIfEligible, which checks
 * home-screen state, then showPromoOverlay. That last step chooses between a deep-link overlay,
 * the stored promo dialog, or reporting that a deep link blocked it. The shown and applied flags
 * and the popup timestamp persist in PreferenceStore, while the static fields last only as long as
 * the process.
 */
package com.alnoro.jallator.utilities.networking;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.GCMIntentService;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.NotificationItem;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single eager instance serves the whole app, so promoInfo, attemptCount and the listener are
 * shared by every caller.
 */
public class PromoOverlayManager {
    /**
     * Base time in milliseconds that reportDisplayed subtracts from the current time to report
     * time_from_request in seconds.
     */
    public static long requestTime;
    /**
     * Static, so only one overlay is tracked at a time. Both show methods dismiss any existing
     * dialog before creating a new one, and the dismiss handlers clear this field only if it still
     * refers to the dialog being dismissed.
     */
    private static Dialog dialog;
    private static long lastDisplayTime;
    /**
     * Not persisted, so it resets when the process restarts. While true, the stored promo is
     * neither shown nor counted as eligible.
     */
    private static boolean appliedOnCurrentLaunch;
    /**
     * getPoType maps only a po_type of 1001 to SWEEPSTAKES; every other value, including a missing
     * one, gives UNDEFINED.
     */
    enum PromoType {
        SWEEPSTAKES, UNDEFINED
    }

    /**
     * Notified from the show and dismiss handlers of both the stored promo dialog and the
     * deep-link dialog.
     */
    public interface PromoOverlayListener {
        public void onShown();
        public void onDismissed();
    }

    /**
     * Built when the class loads, so PreferenceStore and PurpleRainApp.getLastInstance() must
     * already be usable the first time any member of this class is touched.
     */
    private static PromoOverlayManager instance = new PromoOverlayManager();

    /**
     * Null means there is no current promo; every field getter checks for null before reading.
     */
    private JSONObject promoInfo;
    private boolean pendingFlag = false;
    /**
     * Incremented once per handleResponse call, so each logged request result can be matched to
     * the attempt number logged before it.
     */
    private int attemptCount = 0;

    private PromoOverlayListener listener;
    /**
     * Cleared after the first successful stored-promo display, so track4in1PromoOverlay is sent at
     * most once per process.
     */
    private boolean firstLaunchLogPending = true;
    /**
     * Set after the stored promo dialog is shown and cleared on its close click or dismissal.
     * showDeeplinkPromo does not change it. isReady and shouldShowAbTestPromo read it.
     */
    private boolean dialogShowing = false;
    /**
     * Captured once when the singleton is built and used for locale setup, system services,
     * tracking and broadcasts.
     */
    private Context context = PurpleRainApp.getLastInstance();


    /**
     * Restores the last saved promo. If nothing is stored or the text is not valid JSON, the
     * exception is caught and promoInfo stays null, which the getters treat as having no promo.
     */
    private PromoOverlayManager() {
        try {
            String strPromo = PreferenceStore.instance().getString("promo_overlay_info", null);
            promoInfo = new JSONObject(strPromo);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static PromoOverlayManager getInstance() {
        return instance;
    }

    public JSONObject getPromoInfo() {
        return promoInfo;
    }

    /**
     * The promo is first-launch only when first_launch is exactly 1; a missing field counts as 0.
     */
    public boolean isFirstLaunch() {
        boolean isFirstLaunch = false;
        if(promoInfo != null) {
            isFirstLaunch = promoInfo.optInt("first_launch", 0) == 1;
        }
        return isFirstLaunch;
    }

    /**
     * Extra hours used by isReturnEligible. 0, which is also the value when the field is missing,
     * means no extended window and falls back to shouldShowPromo.
     */
    public int getValidWindow() {
        int validWindow = 0;
        if(promoInfo != null) {
            validWindow = promoInfo.optInt("valid_window", 0);
        }
        return validWindow;
    }

    public boolean isNewCustomer() {
        boolean isNewCustomer = false;
        if(promoInfo != null) {
            isNewCustomer = promoInfo.optInt("new_customer", 0) == 1;
        }
        return isNewCustomer;
    }

    /**
     * Defaults to false when there is no promo or no tracking field.
     */
    public boolean isTracking() {
        boolean isTracking = false;
        if(promoInfo != null) {
            isTracking = JsonUtils.optBoolean(promoInfo, "tracking", false);
        }

        return isTracking;
    }

    /**
     * May return an empty string when the field is present but blank; isWithinWindow and
     * savePromoInfo treat empty the same as null.
     */
    public String getPromo() {
        String promo = null;
        if(promoInfo != null) {
            promo = promoInfo.optString("promo", null);
        }
        return promo;
    }

    /**
     * The isNull check keeps a JSON null from being returned as text, so both a missing and a null
     * reset_code give null.
     */
    public String getResetCode() {
        String resetCode = null;
        if(promoInfo != null && !promoInfo.isNull("reset_code")) {
            resetCode = promoInfo.optString("reset_code", null);
        }
        return resetCode;
    }

    public String getUrl() {
        String url = null;
        if(promoInfo != null) {
            url = promoInfo.optString("url", null);
        }
        return url;
    }

    /**
     * Example: po_type 1001 gives SWEEPSTAKES, while 1000 or a missing field gives UNDEFINED.
     */
    public PromoType getPoType() {
        PromoType poType = PromoType.UNDEFINED;
        int type = -1;
        if(promoInfo != null) {
            type = promoInfo.optInt("po_type", -1);
        }

        if(type == 1001) {
            poType = PromoType.SWEEPSTAKES;
        }

        return poType;
    }

    public String getPoDesc() {
        String poDesc = null;
        if(promoInfo != null) {
            poDesc = promoInfo.optString("po_desc", null);
        }

        return poDesc;
    }

    /**
     * Returns null if there is no promo, no start field, or text that does not match "yyyy-MM-dd
     * HH:mm:ss", since parseDate swallows the ParseException.
     */
    public Date getStartDate() {
        Date startDate = null;
        String sStartDate = null;
        if(promoInfo != null) {
            sStartDate = promoInfo.optString("start", null);
        }

        if(sStartDate != null) {
            startDate = parseDate(sStartDate);
        }
        return startDate;
    }

    public Date getEndDate() {
        Date endDate = null;
        String sEndDate = null;
        if(promoInfo != null) {
            sEndDate = promoInfo.optString("end", null);
        }
        if(sEndDate != null) {
            endDate = parseDate(sEndDate);
        }
        return endDate;
    }

    /**
     * Holds the server "ts" saved when a new promo was stored, or -1 if none has been saved.
     */
    public long getRequestTimeStamp() {
        return PreferenceStore.instance().getLong("request_time_stamp", -1L);
    }

    private String getToDeeplink() {
        if(promoInfo == null) {
            return null;
        }
        return promoInfo.optString("to_deeplink", null);
    }

    private String getShowInDrawer() {
        if(promoInfo == null) {
            return null;
        }
        return promoInfo.optString("show_in_drawer", null);
    }

    /**
     * When the server stamp, the local request stamp and the popup stamp are all positive, it
     * shifts the popup stamp by the server-minus-local offset. For example, ts 1000, local 990 and
     * popup 2000 give 1000 - 990 + 2000 = 2010. With only a popup stamp it returns that stamp;
     * with none it returns -1.
     */
    private long getElapsedSinceRequest() {
        long promo_time = -1;
        long request_time_stamp = getRequestTimeStamp();
        long request_time_stamp_local = PreferenceStore.instance().getLong("request_time_stamp_local", -1L);
        long po_created_time_stamp = getPromoTimestamp();

        if(request_time_stamp > 0 && request_time_stamp_local > 0 && po_created_time_stamp > 0) {
            promo_time = request_time_stamp - request_time_stamp_local + po_created_time_stamp;
        }else if(po_created_time_stamp > 0) {
            promo_time = po_created_time_stamp;
        }

        return promo_time;
    }

    /**
     * A new SimpleDateFormat is created per call and uses the device default time zone.
     * Unparseable text logs the stack trace and yields null rather than throwing.
     */
    private Date parseDate(String sDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * A non-empty last order number blocks only first-launch and new-customer promos; any other
     * promo depends solely on its start/end window.
     */
    public boolean shouldShowPromo() {
        // users who already ordered don't get first-launch or new-customer promos
        if (AccountManager.getLastOrderNo() != null && !AccountManager.getLastOrderNo().isEmpty()) {
            if (isFirstLaunch() || isNewCustomer()) {
                return false;
            }
        }

        return isWithinWindow(0);
    }

    /**
     * Needs a non-empty promo code and both dates. Now must be strictly after start and strictly
     * before end plus extendedHours. Example: end 12:00 with extendedHours 24 stays valid until
     * 12:00 the next day. The 60L makes the multiplication long so large hour counts do not
     * overflow int.
     */
    private boolean isWithinWindow(int extendedHours) {
        String sPromo = getPromo();
        if(sPromo == null || sPromo.isEmpty()) {
            return false;
        }
        Date startTime = getStartDate();
        Date endTime = getEndDate();
        if (startTime == null || endTime == null) {
            return false;
        }
        Date now = new Date();

        Date validUntilTime = new Date(endTime.getTime() + extendedHours * 60L* 60* 1000);
        return now.after(startTime) && now.before(validUntilTime);
    }

    /**
     * With valid_window 0 this is just shouldShowPromo. Otherwise the end date is extended by
     * valid_window hours, and the popup must already have been shown (setShownPromo(true) stamps
     * it) within valid_window hours. Example: valid_window 2, shown 90 minutes ago gives 1.5 and
     * true; shown 150 minutes ago gives 2.5 and false.
     */
    public boolean isReturnEligible() {
        // users who already ordered don't get first-launch or new-customer promos
        if (AccountManager.getLastOrderNo() != null && !AccountManager.getLastOrderNo().isEmpty()) {
            if (isFirstLaunch() || isNewCustomer()) {
                return false;
            }
        }
        int validWindow = getValidWindow();
        if(validWindow == 0) {
            return shouldShowPromo();
        }else if(!isWithinWindow(validWindow)) {
            return false;
        }

        long timestamp = getPromoTimestamp();
        if(timestamp == -1) {
            return false;
        }
        // Seconds, to match getPromoTimestamp, which also returns seconds; diff is then in
        // fractional hours.
        long now = System.currentTimeMillis() / 1000L;
        float diff = ((float)(now - timestamp)) / (60 * 60);
        return diff <= validWindow;
    }

    /**
     * Returns the server's "result" flag; it returns false for null data and for any failure
     * thrown before the flag is read. Every call logs an attempt, and most paths also log a
     * labelled result for that attempt.
     */
    public boolean handleResponse(JSONObject data) {
        boolean result = false;
        // Pre-increment, so the first call logs attempt 1.
        UserPreferences.getInstance().logRequestAttempt(++attemptCount);
        try {
            {
                // Locale setup runs before the payload is processed; an exception from it falls to
                // the outer catch and is logged as unknown_error_3.
                LocaleManager.sharedManager().setup(context);
                if (data != null) {
                    try {
                        // A missing or non-boolean result throws before result is assigned, so the
                        // inner catch is reached and the method returns false.
                        result = data.getBoolean("result");
                        if(result) {
                            savePromoInfo(data);

                            handleAbTests(data);

                            UserPreferences.getInstance().logRequestResult(attemptCount, "success");
                            UserPreferences.getInstance().logResponse(data);

                            // An embedded push replaces any notification with id 999 before it is
                            // evaluated.
                            if (data.opt("last_push") != null) {
                                JSONObject pushObject = data.optJSONObject("last_push");
                                if (pushObject != null) {
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if(notificationManager != null) {
                                        notificationManager.cancel(999);
                                    }
                                    NotificationItem item = NotificationItem.fromJsonString(pushObject.toString());
                                    // A badge push is processed only while the latest activity is
                                    // StartActivity. A push without a badge is processed
                                    // regardless, and one already confirmed by
                                    // NotificationController is always skipped.
                                    boolean isWelcome = (FBYActivity.getLastPossibleActivity() != null &&
                                            FBYActivity.getLastPossibleActivity() instanceof StartActivity);
                                    boolean isBadge = item != null && !TextUtils.isEmpty(item.badge);
                                    if(item != null && ((isBadge && isWelcome) || !isBadge) && !NotificationController.sharedController().isItemConfirmed(item)) {
                                        // Falls back to the application instance as context when
                                        // there is no latest activity.
                                        GCMIntentService.processLastPushinPO((FBYActivity.getLastPossibleActivity() != null) ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance(), pushObject, item.message, item.pushId);
                                    }
                                }
                            }

                            // Sent last, so receivers see the promo and A/B data already saved.
                            broadcastPromoSuccess();
                        }else {
                            // Error code 3 raises the local session-expired broadcast, with the
                            // email attached only when the server sent a non-null one.
                            if(data.optInt("error") == 3) {
                                Intent intent = new Intent(NetworkRequests.SESSION_EXPIRED_KEY);
                                if(!data.isNull("email")) {
                                    intent.putExtra("email", data.optString("email"));
                                }
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                            }

                            UserPreferences.getInstance().logRequestResult(attemptCount, "server_return_false");
                            TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", data.toString(), 1L);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        if (JsonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            UserPreferences.getInstance().logRequestResult(attemptCount, "unknown_error_2");
                        } else {
                            UserPreferences.getInstance().logRequestResult(attemptCount, "no_connection_2");
                        }
                    } catch (Exception e) {
                        try {

                            if (JsonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                                UserPreferences.getInstance().logRequestResult(attemptCount, "unknown_error_1");
                                TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", e.toString(), 1L);
                            } else {
                                UserPreferences.getInstance().logRequestResult(attemptCount, "no_connection_1");
                            }
                        }catch (Exception ex) {
                            result = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything escaping the inner handling is logged as unknown_error_3 and the current
            // result is returned.
            try {
                UserPreferences.getInstance().logRequestResult(attemptCount, "unknown_error_3");
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * getJSONObject throws when "promo_overlay_info" is absent, and the catch then leaves the
     * current promo and all stored flags unchanged.
     */
    private void savePromoInfo(JSONObject serverResult) {
        try {
            JSONObject newPromoInfo = serverResult.getJSONObject("promo_overlay_info");
            String newPromo = null;
            if(newPromoInfo != null) {
                // optString without a fallback returns "" for a missing promo, so such a payload
                // takes the removal branch below.
                newPromo = newPromoInfo.optString("promo");
            }
            // Keeps the current promo untouched when it is a first-launch promo that is still
            // return-eligible and not yet applied, and the incoming one is a new-customer promo.
            // In that case nothing new is stored.
            if((newPromoInfo != null) && isFirstLaunch() && isReturnEligible() && (!hasAppliedPromo())
                    && newPromoInfo.optInt("new_customer", 0) == 1) {
                return;
            }
            // An empty incoming code clears the saved and in-memory promo but leaves the
            // shown/applied flags and popup timestamp as they were.
            if(newPromo == null || newPromo.isEmpty()) {
                PreferenceStore.instance().remove("promo_overlay_info");
                promoInfo = null;
            }else {
                // Old values are read before promoInfo is overwritten, because the getters read
                // promoInfo.
                String oldPromo = getPromo();
                String oldResetCode = getResetCode();
                String resetCode = null;
                if(newPromoInfo != null && !newPromoInfo.isNull("reset_code")) {
                    resetCode = newPromoInfo.optString("reset_code", null);
                }

                // Always stored, but the reset of state below runs only when the promo counts as
                // new.
                promoInfo = newPromoInfo;
                PreferenceStore.instance().setString("promo_overlay_info", promoInfo.toString());
                // New means no previous code, a different code, or a non-empty reset_code
                // different from the old one. Example: code SAVE10 kept with reset_code r2 versus
                // old r1 resets state; the same code with no reset_code is only saved.
                if(oldPromo == null || !oldPromo.equals(newPromo) || (!TextUtils.isEmpty(resetCode) && !resetCode.equals(oldResetCode))) {
                    // check if there is a to_deeplink in the new promo overlay info
                    if (!TextUtils.isEmpty(getToDeeplink())) {
                        // The deep link is handed over with the "to_deeplink_" prefix.
                        DeepLinkManager.sharedController().applyPoDeepLink("to_deeplink_" + getToDeeplink());
                    }

                    // The server ts and the local seconds feed getElapsedSinceRequest. The
                    // local_ms value feeds the one-time display-latency tracking in
                    // showPromoOverlay.
                    PreferenceStore.instance().setLong("request_time_stamp", serverResult.optLong("ts", -1L));
                    PreferenceStore.instance().setLong("request_time_stamp_local", System.currentTimeMillis() / 1000L);
                    PreferenceStore.instance().setLong("request_time_stamp_local_ms", PurpleRainApp.getLastInstance().getElapsedSince(System.currentTimeMillis()));
                    // setShownPromo(false) also removes the popup timestamp, so isReturnEligible
                    // is false for a valid_window promo until it is shown again. Clearing the
                    // applied flag lets the new promo display.
                    setShownPromo(false);
                    setAppliedPromo(false);
                    // Markers are tested on the URL-decoded copy, or on the raw text if decoding
                    // throws, in the order shown, and the first match wins. A value containing
                    // both "pcu=mug" and "mydeals" is treated as mug. The raw, undecoded value is
                    // what gets passed to saveUpsellData.
                    if (!TextUtils.isEmpty(getShowInDrawer())) {
                        String showInDrawer = getShowInDrawer();
                        try {
                            showInDrawer = URLDecoder.decode(getShowInDrawer(), "UTF-8");
                        } catch (Exception e) {
                        }
                        String toDeeplink = showInDrawer;
                        if (toDeeplink.contains("pcu=mug")) {
                            PreferenceStore.instance().setBool("mug_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.MUG, getShowInDrawer());
                        } else if (toDeeplink.contains("pcu=magnet")) {
                            PreferenceStore.instance().setBool("magnet_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.MAGNET, getShowInDrawer());
                        } else if (toDeeplink.contains("pcu=canvas")) {
                            PreferenceStore.instance().setBool("canvas_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.CANVAS_SHIP, getShowInDrawer());
                        } else if (toDeeplink.contains("pcu=blanket")) {
                            PreferenceStore.instance().setBool("blanket_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.BLANKET, getShowInDrawer());
                        } else if (toDeeplink.contains("pcu=mask")) {
                            PreferenceStore.instance().setBool("mask_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.MASK, getShowInDrawer());
                        } else if (toDeeplink.contains("pcu=popsocket")) {
                            PreferenceStore.instance().setBool("popsocket_notice", true);
                            UpsellManager.getInstance().saveUpsellData(ProductType.POPSOCKET, getShowInDrawer());
                        } else if (toDeeplink.contains("mydeals")) {
                            UpsellManager.getInstance().setShowMyDealsFromDeeplink();
                        } else {
                            UpsellManager.getInstance().saveUpsellData(ProductType.DYNAMIC, getShowInDrawer());
                        }
                    }

                    // Logged after all state is reset, so the recorded eligibility and
                    // shown/applied flags describe the new promo.
                    UserPreferences.UserType userType = getPromoUserType();
                    UserAttributes.setUserAttributes();
                    UserPreferences.getInstance().logPromoOverlay(false, getRequestTimeStamp(), getElapsedSinceRequest(), getValidWindow(), getPromo(), userType, null, null, promoInfo, shouldShowPromo(), isReturnEligible(), hasShownPromo(), hasAppliedPromo(), isAppliedOnCurrentLaunch());
                    TrackerHelper.sendEvent(context, "Promo Overlay", newPromo, "set a new promo overlay" + promoInfo.toString(), 1L);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * first_launch takes precedence over new_customer; a promo with neither is a return-customer
     * promo.
     */
    public UserPreferences.UserType getPromoUserType() {
        UserPreferences.UserType userType = UserPreferences.UserType.FIRST_LAUNCH;
        if(isFirstLaunch()) {
            userType = UserPreferences.UserType.FIRST_LAUNCH;
        }else if(isNewCustomer()) {
            userType = UserPreferences.UserType.NEW_CUSTOMER;
        }else {
            userType = UserPreferences.UserType.RETURN_CUSTOMER;
        }

        return userType;
    }

    /**
     * Sets both the persisted flag and the per-process flag, so the promo stays blocked for this
     * launch even if the persisted flag is later cleared.
     */
    public void markPromoApplied() {
        setAppliedPromo(true);
        setAppliedOnCurrentLaunch(true);
    }

    /**
     * Only the promo and the applied flags are reset; the shown flag and popup timestamp remain.
     */
    public void clearPromo() {
        PreferenceStore.instance().remove("promo_overlay_info");

        promoInfo = null;
        setAppliedPromo(false);

        setAppliedOnCurrentLaunch(false);
    }

    public boolean hasAppliedPromo() {
        return PreferenceStore.instance().getBool("hasApplicaedPromoOverlay", false);
    }

    /**
     * Marking as applied also clears hasShownFullScreenPO; clearing the applied flag leaves it
     * alone.
     */
    public void setAppliedPromo(boolean hasApplied) {
        PreferenceStore.instance().setBool("hasApplicaedPromoOverlay", hasApplied);
        if(hasApplied) {
            PreferenceStore.instance().setBool("hasShownFullScreenPO", false);
        }
    }

    public boolean hasShownPromo() {
        return PreferenceStore.instance().getBool("hasShowPromoOverlay", false);
    }

    /**
     * Showing stamps the current time in milliseconds; unsetting removes the stamp, so
     * getPromoTimestamp returns -1.
     */
    public void setShownPromo(boolean hasShown) {
        PreferenceStore.instance().setBool("hasShowPromoOverlay", hasShown);
        setPromoTimestamp(hasShown ? new Date() : null);
    }

    public boolean isAppliedOnCurrentLaunch() {
        return appliedOnCurrentLaunch;
    }

    public void setAppliedOnCurrentLaunch(boolean appliedOnCurrentLaunch) {
        PromoOverlayManager.appliedOnCurrentLaunch = appliedOnCurrentLaunch;
    }

    /**
     * Converts the stored milliseconds to whole seconds, or returns -1 when nothing is stored.
     */
    public long getPromoTimestamp() {
        long promoMiliSecs = PreferenceStore.instance().getLong("timestampOfPromoOverlayPopup", -1L);
        if(promoMiliSecs == -1) {
            return -1;
        }

        return promoMiliSecs / 1000;
    }

    public void setPromoTimestamp(Date date) {
        if (date != null) {
            PreferenceStore.instance().setLong("timestampOfPromoOverlayPopup", date.getTime());
        }else {
            PreferenceStore.instance().remove("timestampOfPromoOverlayPopup");
        }
    }

    public void setPendingFlag(boolean flag) {
        pendingFlag = flag;
    }


    /**
     * Without a URL no dialog opens, but the display is still reported with an empty URL. The
     * caller then marks the promo as shown.
     */
    private void showPromoDialog(Activity activity) {
        String url = PromoOverlayManager.getInstance().getUrl();
        if(TextUtils.isEmpty(url)) {
            reportDisplayed(getPromo(), "");
            return;
        }

        // Exceptions from dismissing an earlier dialog are ignored, and the field is reassigned
        // just below either way.
        if(dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            }catch (Exception ex) {

            }
        }
        // getUrl re-reads the promo URL and appends the device and session parameters. A close tap
        // clears dialogShowing and sends close analytics.
        dialog = new PromoOverlayDialog(activity) {
            @Override
            protected String getUrl() {
                String url = PromoOverlayManager.getInstance().getUrl();
                return appendQueryParams(url);
            }

            @Override
            protected void onCloseClicked() {
                super.onCloseClicked();
                dialogShowing = false;
                PromoOverlayDialog.trackOverLayInfo("close", null);

                // First-launch analytics require both first_launch and new_customer. new_customer
                // alone counts as a new user, and anything else as a returning user.
                if (isFirstLaunch() && isNewCustomer()) {
                    AnalyticsEventBuilder.firstLaunchOverlayXButtonTapped(getPoDesc());
                } else if (isNewCustomer()) {
                    AnalyticsEventBuilder.newUserOverlayXButtonTapped(getPoDesc());
                } else {
                    AnalyticsEventBuilder.returningUserOverlayXButtonTapped(getPoDesc());
                }
            }
        };

        // Listeners are attached before show() so the show callback is not missed.
        dialog.setOnShowListener((dlg) -> onDialogShow(dlg));
        dialog.setOnDismissListener((dlg) -> onDialogDismiss(dlg));
        // The back key does not cancel the overlay; it closes only through its own controls or a
        // dismiss call.
        dialog.setCancelable(false);
        dialog.setOwnerActivity(activity);
        dialog.show();
        dialogShowing = true;
        lastDisplayTime = System.currentTimeMillis();

        // report the displayed promo to the api
        reportDisplayed(getPromo(), getUrl());
        PromoOverlayDialog.trackOverLayInfo("display", null);

        if (isFirstLaunch() && isNewCustomer()) {
            AnalyticsEventBuilder.firstLaunchOverlayDisplayed(getPoDesc());
        } else if (isNewCustomer()) {
            AnalyticsEventBuilder.newUserOverlayDisplayed(getPoDesc());
        } else {
            AnalyticsEventBuilder.returningUserOverlayDisplayed(getPoDesc());
        }
    }

    /**
     * Forwards the show event to the listener, if one is set.
     */
    private void onDialogShow(DialogInterface dialog) {
        if(listener != null) {
            listener.onShown();
        }
    }


    /**
     * The identity check keeps a newer dialog that already replaced this one from being cleared.
     * For new customers, with or without first launch, it also broadcasts "action_show_mcrib".
     */
    private void onDialogDismiss(DialogInterface di) {
        dialogShowing = false;
        if (dialog == di) {
            dialog = null;
        }
        if(listener != null) {
            listener.onDismissed();
        }

        if (isFirstLaunch() && isNewCustomer()) {
            // show mcrib
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_show_mcrib"));

            AnalyticsEventBuilder.firstLaunchOverlayHidden(getPoDesc());
        } else if (isNewCustomer()) {
            // show mcrib
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_show_mcrib"));

            AnalyticsEventBuilder.newUserOverlayHidden(getPoDesc());
        } else {
            AnalyticsEventBuilder.returningUserOverlayHidden(getPoDesc());
        }
    }

    /**
     * Shows the overlay URL held by DeepLinkManager. Unlike showPromoDialog it does not touch
     * dialogShowing or lastDisplayTime, and its display report callbacks only log.
     */
    private void showDeeplinkPromo(Activity activity) {
        Logger.d("test po", "deep link show");
        if(dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            }catch (Exception ex) {

            }
        }

        dialog = new PromoOverlayDialog(activity) {
            @Override
            protected String getUrl() {
                String url = DeepLinkManager.sharedController().getOverlayUrl();
                return appendQueryParams(url);
            }
        };
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(listener != null) {
                    listener.onShown();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Qualified with the class name because the parameter named dialog shadows the
                // static field.
                if (PromoOverlayManager.dialog == dialog) {
                    PromoOverlayManager.dialog = null;
                }
                if(listener != null) {
                    listener.onDismissed();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        JallaTorApi.getsInstance().trackDeeplinkUrlDisplayed(DeepLinkManager.sharedController().getDeepLink()
                , DeepLinkManager.sharedController().getOverlayUrl(), new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Logger.d("trackDeeplinkUrlDisplayed" ,data == null?"" : data.toString());
                    }

                    @Override
                    public void onError(JSONObject data) {
                        Logger.d("trackDeeplinkUrlDisplayed", data == null ? "" : data.toString());
                    }
                });
    }


    /**
     * Null passes through unchanged. Otherwise the user-agent string and po_device are added with
     * "?" when the URL has no query or "&" when it does, and po_session_key is added only for a
     * non-empty session key.
     */
    private static String appendQueryParams(String url) {
        if(url == null) {
            return url;
        }

        if (url.contains("?")) {
            url += "&" + UrlConfig.userAgent() + "&po_device=" + UrlConfig.getInstallID();

            String sessionKey = AccountManager.getSessionKey();
            if(!TextUtils.isEmpty(sessionKey)) {
                url += "&po_session_key=" + sessionKey;
            }

        } else {
            url += "?" + UrlConfig.userAgent() + "&po_device=" + UrlConfig.getInstallID();

            String sessionKey = AccountManager.getSessionKey();
            if(!TextUtils.isEmpty(sessionKey)) {
                url += "&po_session_key=" + sessionKey;
            }
        }

        return url;
    }

    /**
     * Reports each display twice: once to the promo-overlay endpoint with callbacks that only log,
     * and once as a "normal_po_displayed" custom event.
     */
    private void reportDisplayed(String code, String url) {
        JallaTorApi.getsInstance().promoOverlayDisplayed(code, url, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Logger.d("postDisplayed", "SUCCESS" );
            }

            @Override
            public void onError(JSONObject data) {
                Logger.d("postDisplayed", "FAILED" );
            }
        });

        // po_code and po_url are left out when empty.
        HashMap<String ,Object> params = new HashMap<>();
        if(!TextUtils.isEmpty(code)) {
            params.put("po_code", code);
        }
        if(!TextUtils.isEmpty(url)) {
            params.put("po_url", url);
        }
        long currentTime = System.currentTimeMillis();
        params.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch);
        // Millisecond differences are divided by 1000f, so 4500 ms since launch is reported as
        // 4.5.
        params.put("time_from_launch", (currentTime - PurpleRainApp.startTime) / 1000f);
        params.put("time_from_home", (currentTime - StartActivity.appStartMillis) / 1000f);
        params.put("time_from_request", (currentTime - requestTime) / 1000f);

        JallaTorApi.getsInstance().trackMarketCollectCustom("normal_po_displayed", params, null);
    }

    /**
     * Always passes true for the deep-link flag.
     */
    public void tryShow(final Activity activity) {
        requestShow(activity, true);
    }

    private void checkAndShow(final Activity activity, boolean isCheckDeepLink) {
        showIfEligible(activity, isCheckDeepLink);
    }

    /**
     * The check runs through postOnMain instead of directly, so the activity and home-screen flags
     * are read when the posted task runs, not at call time.
     */
    public void requestShow(final Activity activity, boolean isCheckDeepLink) {
        PurpleRainApp.getLastInstance().postOnMain(()-> checkAndShow(activity, isCheckDeepLink));
    }

    /**
     * Requires the home screen visible, no welcome screen and no active mcRib deep link. For a
     * first-launch new-customer promo on StartActivity, it also requires that StartActivity is not
     * paused and its spinner is not disabled. Other activities skip the StartActivity-only checks.
     * When the conditions fail, only a log line is written.
     */
    private void showIfEligible(final Activity activity, boolean isCheckDeepLink) {
        UserPreferences.getInstance().logValue("sIsWelcomeScreenDisplaying", String.valueOf(StartActivity.isShowingWelcome));
        if((StartActivity.isHomeVisible && StartActivity.isHomeVisible
                && !StartActivity.isShowingWelcome && !DeepLinkManager.mcRibDeeplinkActive)
                && !(activity instanceof StartActivity && StartActivity.isPaused && isFirstLaunch() && isNewCustomer())
                && !(activity instanceof StartActivity && StartActivity.spinnerDisabled
                && isFirstLaunch() && isNewCustomer())) {
            Logger.d("test", "test po " + activity + " isSelectPhotoClicked = " + StartActivity.spinnerDisabled + "  ");
            // On StartActivity the overlay also waits until the home screen is active and any
            // pending account-settings deep link has been handled.
            if (activity != null && (activity instanceof StartActivity)) {
                if (!((StartActivity) activity).isOnHomeScreen()) {
                    return;
                } else if (DeepLinkManager.sharedController().getPendingDeepLink() != null
                        && DeepLinkManager.sharedController().getPendingDeepLinkType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS
                        && !DeepLinkManager.sharedController().isPendingDeepLinkHandled()) {
                    //if deep link to settings, don't trigger showing PO.
                    return;
                }
            }

            showPromoOverlay(activity);

        } else {
            if(activity instanceof StartActivity && StartActivity.isPaused) {
                Logger.d("===========", "======================showPromoOverlayDialog returned: " + (System.currentTimeMillis() - PurpleRainApp.startTime));
            }
        }
    }

    /**
     * A local broadcast, so only receivers registered in this app process get it.
     */
    public void broadcastPromoSuccess() {
        Intent intent = new Intent();
        intent.setAction("action.get.promooverlay.success");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs in two stages. First comes the deep-link override, which can show a deep-link overlay
     * and can stop further processing. Then comes the stored promo gate, which shows the stored
     * promo or reports that a deep link blocked it.
     */
    private void showPromoOverlay(Activity activity) {
        boolean shouldOverride = DeepLinkManager.sharedController().shouldOverridePromoOverlay();
        UserPreferences.getInstance().logValue("shouldOverride",String.valueOf(shouldOverride));
        // A deep-link overlay URL is shown at most once, because its URL is recorded after
        // display.
        if(shouldOverride) {
            boolean hasOverlayUrl = DeepLinkManager.sharedController().hasOverlayUrl();
            //聚合链接支持带参数过来时校验url是否已显示过，显示过的Url不显示
            boolean isLunchmeatUrlFired = DeepLinkManager.sharedController().isOverlayUrlShown(DeepLinkManager.sharedController().getOverlayUrl());
            if (hasOverlayUrl && !isLunchmeatUrlFired) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink display!",
                            "url="+DeepLinkManager.sharedController().getOverlayUrl()+", "+ UrlConfig.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showDeeplinkPromo(activity);
                //保存已显示过弹窗的lunchmeat Url，用户防止重复显示
                DeepLinkManager.sharedController().markOverlayUrlShown(DeepLinkManager.sharedController().getOverlayUrl());
            }

            UserPreferences.getInstance().logValue("isOverlayUrlExpired",String.valueOf(DeepLinkManager.sharedController().isOverlayUrlExpired()));
            UserPreferences.getInstance().logValue("hasOverlayUrlFromDeeplink",String.valueOf(hasOverlayUrl));
            // An unexpired deep-link URL ends processing here unless a sweepstakes promo is
            // pending, in which case the stored promo check still runs.
            if (!DeepLinkManager.sharedController().isOverlayUrlExpired() && hasOverlayUrl && !isSweepstakesBlocking()) {
                reportBlockedByDeeplink();
                return;
            }
        }


        {
            UserPreferences.getInstance().logValue("hasActiveDeepLinkPromoCode",String.valueOf(DeepLinkManager.sharedController().hasActivePromoCode()));
            UserPreferences.getInstance().logValue("hasActiveNotificationPromoCode",String.valueOf(NotificationPromoController.sharedController().hasActivePromoCode()));
            UserPreferences.getInstance().logValue("isPromoCodeFromPushPO",String.valueOf(DeepLinkManager.sharedController().isPromoCodeFromPushPO()));
            // The stored promo may show when there is no active deep-link or notification promo
            // code, or when the code came from a push promo overlay, or when a sweepstakes promo
            // is pending. Otherwise the block is reported.
            if ((!DeepLinkManager.sharedController().hasActivePromoCode() && !NotificationPromoController.sharedController().hasActivePromoCode()) || DeepLinkManager.sharedController().isPromoCodeFromPushPO() || isSweepstakesBlocking()) {
                String msg = "isActiveForDisplay: " + (shouldShowPromo() ? "true" : "false")
                        + " hasShownCurrentPromoOverlay: " + (hasShownPromo()?"true":"false")
                        + " hasAppliedCurrentPromoOverlay: " + (hasAppliedPromo()?"true": "false")
                        + " hasAppliedPromoOverlayOnCurrentLaunch: " + (isAppliedOnCurrentLaunch()?"true": "false");
                Logger.d("PromoOverlay", msg);
                // All four conditions must hold, so a promo already shown, applied, or applied
                // this launch is not shown again.
                if (shouldShowPromo() && !hasShownPromo()
                        && !hasAppliedPromo() && !isAppliedOnCurrentLaunch()) {
                    try {
                        showPromoDialog(activity);
                        // Stamps the popup time even when showPromoDialog returned early for an
                        // empty URL, which starts the valid_window count in isReturnEligible.
                        setShownPromo(true);

                        UserPreferences.UserType userType = UserPreferences.UserType.FIRST_LAUNCH;
                        if(isFirstLaunch()) {
                            userType = UserPreferences.UserType.FIRST_LAUNCH;
                        }else if(isNewCustomer()) {
                            userType = UserPreferences.UserType.NEW_CUSTOMER;
                        }else {
                            userType = UserPreferences.UserType.RETURN_CUSTOMER;
                        }

                        // Any activity not listed is logged as HOME.
                        UserPreferences.OriginScreen originScreen = UserPreferences.OriginScreen.HOME;
                        if(activity instanceof StartActivity) {
                            originScreen = UserPreferences.OriginScreen.HOME;
                        }else if(activity instanceof SelectPhotoActivity) {
                            originScreen = UserPreferences.OriginScreen.SELECT_PHOTO;
                        }else if(activity instanceof SelectSizeActivity) {
                            originScreen = UserPreferences.OriginScreen.SELECT_SIZE;
                        }else if(activity instanceof ShippingAddressActivity) {
                            originScreen = UserPreferences.OriginScreen.EDIT_ADDRESS;
                        }else if(activity instanceof ShoppingCartActivity) {
                            originScreen = UserPreferences.OriginScreen.SHOPPING_CART;
                        }
                        UserPreferences.getInstance().logPromoOverlay(true, getRequestTimeStamp(), getElapsedSinceRequest(), getValidWindow(), getPromo(), userType, originScreen, null, promoInfo, null, null, null, null, null);
                        // request_time_stamp_local_ms is saved only when a new promo is stored;
                        // when it is 0 the tracking is skipped, but the flag is still cleared.
                        if(firstLaunchLogPending) {
                            long request_time_stamp_local_ms = PreferenceStore.instance().getLong("request_time_stamp_local_ms", 0L);
                            long current_time_stamp_local_ms = PurpleRainApp.getLastInstance().getElapsedTime();
                            if(request_time_stamp_local_ms > 0) {
                                TrackerHelper.track4in1PromoOverlay(request_time_stamp_local_ms, current_time_stamp_local_ms);
                            }
                            firstLaunchLogPending = false;
                        }
                    } catch (Exception ex) {
                        // An exception here leaves the shown flag in whatever state it had reached
                        // before the failure.
                        UserPreferences.getInstance().logValue("exception_show_po", ex.getMessage());
                    }
                }
            } else {
                reportBlockedByDeeplink();
            }
        }
    }

    /**
     * True only when the stored promo is displayable and is of the sweepstakes type; callers use
     * that to let it through despite a deep link.
     */
    private boolean isSweepstakesBlocking() {
        return shouldShowPromo() && !hasShownPromo() && !hasAppliedPromo() && !isAppliedOnCurrentLaunch()
                && PromoOverlayManager.PromoType.SWEEPSTAKES == PromoOverlayManager.getInstance().getPoType();
    }

    /**
     * Reports only when the stored promo would otherwise have been displayed.
     */
    private void reportBlockedByDeeplink() {
        if (shouldShowPromo() && !hasShownPromo() && !hasAppliedPromo() && !isAppliedOnCurrentLaunch()) {
            JallaTorApi.getsInstance().trackPoBlockedByDeeplink(DeepLinkManager.sharedController().getDeepLink()
                    , PromoOverlayManager.getInstance().getUrl(), new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Logger.d("POBlockedByDeeplink" ,data == null?"" : data.toString());
                        }

                        @Override
                        public void onError(JSONObject data) {
                            Logger.d("POBlockedByDeeplink", data == null ? "" : data.toString());
                        }
                    });
        }
    }

    /**
     * Skipped once a promo has been applied this launch. The fetch callbacks are empty, so nothing
     * from the reply is handled here.
     */
    public void requestRegisterTime() {
        Logger.d("test register time", "request");
        if(!isAppliedOnCurrentLaunch()) {
            List<String> tags = new ArrayList<>();
            tags.add("register");
            MergeApiClient.getInstance().fetchMergedData(false, false, tags, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {

                }

                @Override
                public void onError(JSONObject data) {

                }
            });
        }
    }

    /**
     * getInstance() is this same singleton. The cart activity also refreshes its order on every
     * resume.
     */
    public void onActivityResume(final Activity activity) {
        getInstance().tryShow(activity);

        if(activity instanceof ShoppingCartActivity) {
            ((ShoppingCartActivity)activity).refreshOrder();
        }
    }


    /**
     * A read-only check that mirrors the display gating. An unexpired deep-link overlay URL under
     * override gives false. It does not consult hasShownPromo or the sweepstakes exception.
     */
    public boolean isPromoEligible() {
        boolean result = false;
        {
            boolean shouldOverride = DeepLinkManager.sharedController().shouldOverridePromoOverlay();
            if (shouldOverride) {
                boolean hasOverlayUrl = DeepLinkManager.sharedController().hasOverlayUrl();
                // The empty branch falls through to the promo code check.
                if (DeepLinkManager.sharedController().isOverlayUrlExpired() || !hasOverlayUrl) {
                } else {
                    return false;
                }
            }

            {
                // && binds tighter than ||, so this reads as (no deep-link code and no
                // notification code) or a push-PO code.
                if (!DeepLinkManager.sharedController().hasActivePromoCode() && !NotificationPromoController.sharedController().hasActivePromoCode() || DeepLinkManager.sharedController().isPromoCodeFromPushPO()) {
                    result = isReturnEligible() && !hasAppliedPromo() && !isAppliedOnCurrentLaunch();
                }
            }
        }
        return result;
    }

    /**
     * getJSONObject throws when "ab_test" is absent, and the catch then leaves the previously
     * stored A/B data in place.
     */
    private void handleAbTests(JSONObject object) {
        try {
            JSONObject ab_tests = object.getJSONObject("ab_test");
            if(ab_tests == null) {
                Logger.i("MCPO", "ab_test is null");
                return;
            }
            Logger.i("MCPO", "ab_test = " + ab_tests.toString());
            // Saved before isAbTestB runs, because that method reads the stored copy rather than
            // this object.
            PreferenceStore.instance().setString("ab_test", ab_tests.toString());
            if(isAbTestB()) {
                JSONObject mcpo = ab_tests.optJSONObject("mcpo_2001");
                if(mcpo != null) {
                    String home_pic = mcpo.optString("home_pic");
                    String snipe_pic = mcpo.optString("snipe_pic");
                    String snipe_pic_today = mcpo.optString("snipe_pic_today");

                    ImageLoader.getInstance().preload(home_pic);
                    ImageLoader.getInstance().preload(snipe_pic);
                    ImageLoader.getInstance().preload(snipe_pic_today);

                }
            }

            // Each key whose value is an object sets a Firebase property "ab_" + key and an
            // Amplitude property "ABTest." + key to its ab_result; non-object values are skipped.
            for(Iterator<String> iter = ab_tests.keys(); iter.hasNext();){
                String key = iter.next();
                JSONObject value = ab_tests.optJSONObject(key);
                if(value != null) {
                    TrackerHelper.setFireBaseUserProperty("ab_" + key, value.optString("ab_result"));
                    AmplitudeTracker.setUserProperty("ABTest." + key, value.optString("ab_result"));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the stored text on each call and returns null when nothing is stored or the text is
     * invalid.
     */
    public JSONObject getAbTestJson() {
        JSONObject result = null;

        try {
            String sAbtest = PreferenceStore.instance().getString("ab_test", null);
            if(sAbtest != null) {
                result = new JSONObject(sAbtest);
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * True only when mcpo_2001's ab_result equals "B", ignoring case; a missing entry or any other
     * value gives false.
     */
    public boolean isAbTestB() {
        JSONObject ab_test = getAbTestJson();
        JSONObject mcpo = null;
        if(ab_test != null) {
            mcpo = ab_test.optJSONObject("mcpo_2001");

            if(mcpo != null && mcpo.optString("ab_result") != null) {
                return mcpo.optString("ab_result").equalsIgnoreCase("B");
            }
        }

        return false;
    }

    /** A promo overlay answer has been received and kept. */
    public boolean isLoaded() {
        return promoInfo != null;
    }

    /** Loaded, and no overlay is on screen right now. */
    public boolean isReady() {
        return isLoaded() && !dialogShowing;
    }

    /**
     * Requires the gating in isPromoEligible plus a first-launch or new-customer promo.
     */
    public boolean isEligibleForDisplay() {
        return isPromoEligible() && (isFirstLaunch() || isNewCustomer());
    }

    /**
     * Without a popup timestamp getDaysSincePromo returns 3, so this stays false until the promo
     * has been shown.
     */
    public boolean shouldShowAbTestPromo() {
        return isAbTestB() && isEligibleForDisplay() && !dialogShowing && getDaysSincePromo() <= 2;
    }

    /**
     * Counts calendar days between the popup date and today in local time, with both truncated to
     * midnight. Example: shown yesterday at 23:50 and checked today at 00:10 gives 1.
     */
    public long getDaysSincePromo() {

        long days = 3;

        // Turns the seconds back into milliseconds; a missing stamp gives -1 * 1000, which fails
        // the positive check and keeps the default of 3.
        long promotimestamp = getPromoTimestamp() * 1000;
        if(promotimestamp > 0) {
            Calendar calendarFirst = Calendar.getInstance();
            calendarFirst.setTime(new Date(promotimestamp));

            calendarFirst.set(Calendar.HOUR_OF_DAY, calendarFirst.getMinimum(Calendar.HOUR_OF_DAY));
            calendarFirst.set(Calendar.MINUTE, calendarFirst.getMinimum(Calendar.MINUTE));
            calendarFirst.set(Calendar.SECOND, calendarFirst.getMinimum(Calendar.SECOND));
            calendarFirst.set(Calendar.MILLISECOND, calendarFirst.getMinimum(Calendar.MILLISECOND));

            Calendar calendarLast = Calendar.getInstance();
            calendarLast.setTime(new Date());

            // Field minimums are the same for both calendars, so taking them from calendarFirst
            // still sets today's time to midnight.
            calendarLast.set(Calendar.HOUR_OF_DAY, calendarFirst.getMinimum(Calendar.HOUR_OF_DAY));
            calendarLast.set(Calendar.MINUTE, calendarFirst.getMinimum(Calendar.MINUTE));
            calendarLast.set(Calendar.SECOND, calendarFirst.getMinimum(Calendar.SECOND));
            calendarLast.set(Calendar.MILLISECOND, calendarFirst.getMinimum(Calendar.MILLISECOND));

            long diff = calendarLast.getTime().getTime() - calendarFirst.getTime().getTime();
            // Rounding absorbs 23- or 25-hour days around clock changes; for example, 23 hours
            // gives 0.96, which rounds to 1 day.
            days = Math.round(diff / (double) (24 * 60 * 60 * 1000));

        }

        return days;

    }
}
