/*
 * Static helpers with no instances. The only state they share is lastClickTime, which
 * isFastDoubleClick reads and writes under the class lock. The JSON helpers read loose server
 * values and copy CDN keys through nested objects and arrays. The size helpers convert through the
 * application's display metrics, and the keyboard helpers walk a view tree adding touch listeners.
 * The rest query the window, network, storage and package manager; every sister-app check goes
 * through isPackageInstalled with a fixed or locale-based package name.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Small helpers the screens share: JSON reading, sizes in pixels, the soft keyboard, the status
 * bar, the network and which of the sister apps are installed.
 */
public class JsonUtils {

    /** Two clicks closer than this count as one double click. */
    private static final long FAST_CLICK_INTERVAL_MS = 500;
    /**
     * 0 means no click has been recorded. The value is shared by every caller, so a click on one
     * screen can turn a click on another screen, within the interval, into a fast double click.
     */
    private static long lastClickTime;

    /**
     * These are the fixed package names for the install checks at the end; the FP and PB names
     * come from LocaleUtils instead.
     */
    static final String PT_PACKAGE = "com.zalrolix.fptiles.ww";
    static final String INK_US_PACKAGE = "com.zalrolix.inkcards";
    static final String FC_UK_PACKAGE = "com.zalrolix.fpcards";
    static final String GIFT_PACKAGE = "com.zalrolix.fpgifts";

    /**
     * Reads a flag that the server may send as a boolean, a number (non-zero is true) or a string
     * ("true"/"1", any case). Anything else, or a missing key, gives defValue.
     */
    public static boolean optBoolean(JSONObject json, String key, boolean defValue) {
        if (json == null || key == null) {
            return defValue;
        }
        // opt gives null for a missing key, and JSONObject.NULL is none of the three types, so
        // both end at defValue.
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // doubleValue treats Integer, Long and Double the same way, e.g. 0.5 gives true and 0
            // gives false.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // Trimming lets " 1 " count as true. A string such as "yes" or "2" matches neither
            // branch and gives defValue.
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return defValue;
    }

    public interface JSONIterator {
        void onItem(JSONObject obj, String key);
    }

    /** Calls iterator with each JSONObject value of json and its key; other values are skipped. */
    public static void iteratorJSON(JSONObject json, JSONIterator iterator) {
        if (json == null || iterator == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optJSONObject gives null for arrays, strings and numbers, so only nested objects
            // reach the iterator.
            JSONObject obj = json.optJSONObject(key);
            if (obj != null) {
                iterator.onItem(obj, key);
            }
        }
    }

