/*
 * Sends app analytics to Firebase Analytics, and for purchases also to Amplitude, Facebook and
 * AppsFlyer. Public entry points build a Bundle and pass it to sendFirebaseEvent, which cleans the
 * event name with toSafeEventName and rewrites every parameter through sanitizeBundle before
 * logging. In sanitizeBundle, keys become safe names, strings are split into 100-character chunks
 * and unsupported value types are dropped. A client flag from Price, checked in sendView,
 * setFireBaseUserProperty and both sendFirebaseEvent overloads, stops Firebase calls early. Two
 * static flags shared with the track4in1 methods make each of those events go out only once while
 * the flag stays set.
 */
package com.alnoro.jallator.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.FacebookTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerHelper {

    /**
     * Set by track4in1PromoOverlay before it sends; once true, later calls return early. Nothing
     * in this class resets it.
     */
    static boolean promoOverlayTracked = false;
    static boolean abTestTracked = false;
    
    /**
     * Goes only to UserAttributes, not Firebase, and only when it is enabled; e.g. screen "Cart"
     * becomes event "Android-Screen-Cart".
     */
    public static void sendTaplyticsView(Context context, String screenName) {
        if (UserAttributes.ENABLED()) {
            UserAttributes.trackEvent("Android-Screen-" + screenName);
        }
    }

    /**
     * Records the screen twice: as a custom Firebase event named after the screen, and through
     * setCurrentScreen. Any exception is printed and swallowed, so a tracking failure never
     * reaches the caller; a null activity sends nothing.
     */
    public static void sendView(FragmentActivity context, String screenName) {
        try {
            if (Price.isClientFirebaseDisable()) {
                Logger.e("TrackerHelper", "sendFirebaseEvent: firebase tracking is disabled");
                return;
            }

            if (context != null) {
                sendFirebaseEvent(context, screenName, null);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.setCurrentScreen(context, screenName, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default overload prefixes the label with the cart id.
     */
    public static void sendEvent(Context context, String category, String action, String label,
                                 Long value) {
        sendEvent(context, category, action, label, value, true);
    }

    public static void sendEvent(Context context, String category, String action, String label,
                                 Long value, boolean needPrefix) {
        // A null value is sent as 0 because the receiving overload takes a primitive long.
        long eventValue = value != null ? value : 0L;
        if (needPrefix) {
            // E.g. cart id "abc" and label "Add" give the label "abc Add".
            sendFirebaseEvent(context, category, action, Cart.getInstance().getCartId() + " " + label, eventValue);
        } else {
            sendFirebaseEvent(context, category, action, label, eventValue);
        }
    }

    private static void sendUserTypeDimension(UserType userType) {
        // The label carries the locale dimension index and the value carries the user type's
        // index; e.g. a Returning user in Spain sends label "1" with value 2.
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), "Dimension", "", "" + getDimensionIndex(), userType.dimensionIndex);
    }

    public static void setFireBaseUserProperty(String key, String value) {
        if (Price.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "setFireBaseUserProperty: firebase is disabled");
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
                .getInstance(PurpleRainApp.getLastInstance());
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    /**
     * Yields 7 for US and UK, 1 for ES, IE and any locale not listed, and 2 for the others
     * checked. The first matching branch wins.
     */
    private static int getDimensionIndex() {
        if (LocaleUtils.isUS()) {
            return 7;
        } else if (LocaleUtils.isUK()) {
            return 7;
        } else if (LocaleUtils.isFR()) {
            return 2;
        } else if (LocaleUtils.isDE()) {
            return 2;
        } else if (LocaleUtils.isIT()) {
            return 2;
        } else if (LocaleUtils.isES()) {
            return 1;
        } else if (LocaleUtils.isIE()) {
            return 1;
        } else if (LocaleUtils.isNL()) {
            return 2;
        } else if (LocaleUtils.isBE()) {
            return 2;
        } else if (LocaleUtils.isPL()) {
            return 2;
        } else if (LocaleUtils.isAT()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Accepts either a wrapper holding "orderInfo" or the order info object itself. It returns
     * true at the first payment whose ptype is "cc" and whose cc_last4 is "TEST", both compared
     * case-insensitively. An exception while reading the array stops the loop and the method
     * returns false.
     */
    public static boolean isTestCard(JSONObject obj) {
        if (null == obj) {
            return false;
        }

        //GET ORDERINFO
        JSONObject orderInfo = null;
        if (obj.has("orderInfo")) {
            orderInfo = obj.optJSONObject("orderInfo");
        } else {
            orderInfo = obj;
        }

        JSONArray jArray = orderInfo.optJSONArray("payments");
        if (jArray != null) {
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject item = (JSONObject) jArray.get(i);
                    String ptype = item.optString("ptype");
                    if (null != ptype && ptype.equalsIgnoreCase("cc")) {
                        String last4 = item.optString("cc_last4");
                        if (!TextUtils.isEmpty(last4) && last4.equalsIgnoreCase("TEST")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static void sendoutEcommerceTracking(Context context, OrderSummary orderSummary,
                                                String orderNo, ProductType productType, boolean sendoutSecondTimePurchase, boolean firstTimePurchase, PaymentMethod paymentMethod) {
        // Only a null product type or NORMAL_PRINT goes on to be tracked.
        if (null != productType && productType != ProductType.NORMAL_PRINT) {
            return;
        }
        // Amplitude is told before the early return below, so it also gets repeat sends and
        // stage-server purchases. paymentMethod must be non-null here.
        AmplitudeTracker.checkOutPaymentReceivedSuccess(AnalyticsEventBuilder.getInstance().build(orderSummary, paymentMethod.name()), orderNo, firstTimePurchase);

        // Repeat sends and the stage server stop here, so Firebase, Facebook and AppsFlyer never
        // see them.
        if (sendoutSecondTimePurchase || (UrlConfig.serverKind() == ServerKind.STAGE)) {
            return;
        }

        // A total of zero or below is reported to Firebase as 0.01; e.g. total 0 sends VALUE 0.01,
        // while total 12.5 sends 12.5. Facebook and AppsFlyer still get the raw total.
        double trackMoney = orderSummary.total > 0 ? orderSummary.total : 0.01;//currently we set minimum purchase money to 0.01

        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
            params.putString(FirebaseAnalytics.Param.AFFILIATION, "In-app Store");
            params.putDouble(FirebaseAnalytics.Param.VALUE, trackMoney);
            params.putDouble(FirebaseAnalytics.Param.TAX, orderSummary.tax);
            params.putDouble(FirebaseAnalytics.Param.SHIPPING, orderSummary.shipping);
            params.putString(FirebaseAnalytics.Param.CURRENCY, LocaleUtils.getCurrencyCode());
            // The same Bundle goes to both events. sendFirebaseEvent changes it in place, so the
            // second call gets the already sanitized bundle with item_category overwritten to
            // "initiate_purchase".
            sendFirebaseEvent(context, "purchase", params); // the SDK 17.0 here names this event only in later versions (Event.PURCHASE)
            if (firstTimePurchase) {
                sendFirebaseEvent(context, "initiate_purchase", params);
            }

        } catch (Exception ex) {
            // A Firebase failure is reported, and the Facebook and AppsFlyer steps below still
            // run.
            ErrorReporter.error(ex.toString());
        }

        // The value from Price.getOrderAov is passed as the first argument to both Facebook and
        // AppsFlyer.
        String orderCurrency = Price.getOrderAov();
        FacebookTracker.trackPurchase(orderCurrency, orderSummary.total, firstTimePurchase, orderNo, 0);

        // The notification appears only when the preference is true, which defaults to false. %f
        // prints six decimals (0.010000) and %S upper-cases the currency code.
        if (PreferenceStore.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
            showNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", trackMoney, LocaleUtils.getCurrencyCode()));
        }

        // AppsFlyer also gets tax and shipping, but only when the client flag allows it.
        if (Price.isClientAppsFlyerPurchaseEventEnable()) {
            AppsFlyerTracker.trackPurchase(orderCurrency, orderSummary.total, firstTimePurchase, orderNo, orderSummary.tax, orderSummary.shipping);
        }
    }

    /**
     * Builds an auto-cancelling notification that has no content intent. Its id is random in 0 to
     * 9999, so successive notifications usually stack, though an id collision replaces the earlier
     * one.
     */
    private static void showNotification(String title, String message) {
        NotificationManager mNM = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(PurpleRainApp.getLastInstance());
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setTicker(message);

        mBuilder.setWhen((new Date()).getTime());
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        androidx.core.app.NotificationCompat.BigTextStyle contentView = new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message);
        mBuilder.setStyle(contentView);
        mBuilder.setContentIntent(null);
        notification = mBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        SecureRandom random = new SecureRandom();
        mNM.notify(random.nextInt(10000), notification);
    }

    /**
     * Logs through the FirebaseAnalytics instance of PurpleRainApp.getLastInstance(). A null
     * bundle is replaced by an empty one; otherwise the caller's bundle is modified in place.
     */
    public static void sendFirebaseEvent(Context context, String eventName, Bundle params) {
        if (Price.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "sendFirebaseEvent: firebase tracking is disabled");
            return;
        }

        if (null == params) {
            params = new Bundle();
        }
        eventName = toSafeEventName(eventName);
        // item_category always holds the cleaned event name and overwrites any value the caller
        // set.
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventName);
        params = sanitizeBundle(params);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
                .getInstance(PurpleRainApp.getLastInstance());
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * value is a primitive; sendEvent passes 0 when it is given a null Long.
     */
    public static void sendFirebaseEvent(Context context, String category, String action, String label, long value) {
        if (Price.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "sendFirebaseEvent: firebase tracking is disabled");
            return;
        }

        // A null or empty label is dropped by sanitizeBundle, because empty strings are not put
        // back. A label longer than 100 characters becomes Label_0, Label_1 and so on.
        Bundle params = new Bundle();
        category = toSafeEventName(category);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString("Action", action);
        params.putString("Label", label);
        params.putLong("value", value);
        params = sanitizeBundle(params);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
                .getInstance(PurpleRainApp.getLastInstance());
        mFirebaseAnalytics.logEvent(category, params);
    }

    /**
     * The bundle is sanitized here and again inside sendFirebaseEvent. The second pass leaves the
     * keys unchanged because they are already safe.
     */
    public static void sendExceptionToFirebase(String description, boolean isFatal) {
        Bundle params = new Bundle();
        params.putBoolean("Is_Fatal", isFatal);
        params.putString("Exception_Description", description);
        params = sanitizeBundle(params);
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), "Exception", params);
    }

    /**
     * Turns each run of non-word characters into one underscore, then strips leading characters
     * that are not ASCII letters, including underscores and digits. Names over 40 characters are
     * cut to 39, while exactly 40 is kept. E.g. "3D View!" becomes "3D_View_" and then "D_View_".
     * Null, empty or all-digit and punctuation input returns "".
     */
    private static String toSafeEventName(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            eventName = eventName.replaceAll("[\\W]+", "_");
            //FireBase disallows event name start with non a-z
            eventName = eventName.replaceFirst("^[^a-zA-Z]+", "");

            if (!TextUtils.isEmpty(eventName) && eventName.length() > 40) {
                eventName = eventName.substring(0, 39);
            }
        } else {
            return "";
        }
        return eventName;
    }

    /**
     * A value of up to 100 characters stays under the key. A longer one is cut into 100-character
     * chunks keyed key_0 to key_n, where n = length / 100. E.g. 250 characters give key_0 (0 to
     * 100), key_1 (100 to 200) and key_2 (200 to 250). An exact multiple such as 200 also yields
     * an empty key_2. Empty or null input gives a single empty entry.
     */
    private static Map<String, ? extends CharSequence> splitLongText(String key, CharSequence charSequence) {
        final int maxLength = 100;

        Map<String, CharSequence> data = new HashMap<>();
        if (!TextUtils.isEmpty(charSequence)) {
            if (charSequence.length() > maxLength) {
                int count = charSequence.length() / maxLength;
                for(int i = 0; i <= count; i++) {
                    String newKey = String.format(Locale.getDefault(), "%s_%d", key, i);
                    data.put(newKey, charSequence.subSequence(
                            i * maxLength,
                            Math.min((i + 1) * maxLength, charSequence.length())));
                }
            } else {
                data.put(key, charSequence);
            }
        } else {
            data.put(key, "");
        }

        return data;
    }


    /**
     * Rewrites every entry under toSafeEventName(key). Null values and types not listed, such as
     * arrays or nested Bundles, are removed.
     */
    private static Bundle sanitizeBundle(final Bundle bundle) {
        if (bundle != null) {
            Set<String> set = bundle.keySet();

            if (null != set && !set.isEmpty()) {
                // The loop removes and re-adds keys, so it iterates over a copy of the key set
                // rather than the live one.
                final Set<String> cloneSet = new HashSet<>(set);

                for(final String key: cloneSet) {
                    Object value = bundle.get(key);

                    if (null == value) {
                        bundle.remove(key);
                    } else if (value instanceof String) {
                        bundle.remove(key);
                        Map<String, ? extends CharSequence> splittedData = splitLongText(toSafeEventName(key), (CharSequence)value);
                        if (null != splittedData && !splittedData.isEmpty()) {
                            for(Map.Entry<String,  ? extends CharSequence>entry: splittedData.entrySet()) {
                                // Empty chunks are skipped here, so empty strings and the trailing
                                // empty chunk vanish. The CharSequence branch below keeps them.
                                if (!TextUtils.isEmpty(entry.getValue())) {
                                    bundle.putString(entry.getKey(), entry.getValue().toString());
                                }
                            }
                        }
                    } else if (value instanceof CharSequence) {
                        bundle.remove(key);
                        Map<String, ? extends CharSequence> splittedData = splitLongText(toSafeEventName(key), (CharSequence)value);
                        if (null != splittedData && !splittedData.isEmpty()) {
                            for(Map.Entry<String,  ? extends CharSequence>entry: splittedData.entrySet()) {
                                bundle.putCharSequence(entry.getKey(), entry.getValue());
                            }
                        }
                    } else if (value instanceof Integer) {
                        bundle.remove(key);
                        bundle.putInt(toSafeEventName(key), (Integer) value);
                    } else if (value instanceof Byte) {
                        bundle.remove(key);
                        bundle.putByte(toSafeEventName(key), (Byte) value);
                    } else if (value instanceof Character) {
                        bundle.remove(key);
                        bundle.putChar(toSafeEventName(key), (Character) value);
                    } else if (value instanceof Float) {
                        bundle.remove(key);
                        bundle.putFloat(toSafeEventName(key), (Float) value);
                    } else if (value instanceof Double) {
                        bundle.remove(key);
                        bundle.putDouble(toSafeEventName(key), (Double) value);
                    } else if (value instanceof Long) {
                        bundle.remove(key);
                        bundle.putLong(toSafeEventName(key), (Long) value);
                    } else if (value instanceof Short) {
                        bundle.remove(key);
                        bundle.putShort(toSafeEventName(key), (Short) value);
                    } else if (value instanceof Boolean) {
                        bundle.remove(key);
                        bundle.putBoolean(toSafeEventName(key), (Boolean) value);
                    } else {
                        bundle.remove(key);
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * The user type is FirstLaunch on first launch. Otherwise it is Returning when logged in with
     * a non-empty last order number, and New in every other case. Each case sends the Dimension
     * event and sets "custom_user_type" to the enum's label.
     */
    public static void doGADimensionByAppLaunch(boolean isFirstLaunch) {

        if (isFirstLaunch) {
            //first launch
            sendUserTypeDimension(UserType.FirstLaunch);
            setFireBaseUserProperty("custom_user_type",UserType.FirstLaunch.toString());
        } else {
            if (AccountManager.hasLogin() && AccountManager.getLastOrderNo() != null && !AccountManager.getLastOrderNo().isEmpty()) {
                //has order before
                sendUserTypeDimension(UserType.Returning);
                setFireBaseUserProperty("custom_user_type",UserType.Returning.toString());
            } else {
                //no order
                sendUserTypeDimension(UserType.New);
                setFireBaseUserProperty("custom_user_type",UserType.New.toString());
            }
        }
    }

    /**
     * Only the user type is used; the category, action, label and value arguments are ignored.
     */
    public static void doGADimensionByEvent(UserType curUserType, String category, String action, String label, Long Value) {
        //just send the current user type
        sendUserTypeDimension(curUserType);
    }

    /**
     * Order: the event builder is initialized first, then country and language are set as user
     * properties, then the user type is derived from the app's isFirstLaunch flag.
     */
    public static void setFireBaseCountryProperty(String country, String languageCode) {
        AnalyticsEventBuilder.getInstance().initialize();
        setFireBaseUserProperty("custom_country", country);
        setFireBaseUserProperty("custom_language", languageCode);
        doGADimensionByAppLaunch(PurpleRainApp.getLastInstance().isFirstLaunch);
    }


    /**
     * The constructor value is both the number sent as the Dimension event value and the index
     * into string_values, so the label order must match; e.g. Returning(2) prints "Returning".
     */
    public enum UserType {
        FirstLaunch(0),
        New(1),
        Returning(2);
        private int dimensionIndex = 0;

        private String[] string_values = {"1st Launch", "New", "Returning"};

        UserType(int value) {
            this.dimensionIndex = value;
        }

        @Override
        public String toString() {
            return string_values[this.dimensionIndex];
        }

    }

    /**
     * Returns the simple class name of the last known activity, or "" when there is none.
     */
    public static String getCurrentScreen() {
        BaseActivity lastActivity = FBYActivity.getLastPossibleActivity();
        if (null != lastActivity) {
            return lastActivity.getClass().getSimpleName();
        }
        return "";
    }

    /**
     * The flag is set before sending. If the Firebase flag blocks this send, the event is still
     * not retried. Times are divided by 1000, e.g. 2500 becomes 2.5.
     */
    public static void track4in1PromoOverlay(long requestFromLaunch, long displayFromLaunch) {
        if (promoOverlayTracked) {
            return;
        }

        promoOverlayTracked = true;

        String actionScreen = getCurrentScreen();

        Bundle params = new Bundle();
        params.putString("action_screen", actionScreen);
        params.putDouble("po_request_from_app_launch", ((double)requestFromLaunch) / 1000);
        params.putDouble("po_display_from_app_launch", ((double)displayFromLaunch) / 1000);

        TrackerHelper.sendFirebaseEvent(PurpleRainApp.getLastInstance(), "api_promo_overlay", params);
    }


    /**
     * Sent only on the first call while abTestTracked is false, with the same divide-by-1000
     * scaling.
     */
    public static void track4in1ABTest(long requestFromLaunch, long getFromLaunch, boolean isTestCase) {
        if (abTestTracked) {
            return;
        }

        abTestTracked = true;

        String actionScreen = getCurrentScreen();

        Bundle params = new Bundle();
        params.putString("action_screen", actionScreen);
        params.putDouble("ab_request_from_app_launch", ((double)requestFromLaunch) / 1000);
        params.putDouble("ab_get_from_app_launch", ((double)getFromLaunch) /1000);
        // Computed as get minus request; e.g. 1200 and 3700 give 2.5.
        params.putDouble("ab_fetch_duration", ((double)(getFromLaunch - requestFromLaunch)) /1000);
        // The boolean result is sent as 1 for the test case and 0 otherwise.
        params.putInt("ab_result", isTestCase ? 1 : 0);
        TrackerHelper.sendFirebaseEvent(PurpleRainApp.getLastInstance(), "api_ab_test", params);
    }
}
