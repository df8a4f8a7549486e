package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Device, screen, text, colour and small data helpers shared by every part of the app.
 */
public class DeviceUtils {

    /** Email check used for Poland: plain ASCII local part and domain. */
    public static final String PL_EMAIL_PATTERN = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$";

    /**
     * Screen shape classes used to pick background art and layouts: PAD_3x4 for tablets, PHONE_1x2
     * for tall phones (aspect 2:1 or longer), PHONE_3_5 for short phones (3:5 or wider), DEFAULT
     * otherwise.
     */
    public enum DeviceType {
        DEFAULT,
        PHONE_3_5,
        PHONE_1x2,
        PAD_3x4;

        /**
         * Example: 1080x2160 gives PHONE_1x2, 480x800 gives PHONE_3_5, 1536x2048 at 320 dpi gives
         * PAD_3x4.
         */
        public static DeviceType of(int width, int height, int densityDpi) {
            int shortSide = Math.min(width, height);
            int longSide = Math.max(width, height);
            if (shortSide <= 0)
                return DEFAULT;
            float ratio = (float) longSide / shortSide;
            float shortSideInches = densityDpi > 0 ? (float) shortSide / densityDpi : 0f;
            if (shortSideInches >= 4.2f && ratio <= 1.5f)
                return PAD_3x4;
            if (ratio >= 1.95f)
                return PHONE_1x2;
            if (ratio <= 1.67f)
                return PHONE_3_5;
            return DEFAULT;
        }
    }