    /**
     * Returns a copy of json in which every key ending in "_cdn_url" (at any depth) is also given
     * under the key without "_cdn", e.g. "image_cdn_url" to "image_url", so readers of the plain
     * key get the CDN address.
     */
    public static JSONObject replaceKeyOfCDNUrl(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // Parsing the serialized text builds new objects, so the caller's json is left as it
            // was. If that fails, the original object comes back without the added keys.
            return (JSONObject) replaceCdnKeys(new JSONObject(json.toString()));
        } catch (JSONException e) {
            ErrorReporter.sendExceptionToGA(e);
            return json;
        }
    }

    private static Object replaceCdnKeys(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // The keys are collected first because put adds keys while the loop runs, and adding
            // to the object during iteration of keys() could break that iterator.
            List<String> keys = new ArrayList<>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            for (String key : keys) {
                // The child is rewritten first, so nested keys are handled too, and the rewritten
                // child then goes under both names.
                Object child = replaceCdnKeys(obj.get(key));
                obj.put(key, child);
                if (key.endsWith("_cdn_url")) {
                    // "_cdn_url" is 8 characters, so "image_cdn_url" (13) keeps "image" and
                    // becomes "image_url". An existing "image_url" ends up with the CDN value
                    // whichever key is visited first.
                    obj.put(key.substring(0, key.length() - "_cdn_url".length()) + "_url", child);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Array elements are replaced in place, one by one, so objects inside arrays also
                // get the extra keys.
                array.put(i, replaceCdnKeys(array.get(i)));
            }
        }
        // Strings, numbers and booleans come back unchanged.
        return value;
    }

    public static int dipToPixels(float dip) {
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        // The cast truncates, e.g. 1 dip at a density of 2.625 gives 2.625, which becomes 2
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static float sp2px(float sp) {
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        // The sp conversion also applies the user's font scale, and the result is left as an
        // unrounded float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isScreenLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusHeight(Context context) {
        // The platform's dimen is looked up by name; if it is not found the id is 0 and the height
        // reported is 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        try {
            // The status bar colour only shows when the window draws its own system bar
            // backgrounds. Any failure, such as an unknown colour resource, is reported and the
            // bar is left as it was.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /** Parses "#RRGGBB", "RRGGBB" or "#AARRGGBB"; an unreadable value gives black. */
    public static int colorWithHexString(String hex) {
        if (hex == null) {
            return Color.BLACK;
        }
        String s = hex.trim();
        if (!s.startsWith("#")) {
            // A leading "#" is added, so "FF0000" becomes "#FF0000" before parsing.
            s = "#" + s;
        }
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            // parseColor throws for a wrong length or non-hex digits, and that gives black.
            return Color.BLACK;
        }
    }

    /** Drops characters outside the Basic Multilingual Plane and the symbol blocks emoji use. */
    public static String removeEmoji(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            // codePointAt joins a surrogate pair into one code point and charCount then steps over
            // both chars. The test cp > 0xFFFF removes every supplementary character, not only
            // emoji, e.g. "a😀b" gives "ab".
            int cp = input.codePointAt(i);
            boolean emoji = cp > 0xFFFF
                    || (cp >= 0x2600 && cp <= 0x27BF)
                    || (cp >= 0xFE00 && cp <= 0xFE0F)
                    || cp == 0x200D;
            if (!emoji) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** True when this click follows the previous one within FAST_CLICK_INTERVAL_MS. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastClickTime;
        // Clicks at 1000, 1300 and 1600 ms: the first is taken, the second is fast, and the third
        // is taken, because a fast click does not move lastClickTime and 1600 is 600 ms after
        // 1000. A negative delta is never counted as fast.
        if (lastClickTime != 0 && delta >= 0 && delta < FAST_CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // When nothing has focus the view is null, and the other overload does nothing.
        hideSoftKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Touching any view under root other than a text field hides the keyboard. */
    public static void autoHideSoftKeyboardTouchOutSide(final Activity activity, View root) {
        if (root == null) {
            return;
        }
        // Text fields get no listener so their own touch handling stays as it is.
        // setOnTouchListener replaces any listener a view already had, and views added after this
        // call are not covered.
        if (!(root instanceof EditText)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // work.
                    return false;
                }
            });
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                autoHideSoftKeyboardTouchOutSide(activity, group.getChildAt(i));
            }
        }
    }

    /** Colours the divider lines of a NumberPicker with the app's accent colour. */
    public static void setDividerColor(NumberPicker picker, Context context) {
        if (picker == null || context == null) {
            return;
        }
        try {
            // This reads a private field of the platform NumberPicker through reflection. If the
            // field is missing or access is refused, the failure is logged and the picker keeps
            // its dividers.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(ContextCompat.getColor(context, com.zalrolix.fpfr.R.color.number_picker_divider)));
            // invalidate makes the picker redraw with the new drawable.
            picker.invalidate();
        } catch (Exception e) {
            ErrorReporter.log("setDividerColor", e.toString());
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /** The app's external cache folder, or its internal one when there is no external storage. */
    public static File getExternalCacheDir(Context context) {
        // getExternalCacheDir gives null when external storage is not available.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** versionName and versionCode, e.g. "5.2.1(521)"; "" when unknown. */
    public static String getAppFullVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure, including a missing package entry, gives "" instead of throwing.
            return info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrowserInfoUserAgent() {
        // This returns null if the system property is not set.
        return System.getProperty("http.agent");
    }

    public static String getBrowserInfoAcceptHeader() {
        return "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            // Only NameNotFoundException counts as "not installed"; any other exception reaches
            // the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isFPInstalled(Context context) {
        // The package checked depends on the locale, through LocaleUtils.
        return isPackageInstalled(context, LocaleUtils.getFPPackageName());
    }

    public static boolean isPBInstalled(Context context) {
        return isPackageInstalled(context, LocaleUtils.getPBPackageName());
    }

    public static boolean isPTInstalled(Context context) {
        return isPackageInstalled(context, PT_PACKAGE);
    }

    public static boolean isInkUSInstalled(Context context) {
        return isPackageInstalled(context, INK_US_PACKAGE);
    }

    public static boolean isFCUKInstalled(Context context) {
        return isPackageInstalled(context, FC_UK_PACKAGE);
    }

    public static boolean isGiftInstalled(Context context) {
        return isPackageInstalled(context, GIFT_PACKAGE);
    }
}
