package com.zalrolix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's image helper over com.zalrolix.imageloader.ImageLoader: one callback with the bitmap
 * (null when the load failed), placeholders by resource id, preloading, and images kept on disk
 * under a cache key.
 */
public class ImageLoader {
    private static final String CACHE_DIR = "image_cache";

    public interface ImageLoadListener {
        /**
         * loadedImage is null when the image could not be loaded.
         */
        void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage);
    }

    private static ImageLoader instance;

    private final com.zalrolix.imageloader.ImageLoader loader;
    private Context context;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(com.zalrolix.imageloader.ImageLoader.getInstance());
                }
            }
        }
        return instance;
    }

    ImageLoader(com.zalrolix.imageloader.ImageLoader loader) {
        this.loader = loader;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        loader.setContext(this.context);
    }

    /**
     * Without a context yet, the view's or else the application's is used.
     */
    private void takeContextFrom(View view) {
        if (context == null && view != null) {
            setContext(view.getContext());
        }
        if (context == null && AppConfig.getApplication() != null) {
            setContext(AppConfig.getApplication());
        }
    }

    /**
     * The file, less its ".png" extension, where an image shown under this key is kept; null until a
     * context is known.
     */
    public String getCachePath(String key) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        return new File(dir, key).getPath();
    }

    public void displayImage(String url, ImageView imageView, ImageLoadListener listener) {
        displayImage(url, null, null, imageView, -1, listener);
    }

    public void displayImage(String url, ImageSize size, ImageView imageView, int placeholderRes, ImageLoadListener listener) {
        displayImage(url, null, size, imageView, placeholderRes, listener);
    }

    /**
     * Shows the image in the view, with placeholderRes while loading when it is above 0, and
     * instead of the image when there is no url. With a key, an image already kept under it is
     * read from disk, and a newly loaded one is kept there.
     */
    public void displayImage(final String url, final String key, ImageSize size, ImageView imageView, int placeholderRes, final ImageLoadListener listener) {
        takeContextFrom(imageView);
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(key) && placeholderRes > 0 && imageView != null) {
            imageView.setImageResource(placeholderRes);
        }
        String uri = url;
        final String cachePath = TextUtils.isEmpty(key) ? null : getCachePath(key);
        final boolean cached = cachePath != null && new File(cachePath + ".png").exists();
        if (cached) {
            uri = ImageScheme.ImageSource.FILE.wrap(cachePath + ".png");
        }
        DisplayOptions.Builder builder = new DisplayOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
        if (placeholderRes > 0) {
            builder.showImageOnLoading(placeholderRes);
        }
        loader.displayImage(uri, imageView, size, builder.build(), new Callback(url, listener) {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (cachePath != null && !cached && loadedImage != null) {
                    saveBitmap(loadedImage, cachePath + ".png");
                }
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }

    public void loadImage(String url, ImageSize size, ImageLoadListener listener) {
        takeContextFrom(null);
        loader.loadImage(url, size, null, new Callback(url, listener));
    }

    /**
     * Into the view when one is given, else to the listener alone.
     */
    public void loadImage(String url, ImageView imageView, ImageLoadListener listener) {
        if (imageView == null) {
            loadImage(url, (ImageSize) null, listener);
        } else {
            displayImage(url, null, null, imageView, -1, listener);
        }
    }

    public void loadImage(String url, ImageSize size, ImageView imageView, int placeholderRes, ImageLoadListener listener) {
        displayImage(url, null, size, imageView, placeholderRes, listener);
    }

    /**
     * As loadImage into a view, with the caller's display options.
     */
    public void loadImageWithOptions(final String url, ImageSize size, ImageView imageView, int placeholderRes, DisplayOptions options, final ImageLoadListener listener) {
        takeContextFrom(imageView);
        loader.displayImage(url, imageView, size, options, new Callback(url, listener));
    }

    /**
     * Into the view when one is given, else to the listener alone.
     */
    public void loadImage(String url, ImageSize size, DisplayOptions options, ImageView imageView, ImageLoadingListener listener) {
        if (imageView != null) {
            takeContextFrom(imageView);
            loader.displayImage(url, imageView, size, options, listener);
        } else {
            takeContextFrom(null);
            loader.loadImage(url, size, options, listener);
        }
    }

    /**
     * Loads the image into the caches so a later display is quick.
     */
    public void preload(String url) {
        if (!TextUtils.isEmpty(url)) {
            takeContextFrom(null);
            loader.loadImage(url, (ImageSize) null, null, null);
        }
    }

    public void preload(JSONArray urls) {
        if (urls == null) {
            return;
        }
        for (int i = 0; i < urls.length(); i++) {
            preload(urls.optString(i, null));
        }
    }

    public void preloadImages(JSONArray urls) {
        preload(urls);
    }

    /**
     * The banner image now in use is preloaded so the banner shows at once.
     */
    public void setBanner(String banner) {
        preload(banner);
    }

    private static void saveBitmap(final Bitmap bitmap, final String path) {
        new Thread(() -> {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }).start();
    }

    /**
     * Passes completion and failure, as a null bitmap, to the one-method listener.
     */
    private static class Callback implements ImageLoadingListener {
        private final String url;
        private final ImageLoadListener listener;

        Callback(String url, ImageLoadListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.zalrolix.imageloader.FailReason failReason) {
            if (listener != null) {
                listener.onLoadingCompleted(url, view, null);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (listener != null) {
                listener.onLoadingCompleted(url, view, loadedImage);
            }
        }
    }
}
