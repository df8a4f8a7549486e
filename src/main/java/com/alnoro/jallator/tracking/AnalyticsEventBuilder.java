package com.alnoro.jallator.tracking;

import android.text.TextUtils;

import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the app's analytics events on top of AmplitudeTracker: the order data of checkout events,
 * the source screen of screen events, and the app-specific events (promo overlay, design size,
 * account) that the shared tracker has no helper for.
 */
public class AnalyticsEventBuilder {
    private static AnalyticsEventBuilder instance;

    /** Each of these events is sent once per tracking session (until reset). */
    private boolean loggedIn = false;
    private boolean accountCreated = false;

    public static synchronized AnalyticsEventBuilder getInstance() {
        if (instance == null)
            instance = new AnalyticsEventBuilder();
        return instance;
    }

    /** Starts a new tracking session: earlier login and sign-up marks are dropped. */
    public void initialize() {
        reset();
    }

    public void reset() {
        loggedIn = false;
        accountCreated = false;
    }

    public void trackLogin() {
        if (loggedIn)
            return;
        loggedIn = true;
        AmplitudeTracker.sendAmplitudeEvent("Account.LoggedIn", new JSONObject());
    }

    public void onAccountCreated() {
        if (accountCreated)
            return;
        accountCreated = true;
        AmplitudeTracker.sendAmplitudeEvent("Account.Created", new JSONObject());
    }

    /**
     * The screen the user came from: the last activity the tracker saw, or "Home" before any.
     */
    public static String getSource() {
        String last = AmplitudeTracker.getLastActivityName();
        return TextUtils.isEmpty(last) ? "Home" : last;
    }

    /**
     * The order values of a checkout event. A null summary gives zero prices; a null payment
     * method is left out.
     */
    public AmplitudeTracker.OrderInfo build(OrderSummary summary, String paymentMethod) {
        AmplitudeTracker.OrderInfo info = new AmplitudeTracker.OrderInfo();
        if (summary != null) {
            info.subtotal = summary.subtotal;
            info.shippingPrice = summary.shipping;
            info.totalPrice = summary.total;
            info.promoCode = summary.promoCode;
            if (summary.shippingInfo != null)
                info.shippingSpeed = summary.shippingInfo.name;
        }
        info.currency = Price.getOrderAov();
        info.paymentMethod = paymentMethod;
        return info;
    }

    // ---- design ----

    public static void designOtherSizeClick() {
        AmplitudeTracker.sendAmplitudeEvent("Design.OtherSize.Clicked", new JSONObject());
    }

    public static void designOtherSizeSelect(String size) {
        AmplitudeTracker.sendAmplitudeEvent("Design.OtherSize.Selected", props("Size", size));
    }

    // ---- promo overlay, by kind of user ----

    public static void firstLaunchOverlayDisplayed(String description) {
        AmplitudeTracker.sendAmplitudeEvent("FirstLaunchOverlay.Displayed", props("Description", description));
    }

    public static void firstLaunchOverlayHidden(String description) {
        AmplitudeTracker.sendAmplitudeEvent("FirstLaunchOverlay.Hidden", props("Description", description));
    }

    public static void firstLaunchOverlayXButtonTapped(String description) {
        AmplitudeTracker.sendAmplitudeEvent("FirstLaunchOverlay.XButtonTapped", props("Description", description));
    }

    public static void newUserOverlayDisplayed(String description) {
        AmplitudeTracker.sendAmplitudeEvent("NewUserOverlay.Displayed", props("Description", description));
    }

    public static void newUserOverlayHidden(String description) {
        AmplitudeTracker.sendAmplitudeEvent("NewUserOverlay.Hidden", props("Description", description));
    }

    public static void newUserOverlayXButtonTapped(String description) {
        AmplitudeTracker.sendAmplitudeEvent("NewUserOverlay.XButtonTapped", props("Description", description));
    }

    public static void returningUserOverlayDisplayed(String description) {
        AmplitudeTracker.sendAmplitudeEvent("ReturningUserOverlay.Displayed", props("Description", description));
    }

    public static void returningUserOverlayHidden(String description) {
        AmplitudeTracker.sendAmplitudeEvent("ReturningUserOverlay.Hidden", props("Description", description));
    }

    public static void returningUserOverlayXButtonTapped(String description) {
        AmplitudeTracker.sendAmplitudeEvent("ReturningUserOverlay.XButtonTapped", props("Description", description));
    }

    /** One property; a null value gives an empty object. */
    static JSONObject props(String name, String value) {
        JSONObject json = new JSONObject();
        try {
            if (value != null)
                json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