    // ---- screen and units ----

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /** dp to pixels, rounded: 5 dp at density 2 gives 10. */
    public static int dipToPixels(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context)));
    }

    public static int dipToPixels(float dip) {
        return dipToPixels(AppConfig.getApplication(), dip);
    }

    public static int dp2px(float dip) {
        return dipToPixels(AppConfig.getApplication(), dip);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context)));
    }

    public static DeviceType checkDeviceType(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return DeviceType.of(dm.widthPixels, dm.heightPixels, dm.densityDpi);
    }

    /** A screen whose shorter side is at least 600 dp. */
    public static boolean isPossibleTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A screen less than 720 pixels across its shorter side. */
    public static boolean isLowResolutionDevice(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return Math.min(dm.widthPixels, dm.heightPixels) < 720;
    }

    public static boolean isScreenLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A device the system marks as low-RAM, or one with at most 2 cores or a 64 MB heap class. */
    public static boolean isPoorDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && (am.isLowRamDevice() || am.getMemoryClass() <= 64))
            return true;
        return Runtime.getRuntime().availableProcessors() <= 2;
    }

    /**
     * Scale that fits a content size into a box keeping its aspect: width 1000, height 500 and
     * content 500x500 give 1.
     */
    public static float getScaleForFitCenter(float width, float height, float contentWidth, float contentHeight) {
        if (contentWidth <= 0 || contentHeight <= 0)
            return 1f;
        return Math.min(width / contentWidth, height / contentHeight);
    }

    public static int mathRound2Int(double value) {
        return (int) Math.round(value);
    }

    /** Rounds half up to the given number of decimals: 2.345 to 2 gives 2.35. */
    public static double mathRound2Scale(double value, int scale) {
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    // ---- keyboard, window, launcher ----

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        hideSoftKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Restarts the app at its launcher activity, on top of a cleared task. */
    public static void launchMainLauncherActivity(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null)
            return;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Draws the picker's selection lines in the library's divider colour. */
    public static void setDividerColor(NumberPicker picker, Context context) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(context.getResources().getColor(R.color.common_picker_divider)));
            picker.invalidate();
        } catch (Exception e) {
            Logger.w("DeviceUtils", "setDividerColor: " + e);
        }
    }

    /** Loads a drawable resource as a 16-bit bitmap, so large art does not run out of memory. */
    public static void setImageResource(Context context, ImageView imageView, int resId) {
        if (imageView == null)
            return;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            Logger.e("DeviceUtils", "setImageResource: out of memory");
        }
    }

    // ---- ids and device info ----

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * A stable id for this device, made from the Android id and the build fields, as a UUID string.
     */
    public static String getUniquePsuedoID(ContentResolver resolver) {
        String androidId = resolver == null ? null : Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        String buildInfo = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        String seed = (androidId == null ? "" : androidId) + buildInfo;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Key for the library's encrypted preferences, fixed for this app on this device. */
    public static String getSecKey(Context context) {
        return HashUtils.getSHA256(context.getPackageName() + ":" + getUniquePsuedoID(context.getContentResolver()));
    }

    /** Example: "Android 10 (API 29) Google Pixel 3". */
    public static String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /** The app's external cache folder, or its internal one when there is no external storage. */
    public static String getExternalAppCachePath() {
        Context context = AppConfig.getApplication();
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();
        return dir.getPath();
    }

    public static void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    // ---- colours ----

    /**
     * "#RRGGBB", "RRGGBB", "#AARRGGBB" or "#RGB" to a colour; black for anything else.
     */
    public static int colorWithHexString(String hex) {
        if (TextUtils.isEmpty(hex))
            return Color.BLACK;
        String value = hex.trim();
        if (value.startsWith("#"))
            value = value.substring(1);
        if (value.length() == 3) {
            StringBuilder sb = new StringBuilder();
            for (char c : value.toCharArray())
                sb.append(c).append(c);
            value = sb.toString();
        }
        try {
            if (value.length() == 6)
                return (int) (0xFF000000L | Long.parseLong(value, 16));
            if (value.length() == 8)
                return (int) Long.parseLong(value, 16);
        } catch (NumberFormatException e) {
            Logger.w("DeviceUtils", "bad colour " + hex);
        }
        return Color.BLACK;
    }

    /** "#RRGGBB" in upper case; the alpha is dropped. */
    public static String hexStringForColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** Black text on a light background, white on a dark one. */
    public static int getTextColorByBgColor(int bgColor) {
        double luminance = (0.299 * Color.red(bgColor) + 0.587 * Color.green(bgColor) + 0.114 * Color.blue(bgColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Text colour readable over the given area of a picture, from the area's average colour. Areas
     * outside the picture are clipped; an empty area gives black.
     */
    public static int getTextColorOnImage(Bitmap bitmap, Rect area) {
        if (bitmap == null || area == null)
            return Color.BLACK;
        Rect r = new Rect(area);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
            return Color.BLACK;
        long red = 0, green = 0, blue = 0, count = 0;
        int step = Math.max(1, Math.max(r.width(), r.height()) / 50);
        for (int y = r.top; y < r.bottom; y += step) {
            for (int x = r.left; x < r.right; x += step) {
                int c = bitmap.getPixel(x, y);
                red += Color.red(c);
                green += Color.green(c);
                blue += Color.blue(c);
                count++;
            }
        }
        if (count == 0)
            return Color.BLACK;
        return getTextColorByBgColor(Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count)));
    }

    // ---- text ----

    /**
     * With a null pattern the platform's email pattern is used.
     */
    public static boolean isValidEmailPattern(CharSequence email, String pattern) {
        if (TextUtils.isEmpty(email))
            return false;
        String value = email.toString().trim();
        if (pattern == null)
            return Patterns.EMAIL_ADDRESS.matcher(value).matches();
        return Pattern.compile(pattern).matcher(value).matches();
    }

    /**
     * Common misspellings of the big mail domains, by correct domain, as comma-separated lists.
     */
    public static Map<String, String> getIllegalDomains(String country) {
        Map<String, String> map = new HashMap<>();
        map.put("gmail.com", "gmial.com,gmal.com,gmai.com,gnail.com,gamil.com,gmail.co,gmail.con");
        map.put("yahoo.com", "yaho.com,yahooo.com,yhoo.com,yahoo.co,yahoo.con");
        map.put("hotmail.com", "hotmial.com,hotmal.com,hotmai.com,hotmail.co,hotmail.con");
        map.put("outlook.com", "outlok.com,outloo.com,outlook.co,outlook.con");
        if ("US".equalsIgnoreCase(country)) {
            map.put("aol.com", "aol.co,aoll.com,aol.con");
        } else if ("UK".equalsIgnoreCase(country) || "GB".equalsIgnoreCase(country) || "IE".equalsIgnoreCase(country)) {
            map.put("hotmail.co.uk", "hotmail.co,hotmial.co.uk,hotmail.uk");
            map.put("yahoo.co.uk", "yaho.co.uk,yahoo.uk");
        } else if ("FR".equalsIgnoreCase(country) || "BE".equalsIgnoreCase(country)) {
            map.put("orange.fr", "orange.com,ornage.fr");
            map.put("hotmail.fr", "hotmial.fr,hotmail.f");
        } else if ("DE".equalsIgnoreCase(country) || "AT".equalsIgnoreCase(country)) {
            map.put("gmx.de", "gmx.d,gmx.dee");
            map.put("web.de", "web.d,wed.de");
        }
        return map;
    }

    /** The correct domains that getIllegalDomains has misspellings for, most used first. */
    public static List<String> getCorrectDomains(String country) {
        List<String> list = new ArrayList<>(Arrays.asList("gmail.com", "yahoo.com", "hotmail.com", "outlook.com"));
        list.addAll(getIllegalDomains(country).keySet());
        List<String> unique = new ArrayList<>();
        for (String d : list)
            if (!unique.contains(d))
                unique.add(d);
        return unique;
    }

    /** True when the text holds at least one emoji or other symbol outside the Basic Plane. */
    public static boolean isEmojiString(String text) {
        if (text == null)
            return false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isEmoji(cp))
                return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    public static String removeEmoji(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!isEmoji(cp))
                sb.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Keeps only characters the printers can render: Latin letters with their accents (Latin-1 and
     * Latin Extended-A, which covers Polish), digits, punctuation and spaces.
     */
    public static String removeIllegalCharactor(String text) {
        return keepPrintable(text, true);
    }

    /**
     * Removes emoji and unprintable characters. Latin Extended-A letters are kept only when
     * allowExtendedLatin is set (Polish).
     */
    public static String removeIllegalCharactorEmoji(String text, boolean allowExtendedLatin) {
        return keepPrintable(removeEmoji(text), allowExtendedLatin);
    }

    private static String keepPrintable(String text, boolean allowExtendedLatin) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = (c >= 0x20 && c <= 0x7E) || c == '\n' || (c >= 0xA0 && c <= 0xFF)
                    || (allowExtendedLatin && c >= 0x100 && c <= 0x17F) || c == '\u20AC' || c == '\u2019';
            if (ok)
                sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isEmoji(int cp) {
        return cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
                || cp == 0xFE0F || cp == 0x200D || (cp >= 0x1F1E6 && cp <= 0x1F1FF);
    }

    /** Luhn check of a card number; spaces and dashes are ignored, other characters fail it. */
    public static boolean isValidLuhnCreditCard(String number) {
        if (number == null)
            return false;
        String digits = number.replace(" ", "").replace("-", "");
        if (digits.length() < 12 || !digits.matches("\\d+"))
            return false;
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    // ---- urls and data ----

    /** True when the url's path (query left out) ends in ".png", in any case. */
    public static boolean isPNG(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        return path.toLowerCase(Locale.US).endsWith(".png");
    }

    /**
     * Overlays may be shown only from the app's own servers: an https address on one of its
     * domains, or any address on the host of the configured server.
     */
    public static boolean isOverlayUrlValidDomain(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host))
            return false;
        String serverUrl = AppConfig.getApplication() == null ? null : AppConfig.getServerUrl();
        if (!TextUtils.isEmpty(serverUrl) && host.equalsIgnoreCase(Uri.parse(serverUrl).getHost()))
            return true;
        return "https".equalsIgnoreCase(uri.getScheme()) && host.toLowerCase(Locale.US).endsWith(".example");
    }

    /** The url's query parameters, decoded; null for an empty url. A repeated name keeps its last value. */
    public static HashMap<String, String> urlGetParameters(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        HashMap<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        if (uri.isOpaque())
            return params;
        for (String name : uri.getQueryParameterNames()) {
            List<String> values = uri.getQueryParameters(name);
            params.put(name, values.isEmpty() ? "" : values.get(values.size() - 1));
        }
        return params;
    }

    /** A deep copy made by writing the object to a Parcel and reading it back. */
    public static <T extends Parcelable> T copy(T source, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
