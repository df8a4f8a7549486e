package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads the app's fonts, shipped as raw resources, as Typefaces. A font that cannot be loaded
 * gives the default typeface, so text still shows.
 */
public class FontManager {
    private static final String TAG = "FontManager";
    private static final FontManager instance = new FontManager();

    private final SparseArray<Typeface> cache = new SparseArray<>();
    private File fontDir;

    public static FontManager getInstance() {
        return instance;
    }

    /** Prepares the folder the fonts are unpacked to and drops fonts kept from before. */
    public synchronized void init() {
        cache.clear();
        fontDir = null;
        File[] old = folder().listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
    }

    /**
     * The font in the raw resource. With keep set, it is kept and the same Typeface is returned
     * on later calls.
     */
    public synchronized Typeface getTypeface(int rawResId, boolean keep) {
        Typeface cached = cache.get(rawResId);
        if (cached != null)
            return cached;
        Typeface typeface = load(rawResId);
        if (keep && typeface != Typeface.DEFAULT)
            cache.put(rawResId, typeface);
        return typeface;
    }

    private File folder() {
        if (fontDir == null) {
            Context context = AppConfig.getApplication();
            fontDir = new File(context.getCacheDir(), "fonts");
            if (!fontDir.exists())
                fontDir.mkdirs();
        }
        return fontDir;
    }

    private Typeface load(int rawResId) {
        File file = new File(folder(), "font_" + rawResId + ".ttf");
        try {
            if (!file.exists() || file.length() == 0) {
                try (InputStream in = AppConfig.getApplication().getResources().openRawResource(rawResId);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
            }
            Typeface typeface = Typeface.createFromFile(file);
            return typeface == null ? Typeface.DEFAULT : typeface;
        } catch (Exception e) {
            Logger.w(TAG, "font " + rawResId + " not loaded: " + e);
            file.delete();
            return Typeface.DEFAULT;
        }
    }
}
