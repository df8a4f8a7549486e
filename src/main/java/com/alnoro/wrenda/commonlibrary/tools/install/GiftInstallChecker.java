package com.alnoro.wrenda.commonlibrary.tools.install;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.autologin.PackageMatch;

public class GiftInstallChecker {

    /** True when the brand's gifts app is installed on this device. */
    public static boolean isGiftInstalled(Context context) {
        return PackageMatch.getMatchedGiftPackage(context).context != null;
    }
}
