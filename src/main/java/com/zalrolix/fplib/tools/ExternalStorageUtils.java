package com.zalrolix.fplib.tools;

import android.content.Context;

import java.io.File;

/**
 * App storage on external media, with the internal one when there is none.
 */
public final class ExternalStorageUtils {
    private ExternalStorageUtils() {
    }

    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
