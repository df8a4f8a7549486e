/*
 * Sends analytics events to the Amplitude SDK through static methods. Most of them build a
 * JSONObject of properties and pass it to sendAmplitudeEvent, which drops everything while
 * trackOpen is false. init sets up the shared Amplitude instance with a 30-minute session timeout.
 * It also registers lifecycle callbacks that count started activities, send App.Foregrounded and
 * App.Backgrounded, and record the current and previous activity names. Static flags shared by the
 * whole class make App.Launched, App.LaunchedBy and App.Backgrounded fire at most once per
 * process. init has to run before appLaunched, and user properties and the device ID are ignored
 * until init has run. Order events share putOrderInfo, and payment success also logs revenue.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Registration;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event tracking through the Amplitude SDK.
 */
public class AmplitudeTracker {
    /**
     * Per-source photo counts filled in by the caller; photoSelectionPhotosConfirmed reads them
     * and writes their sum into totalPhotos.
     */
    public static class PhotoCounts {
        public int localPhotos;
        public int googlePhotos;
        public int facebookPhotos;
        public int instagramPhotos;
        public int dropboxPhotos;
        public int jallaTorPhotos;
        public int googleDrivePhotos;
        public int verizonPhotos;
        public int oneDrivePhotos;
        /**
         * Private, so only code inside AmplitudeTracker can read or set it;
         * photoSelectionPhotosConfirmed overwrites it with the sum of the nine public counts.
         */
        private int totalPhotos;

    }
    /**
     * Flattened into event properties by putOrderInfo. The string fields are skipped when null or
     * empty, while the three prices are always written.
     */
    public static class OrderInfo {
        public float subtotal;
        public float shippingPrice;
        public float totalPrice;
        public String currency;
        public String shippingSpeed;
        public String promoCode;
        public String paymentMethod;

        /**
         * Each entry becomes its own top-level property under its key as given. It is written
         * after the fixed CurrentOrder keys, so an entry with the same key replaces that value.
         */
        public HashMap<String, Boolean> booleanProperties;

        /**
         * Written after booleanProperties, so when both maps hold the same key the integer value
         * is the one kept.
         */
        public HashMap<String, Integer> integerProperties;
    }

    /**
     * Set only by the lifecycle callbacks. Both stay null until an activity starts, and
     * lastActivityName is still null after the first start because no activity has been paused
     * yet.
     */
    private static String lastActivityName, thisActivityName;
    /**
     * Set true only at the end of init's SDK setup; setUserProperty and setDeviceId return early
     * while it is false.
     */
    private static boolean initialized = false;
    /**
     * Master switch for the Amplitude calls, true by default. If it is false when init runs, init
     * returns before anything is set up, and every later event is dropped in sendAmplitudeEvent
     * and sendRevenue.
     */
    private static boolean trackOpen = true;

    /**
     * Cleared by appLaunched and never set back. init returns at once when it is false, so init
     * has to be called before appLaunched.
     */
    private static boolean firstLaunchPending = true;
    /**
     * Set before the event is built. A call made while trackOpen is false still uses up the single
     * App.LaunchedBy send, because the drop happens later inside sendAmplitudeEvent.
     */
    private static boolean launchOptionsLogged = false;
    /**
     * Set on the first background and never cleared in this class, so App.Backgrounded goes out at
     * most once per process even when later backgrounds occur.
     */
    private static boolean sessionBackgrounded = false;

    /**
     * Last value stored by updateLaunchOptionsProperty. sendAppBackgrounded copies it as the
     * starting set of App.Backgrounded properties; while it is null those properties start empty.
     */
    private static JSONObject launchOptions = null;

    /**
     * Package-private hook called by the lifecycle callbacks when the started-activity count goes
     * from 0 to 1.
     */
    static void notifyForegrounded() {
        sendAppForegrounded();
    }

    /**
     * Calling this with false before init stops init from initializing the SDK or registering
     * callbacks at all.
     */
    public static void setAmplitudeTrackOpen(boolean open) {
        trackOpen = open;
    }

