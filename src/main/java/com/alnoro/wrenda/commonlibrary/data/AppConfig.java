/*
 * Holds the app's process-wide static configuration: the application instance, app name, selected
 * country, server kind, and values derived from them such as server URLs, locale-specific
 * Resources, version strings and client identifiers. init must run first, because most getters
 * dereference the stored application or country and throw if it is null. Derived values are cached
 * in static fields and cleared when their inputs change: setCountry and setServerKind drop
 * serverUrl, and setCountry also drops the language Resources. One lifecycle callback tracks the
 * current activity and whether any activity is started, and auto-login customer ids live in a
 * private SharedPreferences file.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.alnoro.wrenda.commonlibrary.tools.SignKeyReader;
import com.alnoro.wrenda.commonlibrary.tools.appcontext.AppContextHolder;

import java.util.Locale;

public class AppConfig {
    private static AppName appName;
    private static BaseApplication application;
    private static RegionLocales localeManager;

    private static ServerKind serverKind;
    /**
     * Holds the latest result of getServerUrl; the setters below null it when the kind or country
     * changes.
     */
    private static String serverUrl;
    private static String holidayCardServerUrl;
    private static Country country;
    /**
     * Built lazily by getCurrentLanguageResources and nulled whenever the country changes or init
     * runs.
     */
    private static Resources currentLanguageResources;
    private static String appFullVersion;
    private static String versionName;
    private static String sessionKey;
    private static SessionKeyListener appInfoListener;
    private static String footPrint;

    private static int themeColor;

    /**
     * Only the activity lifecycle callback writes these three: the background flag, and the simple
     * class names of the current and previous activities.
     */
    private static boolean isInBackground;
    private static String lastActivityName;
    private static String thisActivityName;
    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * Defaults for secure preference storage, exposed through the getters below; the first two can
     * be replaced through setters.
     */
    private static boolean securePreferenceUseRc4 = true;
    private static String securePreferenceName = "secure_purlerain_perferences";
    private static boolean applyGoogleEncryptedSharedPref = true;

    /**
     * Stores the application and app name, then clears cached URLs and language Resources so
     * anything computed for an earlier setup is rebuilt on next access.
     */
    public static void init(BaseApplication application, AppName app) {
        AppConfig.application = application;
        AppConfig.appName = app;
        // The null check means at most one callback is registered per process, even when init runs
        // again.
        if (activityLifecycleCallbacks == null)
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks = createActivityCallbacks());

        serverUrl = null;
        holidayCardServerUrl = null;
        resetCurrentLanguageResources();
        ServerConfig.restoreStageServerDomain();

        AppContextHolder.init(application);
    }

    public static void setLocaleManager(RegionLocales inst) {
        localeManager = inst;
    }

    public static RegionLocales getLocaleManager() {
        return localeManager;
    }

    public static BaseApplication getApplication() {
        return application;
    }

    public static AppName getAppName() {
        return appName;
    }

    public static int getThemeColor() {
        return themeColor;
    }

    public static void setServerKind(ServerKind inServerKind) {
        serverKind = inServerKind;
        serverUrl = null;
    }

    /**
     * Falls back to ServerConfig.setServerInfo when no kind is set; whatever serverKind holds
     * afterwards is returned, so the result can still be null.
     */
    public static ServerKind getServerKind() {
        if (serverKind == null)
            ServerConfig.setServerInfo();
        return serverKind;
    }

    public static String getServerUrl() {
        // This runs on every call from the current kind rather than reusing the stored value, so
        // the field only mirrors the latest result.
        serverUrl = ServerConfig.getUrl(getServerKind());
        return serverUrl;
    }

    public static String getHolidayCardServerUrl() {
        holidayCardServerUrl = ServerConfig.getHolidayCardUrl(getServerKind());
        return holidayCardServerUrl;
    }

    public static String getDebugMenuBranchUrl() {
        // Always resolves the LIVE URL, whatever server kind is selected.
        return ServerConfig.getUrl(ServerKind.LIVE);
    }

    public static void setCountry(Country country) {
        AppConfig.country = country;
        // Clearing these makes the next getCurrentLanguageResources build for the new country's
        // locale.
        serverUrl = null;
        resetCurrentLanguageResources();
    }

    public static Country getCountry() {
        return country;
    }

    /**
     * Builds a Resources that shares the app's assets and display metrics but uses a copied
     * configuration with the locale replaced by the country's, so the app's own configuration is
     * left unchanged. Needs init and a non-null country, otherwise getCountry().getLocale()
     * throws.
     */
    public static Resources getCurrentLanguageResources() {
        if (currentLanguageResources == null) {
            Locale locale = getCountry().getLocale();
            Resources raw = getApplication().getResources();
            AssetManager assets = raw.getAssets();
            DisplayMetrics metrics = raw.getDisplayMetrics();
            Configuration config = new Configuration(raw.getConfiguration());
            config.locale = locale;
            currentLanguageResources = new Resources(assets, metrics, config);
        }
        return currentLanguageResources;
    }

    public static void resetCurrentLanguageResources() {
        currentLanguageResources = null;
    }

    /**
     * Joins name and code with a dot, e.g. versionName "2.4" and versionCode 57 give "2.4.57".
     * Missing package info returns the empty string without caching, so a later call tries again.
     */
    public static String getAppFullVersion() {
        if (appFullVersion == null) {
            PackageInfo info = getPackageInfo();
            if (info == null)
                return "";
            appFullVersion = info.versionName + "." + info.versionCode;
        }

        return appFullVersion;
    }

    /**
     * Uses the same lazy pattern as getAppFullVersion but caches only the version name.
     */
    public static String getVersionName() {
        if (versionName == null) {
            PackageInfo info = getPackageInfo();
            if (info == null)
                return "";
            versionName = info.versionName;
        }
        return versionName;
    }

    /**
     * Looks up this package's own info; on NameNotFoundException it prints the trace and returns
     * null, which the version getters above turn into an empty string.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager pm = application.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Combines an app prefix, a region from RegionUtils.getCountry and the version name; an app
     * name not listed gets the empty string. Example: PhotoTitles with country GB and version 3.2
     * gives "Android-PTUK-3.2", because RegionUtils.getCountry maps GB to UK.
     */
    public static String getClientId() {
        if (appName == AppName.JallaTor) {
            return "Android-FP" + RegionUtils.getCountry() + "-" + AppConfig.getVersionName();
        } else if (appName == AppName.PhotoBooks) {
            if (RegionUtils.isIN()) {
                // IN is not among RegionUtils.getCountry's codes, so this string carries US, e.g.
                // "Android-FPUS-3.2".
                return "Android-FP" + RegionUtils.getCountry().toUpperCase() + "-" + AppConfig.getVersionName();
            }
            return "Android-PB" + RegionUtils.getCountry().toUpperCase() + "-" + AppConfig.getVersionName();
        } else if (appName == AppName.EasyTitle) {
            return "Android-ET" + RegionUtils.getCountry().toUpperCase() + "-" + AppConfig.getVersionName();
        } else if (appName == AppName.PhotoTitles) {
            return "Android-PT" + RegionUtils.getCountry().toUpperCase() + "-" + AppConfig.getVersionName();
        } else if (appName == AppName.FPCards) {
            // These apps carry no region, only a fixed prefix and the version.
            return "Android-FCUK-" + AppConfig.getVersionName();
        } else if (appName == AppName.InkCards) {
            return "Android-INK-" + AppConfig.getVersionName();
        } else if (appName == AppName.Postagram) {
            return "Android-PG-" + AppConfig.getVersionName();
        } else if (appName == AppName.Gifts) {
            return "Android-FPG-" + AppConfig.getVersionName();
        }
        return "";
    }

    public static String getUserAgent() {
        return "FREEPRINT Android/" + AppConfig.getVersionName();
    }

    public interface SessionKeyListener {
        String needSessionKey();
    }

    /**
     * Asks the listener only while the stored key is null or empty, so a listener that returns an
     * empty value is asked again on the next call.
     */
    public static String getSessionKey() {
        if (TextUtils.isEmpty(sessionKey)) {
            if (appInfoListener != null)
                sessionKey = appInfoListener.needSessionKey();
        }
        return sessionKey;
    }

    public static void setSessionKey(String sessionKey) {
        AppConfig.sessionKey = sessionKey;
    }

    // Reads the sign key from a bundled raw resource
    public static String getSignKey() {
        // Opens the resource again on each call; the result is not cached.
        return SignKeyReader.getInstance().read(application.getResources().openRawResource(R.raw.sign_key));
    }

    public static String getInstallId() {
        return Installation.getInstalledId();
    }

    /**
     * Computed once from the content resolver through DeviceUtils, then reused for the life of the
     * process.
     */
    public static String getFootPrint() {
        if (footPrint == null) {
            footPrint = DeviceUtils.getUniquePsuedoID(application.getContentResolver());
        }
        return footPrint;
    }

    public static String urlUpload() {
        // This reads the serverKind field directly, so a null kind counts as non-LIVE and goes
        // through getServerUrl. On LIVE the host depends only on RegionUtils.isUS.
        String url = ServerKind.LIVE != serverKind ? AppConfig.getServerUrl()
                : RegionUtils.isUS() ? "https://upload.us-prints.example" : "https://upload.uk-prints.example";
        return url + "/api/";
    }

    public static DeviceUtils.DeviceType getDeviceType() {
        return DeviceUtils.checkDeviceType(application);
    }

    public static String getThisActivityName() {
        return thisActivityName;
    }

    // Tracks the foreground state by counting started activities
    private static Application.ActivityLifecycleCallbacks createActivityCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {

            // Switching between two activities never flips the flag, because Android starts the
            // new activity before it stops the old one, so the count stays above zero.
            private int startedCount = 0;
            // Simple name of the activity paused most recently; it becomes the previous screen
            // when a different activity starts.
            private String previousActivityName;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1) {
                    isInBackground = false;
                }
                // This local name shadows the static field, which is why the assignments below use
                // the AppConfig prefix.
                String thisActivityName = activity.getClass().getSimpleName();
                // Example: leaving A for B pauses A and then starts B, so lastActivityName becomes
                // A and thisActivityName becomes B; if A is paused and started again, both fields
                // stay as they were.
                if (!thisActivityName.equals(previousActivityName)) {
                    AppConfig.lastActivityName = previousActivityName;
                    AppConfig.thisActivityName = thisActivityName;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                previousActivityName = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0) {
                    isInBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    /**
     * Supplies the session key on demand when getSessionKey finds none stored.
     */
    public static void setAppInfoListener(SessionKeyListener listener) {
        appInfoListener = listener;
    }

    public static boolean isSecurePreferenceUseRc4() {
        return securePreferenceUseRc4;
    }

    public static void setIsSecurePreferenceUseRc4(boolean flag) {
        securePreferenceUseRc4 = flag;
    }

    public static String getSecurePreferenceName() {
        return securePreferenceName;
    }

    public static void setSecurePreferenceName(String preferenceName) {
        securePreferenceName = preferenceName;
    }

    public static boolean isApplyGoogleEncryptedSharedPref() {
        return applyGoogleEncryptedSharedPref;
    }

    /**
     * Ignores empty ids and calls made before init, and writes only when the id differs from the
     * stored one.
     */
    public static void setAutoLoginCustomerId(String customerBaseId) {

        if (TextUtils.isEmpty(customerBaseId)) return;
        if (AppConfig.getApplication() == null) return;

        SharedPreferences globalSettings = AppConfig.getApplication().getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
        String id = globalSettings.getString("customer_base_id", "");
        if (!customerBaseId.equals(id)) {
            SharedPreferences.Editor tmpEditor = globalSettings.edit();
            tmpEditor.putString("customer_base_id", customerBaseId);
            // commit writes synchronously, so the value is persisted by the time this method
            // returns.
            tmpEditor.commit();
        }
    }

    public static void removeAutoLoginCustomerId() {
        if (AppConfig.getApplication() == null) return;

        SharedPreferences globalSettings = AppConfig.getApplication().getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
        SharedPreferences.Editor tmpEditor = globalSettings.edit();
        // Removes only this key; any other entries in pref_autologin are kept.
        tmpEditor.remove("customer_base_id");
        tmpEditor.commit();
    }

    public static String methodLocalUpload() {
        // A fixed method name that does not depend on server kind or region.
        return "prints.upload.local";
    }

}
