package com.zalrolix.common;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads template assets (artwork, fonts) once, in the background, into the app's files, and
 * reads fonts back from there by name.
 */
public class AssetDownloader {
    private static final String ASSET_DIR = "assets";
    private static AssetDownloader instance;

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> pending = new HashSet<>();

    public static AssetDownloader getInstance() {
        if (instance == null) {
            synchronized (AssetDownloader.class) {
                if (instance == null) {
                    instance = new AssetDownloader();
                }
            }
        }
        return instance;
    }

    private File getAssetDir() {
        return new File(AppConfig.getApplication().getFilesDir(), ASSET_DIR);
    }

    /**
     * The local file of an asset: its url's last path segment in the asset folder.
     */
    private File getAssetFile(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getAssetDir(), TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name);
    }

    /**
     * Starts a download unless the asset is already here or on its way. A failed download leaves
     * no file, so a later call tries again.
     */
    public void download(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final File file = getAssetFile(url);
        synchronized (pending) {
            if (file.exists() || !pending.add(url)) {
                return;
            }
        }
        executor.execute(() -> {
            File part = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                Request request = new Request.Builder().url(url).build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                        part.renameTo(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                part.delete();
                synchronized (pending) {
                    pending.remove(url);
                }
            }
        });
    }

    /**
     * The downloaded font whose file name, with or without its extension, is fontName; the
     * default typeface when there is none.
     */
    public Typeface loadTypeface(String fontName) {
        if (!TextUtils.isEmpty(fontName)) {
            File[] files = getAssetDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    int dot = name.lastIndexOf('.');
                    String base = dot > 0 ? name.substring(0, dot) : name;
                    if (name.equalsIgnoreCase(fontName) || base.equalsIgnoreCase(fontName)) {
                        try {
                            return Typeface.createFromFile(file);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return Typeface.DEFAULT;
    }
}
