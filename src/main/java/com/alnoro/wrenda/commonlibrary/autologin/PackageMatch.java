/*
 * Finds out whether a sibling app is installed by trying to open its package context. Each
 * getMatched method picks a package name: the PT, FC, gift and ink apps by constant, and the photo
 * book app by the region's country code. match wraps the name with the context it found, or with
 * null. A match object comes back even when the app is absent, so callers test its context rather
 * than the match itself.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;

import java.util.Locale;

/**
 * A sibling app of the brand installed on this device, found by package name. context is the
 * sibling's package context, or null when no candidate package is installed.
 */
public class PackageMatch {
    /**
     * These names are only ever passed to createPackageContext, so each must be the sibling's
     * exact application id.
     */
    static final String PT_PACKAGE = "com.zalrolix.fptiles.ww";
    static final String FC_PACKAGE = "com.zalrolix.fpcards";
    static final String GIFT_PACKAGE = "com.zalrolix.fpgifts";
    static final String INK_PACKAGE = "com.zalrolix.inkcards";

    public final String packageName;
    public final Context context;

    PackageMatch(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }

    /** The photo book app of the current region (NL, BE and PL share one, as do DE and AT). */
    public static PackageMatch getMatchedPBPackage(RegionLocales locales, Context context) {
        // Null locales becomes the empty string and so takes the default case. Upper-casing with
        // Locale.US lets lower-case codes match, e.g. "de" becomes "DE" and picks the DE package.
        String country = locales == null ? "" : locales.getCountry().toUpperCase(Locale.US);
        String pkg;
        switch (country) {
            case "GB":
                pkg = "com.zalrolix.wrendauk";
                break;
            case "DE":
            case "AT":
                pkg = "com.zalrolix.wrendade";
                break;
            case "FR":
                pkg = "com.zalrolix.wrendafr";
                break;
            case "IT":
                pkg = "com.zalrolix.wrendait";
                break;
            case "CA":
                pkg = "com.zalrolix.wrendaca";
                break;
            case "ES":
                pkg = "com.zalrolix.wrendaes";
                break;
            case "IE":
                pkg = "com.zalrolix.wrendaie";
                break;
            case "NL":
            case "BE":
            case "PL":
                pkg = "com.zalrolix.wrendanl";
                break;
            // Any country not listed above, including the empty string, gets this package.
            default:
                pkg = "com.alnoro.wrendaus";
        }
        return match(context, pkg);
    }

    public static PackageMatch getMatchedPTPackage(Context context) {
        return match(context, PT_PACKAGE);
    }

    public static PackageMatch getMatchedFCPackage(Context context) {
        return match(context, FC_PACKAGE);
    }

    public static PackageMatch getMatchedGiftPackage(Context context) {
        return match(context, GIFT_PACKAGE);
    }

    public static PackageMatch getMatchedInkPackage(Context context) {
        return match(context, INK_PACKAGE);
    }

    static PackageMatch match(Context context, String packageName) {
        Context found = null;
        try {
            // CONTEXT_IGNORE_SECURITY lets the context load regardless of the sibling's security
            // settings. An uninstalled package throws NameNotFoundException, and that or a
            // SecurityException leaves the context null.
            found = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            found = null;
        }
        return new PackageMatch(packageName, found);
    }
}
