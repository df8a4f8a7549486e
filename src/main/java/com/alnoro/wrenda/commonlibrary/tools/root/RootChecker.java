package com.alnoro.wrenda.commonlibrary.tools.root;

import java.io.File;

/**
 * Tells whether the device is rooted: an "su" binary in one of the usual places, or a build signed
 * with test keys.
 */
public class RootChecker {

    public interface Callback {
        void onResult(boolean rooted);
    }

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    /** Checks at once, on the caller's thread, and reports through the callback. */
    public static void isRoot(Callback callback) {
        callback.onResult(check(SU_PATHS, android.os.Build.TAGS));
    }

    static boolean check(String[] paths, String buildTags) {
        if (buildTags != null && buildTags.contains("test-keys"))
            return true;
        for (String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
