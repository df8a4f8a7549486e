package com.zalrolix.imageloader.core;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded images are kept.
 */
public final class CacheStorage {
    private CacheStorage() {
    }

    /**
     * The app's cache directory, on external storage when that is there, else internal.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
