package com.alnoro.jallator;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.FPLibrary;
import com.zalrolix.fplib.FpLibConfig;
import com.zalrolix.imageloader.DisplayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: the last created instance is reachable from anywhere through
 * getLastInstance(). It holds the app-wide flags, the start-over navigation, the launch counter and
 * the screen facts the layouts ask for.
 */
public class PurpleRainApp extends BaseApplication {

    /** Where the user goes back to after an order is finished or dropped. */
    public enum NavigationTarget {
        Default,
        BacktoHome,
        BacktoHome_ResetUpsell,
        MyDeals_NoThanks
    }

    private static final String KEY_LAUNCH_TIMES = "app_launch_times";
    private static final String KEY_VERSION_CODE = "app_last_version_code";

    private static PurpleRainApp lastInstance;

    /** Low-memory devices load and show images at half size. */
    public static boolean useHalfSizeImages = false;
    public static boolean isLowEndDevice = false;
    /** True while no activity of the app is shown (after onUserLeaveHint until the next start). */
    public static boolean isBackground = false;
    public static boolean gaTracked = false;
    /** Set while the start-up merged request (register, preferences, ...) still has to be sent. */
    public static boolean appVersionPending = false;
    /** Set once the process has started; StartActivity clears it on its first pass. */
    public static boolean initialized = false;

    private NavigationTarget navigationTarget = NavigationTarget.Default;
    private boolean googlePayAvailable = false;
    private boolean samsungPayAvailable = false;

    public static PurpleRainApp getLastInstance() {
        return lastInstance;
    }

    @Override
    public void onCreate() {
        lastInstance = this;
        super.onCreate();
        initComponents();
        initLibraries();
        initialized = true;
    }

    @Override
    public void initComponents() {
        // The common library reaches the app through AppConfig.
        AppConfig.init(this, AppName.JallaTor);
        PreferenceStore store = PreferenceStore.instance();
        store.putInt(KEY_LAUNCH_TIMES, store.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        useHalfSizeImages = Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
        // Every request names the app's version (JallaTorApi.getQueryMap, UrlConfig.getClientID).
        try {
            UrlConfig.setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        UrlConfig.setVersionCode(String.valueOf(currentVersionCode()));
    }

    @Override
    public void initLibraries() {
    }

    /** The user left the app with the home key (called from FBYActivity.onUserLeaveHint). */
    public static void onUserLeaveHint() {
        isBackground = true;
        PurpleRainApp app = getLastInstance();
        if (app != null) {
            app.scheduleBackgroundCheck();
        }
    }

    @Override
    public void onAppStarted() {
        super.onAppStarted();
        isBackground = false;
    }

    @Override
    public void onAppStopped() {
        super.onAppStopped();
        isBackground = true;
    }

    // ---- navigation ----

    public void setNavigationTarget(NavigationTarget target) {
        navigationTarget = target;
    }

    public NavigationTarget getNavigationTarget() {
        return navigationTarget;
    }

    /**
     * Starts over: the current cart is dropped and a new one (new cart id) begins. The target says
     * where the screens that follow send the user; callers record the reason with
     * NavigationTracker first.
     */
    public void navigateBack(NavigationTarget target) {
        setNavigationTarget(target);
        Cart cart = Cart.getInstance();
        cart.resetCart();
        cart.createNewCart();
    }

    // ---- stores ----

    public PreferenceStore getPreferences(String name) {
        return new PreferenceStore(this, name);
    }

    public SecurePreferences getSecurePreferences(String name) {
        return new SecurePreferences(this, name, DeviceUtils.getSecKey(getApplicationContext()), true,
                AppConfig.isSecurePreferenceUseRc4());
    }

    /** Folder the order files are written to before upload; made when missing. */
    public String getSubmitDirectory() {
        File dir = new File(getFilesDir(), "submit");
        if (!dir.exists() && !dir.mkdirs()) {
            ErrorReporter.error("can't create submit directory " + dir.getPath());
        }
        return dir.getPath() + "/";
    }

    // ---- launches and versions ----

    public static int getAppLaunchTimes() {
        return PreferenceStore.instance().getInt(KEY_LAUNCH_TIMES, 0);
    }

    public static void resetLaunchTimes() {
        PreferenceStore.instance().putInt(KEY_LAUNCH_TIMES, 0);
    }

    private int currentVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** True when this build's version differs from the one last marked (a fresh install counts). */
    public boolean isVersionUpdated() {
        return PreferenceStore.instance().getInt(KEY_VERSION_CODE, -1) != currentVersionCode();
    }

    public void markVersionUpdated() {
        PreferenceStore.instance().putInt(KEY_VERSION_CODE, currentVersionCode());
    }

    // ---- server calls ----

    /** Registers the device again so a promo bound to the new user source is picked up. */
    public static void deviceRegisterAndGetPromo() {
        List<String> keys = new ArrayList<>();
        keys.add("register");
        MergeApiClient.getInstance().fetchMergedData(true, false, keys, null);
    }

    /** Refreshes registration and preferences when the app comes back to the foreground. */
    public static void invokeAPIsOnAppResume() {
        List<String> keys = new ArrayList<>();
        keys.add("register");
        keys.add("preferences");
        MergeApiClient.getInstance().fetchMergedData(false, false, keys, null);
    }

    // ---- payment abilities ----

    /**
     * Google Pay needs play-services-wallet, which is not in this build: the ability is left off.
     */
    public static void checkGooglePayAvailable(Activity activity) {
        PurpleRainApp app = getLastInstance();
        if (app != null) {
            app.googlePayAvailable = false;
        }
    }

    /** Whether Google Pay can be offered (see checkGooglePayAvailable). */
    public boolean isGooglePayAvailable() {
        return googlePayAvailable;
    }

    /** Whether Samsung Pay can be offered; its SDK is not in this build. */
    public boolean isSamsungPayAvailable() {
        return samsungPayAvailable;
    }

    public void reportFacebookFailure() {
        ErrorReporter.log("PurpleRainApp", "facebook sdk is not available in this build");
    }

    // ---- screen ----

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Screen diagonal in inches. */
    public double screenDiagonal() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    /** Long side over short side, e.g. 1.78 for 1920x1080. */
    public float screenAspectRatio() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return shortSide == 0 ? 0f : (float) longSide / shortSide;
    }

    /** Density scale of the screen (pixels per dp). */
    public double getScreenSize() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * The photo library's settings, handed to MyDeals whenever it is initialized: the picker offers
     * Google Drive, signing in with the app's Google client.
     */
    public static FpLibConfig getFPLibConfig() {
        FpLibConfig config = FPLibrary.getInstance().getConfig();
        config.setGoogleClientId(getLastInstance().getString(com.zalrolix.fpfr.R.string.google_client_id));
        config.setGoogleDriveSupported(true);
        return config;
    }

    public static DisplayOptions getThumbnailDisplayOptions() {
        return new DisplayOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }
}