    public static void setUserProperty(String key, String value) {
        // Checked first, so a disabled tracker ignores the property even after init has succeeded.
        if (!trackOpen)
            return;
        // A null key or value is dropped silently, with no identify sent.
        if (key == null || value == null) {
            return;
        }
        // Before init nothing reaches the SDK, so properties set this early are lost rather than
        // queued.
        if (!initialized)
            return;
        JSONObject prop = new JSONObject();
        try {
            prop.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // To filter out the JSONObject values before they can be stored.
        AmplitudeClient amplitude = Amplitude.getInstance();
        // The SDK's own truncate step is applied to the single-entry object before it is turned
        // into an Identify.
        prop = amplitude.truncate(prop);
        // If truncation leaves no entries, no identify call is made.
        if (prop.length() == 0)
            return;

        // Build an Identify from the filtered properties.
        Identify identify = new Identify();
        // Copies every remaining entry into the Identify. The String cast holds because only a
        // String value was put above.
        for (Iterator<String> i = prop.keys(); i.hasNext(); ) {
            String k = i.next();
            Object v = null;
            try {
                // A JSONException while reading a key is swallowed, and that key is simply left
                // out of the Identify.
                v = prop.get(k);
                identify.set(k, (String)v);
            } catch (JSONException e) {
            }
        }
        // Sends the identify through the same shared instance that init configured.
        Amplitude.getInstance().identify(identify, true);
    }


    /**
     * Help users setup Amplitude's SDK without having to explicitly manage activity's counts.
     * @param amplitude_api_key
     * @param context
     * @param application
     * @param amplitude_user_id (optional, usually null)
     */
    public static void init(String amplitude_api_key, Context context, Application application, String amplitude_user_id) {
        // Returning here also leaves initialized false, so later setUserProperty and setDeviceId
        // calls do nothing too.
        if (!trackOpen)
            return;
        // Once appLaunched has cleared firstLaunchPending, init does nothing; the SDK is never
        // initialized if the order is reversed.
        if (!firstLaunchPending)
            return;
        // A null or empty user ID selects the two-argument initialize; otherwise the ID is passed
        // as a third argument.
        if (TextUtils.isEmpty(amplitude_user_id)) {
            Amplitude.getInstance().initialize(context, amplitude_api_key)
                .enableForegroundTracking(application);
        } else {
            Amplitude.getInstance().initialize(context, amplitude_api_key, amplitude_user_id)
                .enableForegroundTracking(application);
        }
        // Set only after initialize returns, which opens setUserProperty and setDeviceId.
        initialized = true;

        // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
        Amplitude.getInstance().setSessionTimeoutMillis(30 * 60 * 1000L);

        // Each init call that gets past both guards registers another set of callbacks. Each set
        // keeps its own counter and sends its own foreground and background events.
        application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    /**
     * Set a custom user ID for the current user.
     *
     * @param userId
     */
    public static void setUserId(String userId) {
        // Has no trackOpen or initialized check and passes the ID straight to the SDK.
        Amplitude.getInstance().setUserId(userId);
    }

    /**
     * The deviceId is an identifier that is tied to the particular device being used.
     *
     * @param deviceId
     */
    public static void setDeviceId(String deviceId) {
        // Ignored before init, unlike setUserId.
        if (!initialized)
            return;
        Amplitude.getInstance().setDeviceId(deviceId);
    }

    /**
     * Clears the user ID on sign out.
     */
    public static void resetUser() {
        // Clears the user ID by passing null to the same SDK call setUserId uses, again without an
        // initialized check.
        Amplitude.getInstance().setUserId(null);
    }

    /**
     * Tracks foreground/background transitions and the current and previous activity names.
     *
     * @return
     */
    private static Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        // Each returned instance keeps its own startedCount and pausedActivityName, so counting
        // starts at zero from the moment of registration.
        return new Application.ActivityLifecycleCallbacks() {
            // Worked sequence: A starts (1, foreground sent), B starts (2), A stops (1), B stops
            // (0, background sent). A handoff between activities never reaches zero.
            private int startedCount = 0; // Counting the number of running Activities
            private String pausedActivityName;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A counter rather than a flag, since the next activity may start
                // before the previous one is paused.
                startedCount++;
                // Only the 0 to 1 step counts as coming to the foreground; later starts just raise
                // the count.
                if (startedCount == 1) {
                    notifyForegrounded();
                }

                // Uses the simple class name, so two activity classes with the same simple name in
                // different packages are recorded as the same name.
                String activityName = activity.getClass().getSimpleName();
                // Names change only when the starting activity differs from the one last paused.
                // For example, after A pauses and B starts, last = A and this = B; if A pauses and
                // A starts again, both names stay as they were.
                if (!activityName.equals(pausedActivityName)) {
                    lastActivityName = pausedActivityName;
                    thisActivityName = activityName;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Remembered so that the next onActivityStarted can tell a new screen apart from a
                // return to the same one.
                pausedActivityName = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Paired with the increment in onActivityStarted; reaching zero means no started
                // activity remains.
                startedCount--;
                if (startedCount == 0) {
                    sendAppBackgrounded();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }


    /**
     * Null until the second distinct activity starts after registration.
     */
    public static String getLastActivityName() {
        return lastActivityName;
    }

    /**
     * Null until the first activity starts after registration.
     */
    public static String getThisActivityName() {
        return thisActivityName;
    }




    /*
     * To log event in Amplitude
     * Log Event
     * Specify an event name and receive analytics reports about the event in the app.
     * Event names must not be null
     */
    protected static void sendAmplitudeEvent(String eventName) {
        // Checks only trackOpen, not initialized; the call is passed to whatever state the shared
        // SDK instance is in.
        if (!trackOpen)
            return;
        Amplitude.getInstance().logEvent(eventName);
    }

    /*
    * To log event in Amplitude
    * Log Event
    * Specify an event name and event properties described by a JSONObject and receive analytics reports about the event in the app.
    * Event names must not be null
     */
    public static void sendAmplitudeEvent(String eventName, JSONObject eventProperties) {
        // Same gate as the one-argument form; the property object is handed to the SDK as built by
        // the caller.
        if (!trackOpen)
            return;
        Amplitude.getInstance().logEvent(eventName, eventProperties);

    }

    /*
     * To log revenue in Amplitude
     */
    private static void sendRevenue(float price, JSONObject eventProperties) {
        // Revenue is dropped while tracking is off, like every other event.
        if (!trackOpen)
            return;

        // Create a new Revenue instance with the price, a quantity of 1 and the order properties.
        Revenue revenue = new Revenue().setPrice(price).setQuantity(1).setEventProperties(eventProperties);
        // With the quantity fixed at 1, the revenue recorded equals the price passed in, which
        // callers here set to the order's totalPrice.
        Amplitude.getInstance().logRevenueV2(revenue);
    }

    /**
     * sending unique properties to Amplitude
     * @param cntryCode
     * @param userType
     * @param languageCode
     */
    public static void sendUserProperty(String cntryCode, String userType, String languageCode) {
        // Each property still goes through setUserProperty's own checks. A null value skips only
        // that one property, and each property that passes is sent as its own identify.
        if (!trackOpen)
            return;
        setUserProperty("CountryCode", cntryCode);
        setUserProperty("UserType", userType);
        setUserProperty("LanguageCode", languageCode);

    }

    // app launch
    public static void appLaunched(boolean isFirstLaunch, String cartID) {
        // Returning here leaves firstLaunchPending set, so a later appLaunched call after tracking
        // is turned back on can still send App.Launched.
        if (!trackOpen) {
            return;
        }

        if (!firstLaunchPending) {
            return;
        }
        // Cleared before the event is sent, which also makes any later init call return at once.
        firstLaunchPending = false;

        JSONObject props = new JSONObject();
        try {
            props.put("FirstLaunchOnDevice", isFirstLaunch);
            // Android's JSONObject.put removes the key when the value is null, so a null cartID
            // leaves CurrentOrder.CartID out of the event.
            props.put("CurrentOrder.CartID", cartID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("App.Launched", props);
    }

    private static void sendAppForegrounded() {
        sendAmplitudeEvent("App.Foregrounded");
    }

    private static void sendAppBackgrounded() {
        long sessionTime = 0;
        // Without an application object, the session time stays 0 and the session counts as micro.
        if (AppConfig.getApplication() != null)
            sessionTime = AppConfig.getApplication().getElapsedTime();
        // A session shorter than 5000 (milliseconds since start) is marked micro; 0
        // always is.
        boolean isMicroSession = sessionTime < 5000;

        // The Amplitude event is one-shot, and the flag is set even when trackOpen is false and
        // the event is then dropped.
        if (!sessionBackgrounded) {
            sessionBackgrounded = true;
            JSONObject props = new JSONObject();
            try {
                if (null != launchOptions)
                {
                    // A copy made through a JSON string round trip, so the keys added below never
                    // change the stored launchOptions.
                    props = new JSONObject(launchOptions.toString());
                }
                props.put("isMicroSession", isMicroSession);
                // Example: an elapsed time of 3200 gives isMicroSession true, while 12000 gives
                // false; both values are sent.
                props.put("sessionTime", sessionTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendAmplitudeEvent("App.Backgrounded", props);
        }

        // Runs on every background, not only the first, and only for the JallaTor app. It goes
        // through AnalyticsManager and is not gated by trackOpen.
        if (AppName.JallaTor == AppConfig.getAppName())
        {
            HashMap<String, Object> params = new HashMap<>();
            // Sent as 1 or 0 rather than a boolean, unlike the Amplitude property of the same
            // name.
            params.put("isMicroSession", isMicroSession ? 1 : 0);
            params.put("sessionTime", sessionTime);

            AnalyticsManager.getInstance().trackEvent("app_background", params, new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The result is cast to JSONObject before it is passed on.
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject obj) {

                }

                @Override
                public void onFailure(String msg) {
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

    public static void updateLaunchOptionsProperty(String optionName, JSONObject options) {
        // Copies options so that changes the caller makes afterwards do not reach the stored
        // value; null options give an object holding only OptionName.
        JSONObject properties = null;
        try {
            if (null != options) {
                properties = new JSONObject(options.toString());
            } else {
                properties = new JSONObject();
            }
            // Overwrites any OptionName already present in options.
            properties.put("OptionName", optionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replaces the previous value and sends nothing itself; the value is only used when
        // App.Backgrounded is built.
        launchOptions = properties;
    }

    public static void logAppLaunchOptions(String optionName, JSONObject options) {
        // One-shot; later calls return before anything is built, whatever their arguments.
        if(launchOptionsLogged)
            return;

        launchOptionsLogged = true;

        // Builds the same copied object as updateLaunchOptionsProperty but sends it at once
        // instead of storing it.
        JSONObject properties = null;
        try {
            if (null != options) {
                properties = new JSONObject(options.toString());
            } else {
                properties = new JSONObject();
            }
            properties.put("OptionName", optionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("App.LaunchedBy", properties);
    }

    // drawer tap
    public static void PADrawerrTapped()
    {
        // Event name only, with no properties.
        sendAmplitudeEvent("PA.Drawer.Click");
    }

    /**
     * Account.Registered, with how the account was made.
     */
    public static void trackRegistration(Registration.Method method) {
        // The enum constant's name becomes the Method value. A null method throws
        // NullPointerException, which the JSONException handler does not catch, so no event is
        // sent.
        JSONObject prop = new JSONObject();
        try {
            prop.put("Method", method.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Account.Registered", prop);
    }

    // home screen displayed
    public static void homeScreenDisplayed() {
        sendAmplitudeEvent("Home.Screen.Displayed");
    }

    // McCanvas home screen displayed

    public static void mcCanvasHomeDisplayed() {
        sendAmplitudeEvent("McCanvas.Home.Displayed");
    }

    public static void mcCanvasHomeClick(String from) {
        // A null from leaves the From key out, because put with null removes it.
        JSONObject prop = new JSONObject();
        try {
            prop.put("From", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Property and event follow the same pattern as the other screens that take a Source.
        sendAmplitudeEvent("McCanvas.Home.Click", prop);
    }

    public static void mcCanvasDrawerClick() {
        sendAmplitudeEvent("McCanvas.Drawer.Click");
    }

    public static void mcCanvasDesignerView() {
        sendAmplitudeEvent("McCanvas.Designer.View");
    }

    public static void mcCanvasSizeView() {
        sendAmplitudeEvent("McCanvas.Size.View");
    }

    public static void mcCanvasConfirmView() {
        sendAmplitudeEvent("McCanvas.Confirm.View");
    }

    public static void mcCanvasOrderPlaced() {
        sendAmplitudeEvent("McCanvas.Order.Placed");
    }

    public static void pbPCADisplayed() {
        sendAmplitudeEvent("PBPCA.Displayed");
    }

    public static void pbPCACTATapped() {
        sendAmplitudeEvent("PBPCA.CTA.Tapped");
    }

    public static void pbPCANoThanksTapped() {
        sendAmplitudeEvent("PBPCA.NoThanks.Tapped");
    }

    // home button
    public static void homeScreenButtonTapped(String buttonName) {
        // A null buttonName leaves ButtonName out; the event is still sent.
        JSONObject prop = new JSONObject();
        try {
            prop.put("ButtonName", buttonName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Home.Screen.Button.Tapped", prop);
    }

    // home hidden
    public static void homeScreenHidden() {
        sendAmplitudeEvent("Home.Screen.Hidden");
    }

    public static void homeBeginDlg(){
        sendAmplitudeEvent("Home.Screen.Button.Begin.Dlg");
    }
    // photo selection displayed
    public static void photoSelectionScreenDisplayed(String source) {
        // A null source leaves the Source key out; the event itself is still sent.
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PhotoSelection.Screen.Displayed", prop);
    }

    /**
     * Same shape as photoSelectionScreenDisplayed, under a separate event name.
     */
    public static void mcPhotoSelectionScreenDisplayed(String source) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("McProduct.PhotoSelection.Screen.Displayed", prop);
    }

    // photo selection home button tapped
    public static void photoSelectionScreenHomeButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.HomeButton.Tapped");
    }

    // photo selection next button
    public static void photoSelectionScreenNextButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.NextButton.Tapped");
    }

    // photo selection photos confirmed
    public static void photoSelectionPhotosConfirmed(PhotoCounts photoCounts) {
        // photoCounts must be non-null; dereferencing null throws NullPointerException, which the
        // JSONException handler does not catch.
        JSONObject prop = new JSONObject();
        try {
            // Writes the sum back into the caller's object as a side effect. For example,
            // localPhotos 3 plus 2 from one other source gives Total 5.
            photoCounts.totalPhotos = photoCounts.localPhotos + photoCounts.googlePhotos + photoCounts.facebookPhotos + photoCounts.instagramPhotos + photoCounts.dropboxPhotos + photoCounts.jallaTorPhotos + photoCounts.googleDrivePhotos + photoCounts.verizonPhotos + photoCounts.oneDrivePhotos;
            prop.put("NumOfPhotosSelected.Total", photoCounts.totalPhotos);
            // Only nonzero counts get their own key, so in the example the event carries Total 5,
            // LocalPhotos 3, the other source's key with 2, and nothing for the remaining sources.
            if(photoCounts.localPhotos != 0){
                prop.put("NumOfPhotosSelected.LocalPhotos", photoCounts.localPhotos);
            }
            if(photoCounts.googlePhotos != 0){
                prop.put("NumOfPhotosSelected.GooglePhotos", photoCounts.googlePhotos);
            }
            if(photoCounts.facebookPhotos != 0){
                prop.put("NumOfPhotosSelected.Facebook", photoCounts.facebookPhotos);
            }
            if(photoCounts.instagramPhotos != 0){
                prop.put("NumOfPhotosSelected.Instagram", photoCounts.instagramPhotos);
            }
            if(photoCounts.dropboxPhotos != 0){
                prop.put("NumOfPhotosSelected.Dropbox", photoCounts.dropboxPhotos);
            }
            if(photoCounts.jallaTorPhotos != 0){
                prop.put("NumOfPhotosSelected.JallaTor", photoCounts.jallaTorPhotos);
            }
            if(photoCounts.googleDrivePhotos != 0){
                prop.put("NumOfPhotosSelected.GoogleDrive", photoCounts.googleDrivePhotos);
            }
            if(photoCounts.verizonPhotos != 0){
                prop.put("NumOfPhotosSelected.Verizon", photoCounts.verizonPhotos);
            }
            if(photoCounts.oneDrivePhotos != 0){
                prop.put("NumOfPhotosSelected.OneDrive", photoCounts.oneDrivePhotos);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is sent even if a put failed midway, carrying whatever was added before the
        // failure.
        sendAmplitudeEvent("PhotoSelection.PhotosConfirmed", prop);
    }

    // photo selection screen hidden
    public static void photoSelectionScreenHidden() {
        sendAmplitudeEvent("PhotoSelection.Screen.Hidden");
    }

    // print customization screen displayed
    public static void printCustomizationScreenDisplayed(String source) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PrintCustomization.Screen.Displayed", prop);
    }

    // print customization screen back button tapped
    public static void printCustomizationScreenBackButtonTapped() {
        sendAmplitudeEvent("PrintCustomization.Screen.BackButton.Tapped");
    }

    // print customization screen continue button tapped
    public static void printCustomizationScreenContinueButtonTapped() {
        sendAmplitudeEvent("PrintCustomization.Screen.ContinueButton.Tapped");
    }

    // print customization customization confirmed
    public static void printCustomizationCustomizationConfirmed(HashMap<String, Integer> customization, String cartId) {
        JSONObject prop = new JSONObject();
        try {
            // Keys are copied exactly as given. A null map throws NullPointerException, which the
            // JSONException handler does not catch.
            for (Map.Entry<String, Integer> entry : customization.entrySet()) {
                prop.put(entry.getKey(), entry.getValue());
            }
            // Written after the map, so a map entry named CurrentOrder.CartID is replaced, or
            // removed when cartId is null.
            prop.put("CurrentOrder.CartID", cartId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PrintCustomization.CustomizationConfirmed", prop);
    }

    // print customization screen hidden
    public static void printCustomizationScreenHidden() {
        sendAmplitudeEvent("PrintCustomization.Screen.Hidden");
    }

    // account sign up displayed
    public static void accountSignUpScreenDisplayed(String source) {
        // Null source omits the Source key, as with the other screen-displayed events.
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AccountSignUp.Screen.Displayed", prop);
    }

    // account sign up cancel button tapped
    public static void accountSignUpScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.CancelButton.Tapped");
    }

    // account sign up sign up button tapped
    public static void accountSignUpScreenSignUpButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.SignUpButton.Tapped");
    }

    // account sign up log in button tapped
    public static void accountSignUpScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.LogInButton.Tapped");
    }

    // account sign up screen hidden
    public static void accountSignUpScreenHidden() {
        sendAmplitudeEvent("AccountSignUp.Screen.Hidden");
    }

    // account sign up sign up requested
    public static void accountSignUpSignUpRequested() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Requested");
    }

    // account sign up sign up received success
    public static void accountSignUpSignUpReceivedSuccessful() {
        // The LoginType user property is set before the event; before init it is silently skipped
        // while the event is still passed on.
        setUserProperty("LoginType", "Manual");
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Successful");
    }
    // account sign up sign up received failure
    public static void accountSignUpSignUpReceivedFailure() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Failure");
    }

    // account log in screen displayed
    public static void accountLogInScreenDisplayed(String source) {
        // Same Source pattern as the sign-up screen.
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AccountLogIn.Screen.Displayed", prop);
    }

    // account log in cancel button tapped
    public static void accountLogInScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CancelButton.Tapped");
    }

    // account log in create an account tapped
    public static void accountLogInScreenCreateAnAccountButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CreateAnAccountButton.Tapped");
    }

    // account log in login button tapped
    public static void accountLogInScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.LogInButton.Tapped");
    }

    // account log in screen hidden
    public static void accountLogInScreenHidden() {
        sendAmplitudeEvent("AccountLogIn.Screen.Hidden");
    }

    // account log in log in requested
    public static void accountLogInLogInRequested() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Requested");
    }


    // account log in log in received success
    public static void accountLogInLogInReceivedSuccess(String loginType) {
        // A null loginType is skipped by setUserProperty, but the success event is still sent.
        setUserProperty("LoginType", loginType);
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Success");
    }

    // account log in log in received failure
    public static void accountLogInLogInReceivedFailure() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Failure");
    }

    // address screen displayed
    public static void addressScreenDisplayed(String source) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AddressSelection.Screen.Displayed", prop);
    }

    // address selection screen back button tapped
    public static void addressSelectionScreenBackButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.BackButton.Tapped");
    }

    // address screen ship to this address button tapped
    public static void addressScreenShipToThisAddressButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.ShipToThisAddressButton.Tapped");
    }

    // address screen next button tapped
    public static void addressScreenNextButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.NextButton.Tapped");
    }

    // address screen hidden
    public static void addressScreenHidden() {
        sendAmplitudeEvent("AddressSelection.Screen.Hidden");
    }

    // address screen submission requested
    public static void addressScreenSubmissionRequested() {
        JSONObject prop = new JSONObject();
        try {
            // The origin is always the fixed value UserEntered; this method takes no parameter for
            // it.
            prop.put("AddressOrigin", "UserEntered");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AddressSelection.Submission.Requested", prop);
    }

    // address screen submission received success
    public static void addressScreenSubmissionReceivedSuccess() {
        sendAmplitudeEvent("AddressSelection.Submission.Received.Success");
    }

    // address screen submission received failure
    public static void addressScreenSubmissionReceivedFailure() {
        sendAmplitudeEvent("AddressSelection.Submission.Received.Failure");
    }

    // shopping cart screen displayed
    public static void shoppingCartScreenDisplayed(String source) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.Screen.Displayed", prop);
    }

    // shopping cart screen next button tapped
    public static void shoppingCartScreenNextButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.NextButton.Tapped");
    }

    // shopping cart screen hidden
    public static void shoppingCartScreenHidden() {
        sendAmplitudeEvent("ShoppingCart.Screen.Hidden");
    }

    // shopping cart screen cart confirmed
    public static void shoppingCartScreenCartConfirmed(OrderInfo orderInfo) {
        JSONObject prop = new JSONObject();
        try {
            // If putOrderInfo throws partway through, the event still goes out with the keys
            // written before the failure.
            putOrderInfo(orderInfo, prop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.CartConfirmed", prop);
    }

    // check out screen displayed
    public static void checkOutScreenDisplayed(String source) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.Displayed", prop);
    }

    // check out confirm order button tapped
    public static void checkOutScreenConfirmOrderButtonTapped(String buttonName) {
        // A null buttonName omits ButtonName, as put with null removes the key.
        JSONObject prop = new JSONObject();
        try {
            prop.put("ButtonName", buttonName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.ConfirmOrderButton.Tapped", prop);
    }

    // check out alternate payment tapped
    public static void checkOutScreenAlternatePaymentButtonTapped(String alternatePaymentType) {
        JSONObject prop = new JSONObject();
        try {
            // A null type omits AlternatePaymentType; the event itself is still sent.
            prop.put("AlternatePaymentType", alternatePaymentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.AlternatePaymentButton.Tapped", prop);
    }

    // check out payment requested
    public static void checkOutPaymentRequested(OrderInfo orderInfo) {
        JSONObject prop = new JSONObject();
        try {
            putOrderInfo(orderInfo, prop);
            // Put after putOrderInfo, so it replaces any CurrentOrder.Status key supplied through
            // the order's maps.
            prop.put("CurrentOrder.Status", "Requested");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Requested", prop);
    }

    // check out payment received success
    public static void checkOutPaymentReceivedSuccess(OrderInfo orderInfo, String orderId, boolean isFirstOrder, int preMadeBookNum, boolean hasPreMadedBook) {
        JSONObject prop = new JSONObject();
        // Catches Exception rather than only JSONException, so a null orderInfo also lands in the
        // handler below.
        try {
            putOrderInfo(orderInfo, prop);
            prop.put("CurrentOrder.ID", orderId);
            prop.put("CurrentOrder.FirstOrder", isFirstOrder);
            // premadebook_num is added only when the flag is true; the count alone has no effect.
            if (hasPreMadedBook) {
                prop.put("premadebook_num", preMadeBookNum);
            }
            // Revenue is logged with totalPrice before Status is added to the same object.
            sendRevenue(orderInfo.totalPrice, prop);
            // If anything above throws, this line is skipped and the success event goes out
            // without a Status.
            prop.put("CurrentOrder.Status", "Success");
        } catch (Exception e) {
            HashMap<String, Object> paramsO = new HashMap<>();
            paramsO.put("event", "AmpRevenueExceptionLog");
            // A null exception message is replaced by an empty string before it is sent to the
            // server.
            paramsO.put("Exception", e.getMessage() == null ? "" : e.getMessage());
            // The report goes through RetrofitHelper to the trackEvents endpoint, and its outcome
            // is ignored.
            RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).trackEvents(paramsO), new ApiCallback() {
                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onFailure(String msg) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
        // Sent on both paths, so a failure while building properties still produces the success
        // event with whatever was gathered.
        sendAmplitudeEvent("CheckOut.Payment.Received.Success", prop);
    }

    public static void checkOutPaymentReceivedSuccess(OrderInfo orderInfo, String orderId, boolean isFirstOrder) {
        // Passes false for hasPreMadedBook, so premadebook_num is never added on this path.
        checkOutPaymentReceivedSuccess(orderInfo, orderId, isFirstOrder, 0, false);
    }

    // check out payment received failure
    public static void checkOutPaymentFailure(OrderInfo orderInfo) {
        JSONObject prop = new JSONObject();
        try {
            putOrderInfo(orderInfo, prop);
            // Status is written after the order fields and replaces any map entry with the same
            // key.
            prop.put("CurrentOrder.Status", "Fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Received.Failure", prop);
    }

    // check out screen hidden
    public static void checkOutScreenHidden() {
        sendAmplitudeEvent("CheckOut.Screen.Hidden");
    }

    // order summary screen displayed
    public static void orderSummaryScreenDisplayed() {
        sendAmplitudeEvent("OrderSummary.Screen.Displayed");
    }

    // order summary screen app button tapped
    public static void orderSummaryScreenAppButtonTapped(String appName) {
        JSONObject prop = new JSONObject();
        try {
            // A null appName omits AppName; the event is still sent.
            prop.put("AppName", appName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("OrderSummary.Screen.AppButton.Tapped", prop);
    }

    // order summary screen done button tapped
    public static void orderSummaryScreenDoneButtonTapped() {
        sendAmplitudeEvent("OrderSummary.Screen.DoneButton.Tapped");
    }

    // order summary screen hidden
    public static void orderSummaryScreenHidden() {
        sendAmplitudeEvent("OrderSummary.Screen.Hidden");
    }

    // order summary screen copy button tapped
    public static void orderSummaryScreenCopyButtonTapped() {
        sendAmplitudeEvent("OrderSummary.Screen.CopyButton.Tapped");
    }


    // PCA displayed.
    public static void PCADisplayed(String pcaType, String pcaTypeVariation) {
        JSONObject prop = new JSONObject();
        try {
            // Either value being null drops just that key.
            prop.put("PCA.Type", pcaType);
            prop.put("PCA.Type.Variation", pcaTypeVariation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PCA.Displayed", prop);
    }

    // PCA get our new free app button tapped
    public static void PCAGetOurNewFreeAppButtonTapped() {
        sendAmplitudeEvent("PCA.GetOurNewFreeAppButton.Tapped");
    }

    // PCA no thanks button tapped
    public static void PCANoThanksButtonTapped() {
        sendAmplitudeEvent("PCA.NoThanksButton.Tapped");
    }

    // PCA hidden
    public static void PCAHidden() {
        sendAmplitudeEvent("PCA.Hidden");
    }

    public static void McABTracking(String trackEvent)
    {
        // Null or empty strings are ignored; otherwise the string itself becomes the event name,
        // with no properties.
        if (! TextUtils.isEmpty(trackEvent))
            sendAmplitudeEvent(trackEvent);
    }

    /**
     * orderInfo must be non-null; a null one throws NullPointerException rather than
     * JSONException.
     */
    private static void putOrderInfo(OrderInfo orderInfo, JSONObject orderInfoObj) throws JSONException {
        // Each string field is written only when it is non-null and non-empty, so blank values
        // never show up as empty properties.
        if (null != orderInfo.shippingSpeed && !orderInfo.shippingSpeed.isEmpty()) {
            orderInfoObj.put("CurrentOrder.ShippingSpeed", orderInfo.shippingSpeed);
        }
        if (null != orderInfo.promoCode && !orderInfo.promoCode.isEmpty()) {
            orderInfoObj.put("CurrentOrder.PromoCode", orderInfo.promoCode);
        }
        if (null != orderInfo.paymentMethod && !orderInfo.paymentMethod.isEmpty()) {
            orderInfoObj.put("CurrentOrder.PaymentMethod", orderInfo.paymentMethod);
        }
        if (null != orderInfo.currency && !orderInfo.currency.isEmpty()) {
            orderInfoObj.put("CurrentOrder.Currency", orderInfo.currency);
        }
        // The three prices are always written, zero included. A NaN or infinite value makes put
        // throw JSONException, which stops the remaining keys from being written.
        orderInfoObj.put("CurrentOrder.Subtotal", orderInfo.subtotal);
        orderInfoObj.put("CurrentOrder.ShippingPrice", orderInfo.shippingPrice);
        orderInfoObj.put("CurrentOrder.TotalPrice", orderInfo.totalPrice);

        // The maps come last, so their entries can overwrite any fixed key above with the same
        // name.
        if (null != orderInfo.booleanProperties) {
            for (Map.Entry<String, Boolean> entry : orderInfo.booleanProperties.entrySet()) {
                orderInfoObj.put(entry.getKey(), entry.getValue());
            }
        }

        if (null != orderInfo.integerProperties) {
            for (Map.Entry<String, Integer> entry : orderInfo.integerProperties.entrySet()) {
                orderInfoObj.put(entry.getKey(), entry.getValue());
            }
        }
    }


    public static void retroDesignDisplayed() {
        // Event name only, with no properties.
        sendAmplitudeEvent("PrintCustomization.Retro.Displayed");
    }
}
