/*
 * Wraps Glide behind a listener-based image API: callers pass a url plus an optional view, size
 * and DisplayOptions, and get start, failure and completion callbacks. Each request turns the url
 * into a Glide model with getModel and gets its RequestOptions from buildOptions. buildOptions
 * takes an explicit size, otherwise the view's measured size, and maps the scale type to a
 * downsample strategy. The Context set through setContext is shared by every request;
 * displayImage, loadBitmap and clearMemory skip Glide while it is null. Urls carrying safe_img_url
 * are cached under a key without their ts and nonce parameters.
 */
package com.zalrolix.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrolix.imageloader.glide.support.DownsampleStrategies;
import com.zalrolix.imageloader.glide.support.PriorityMapper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kotlin.Unit;
import kotlin.collections.MapsKt;

public class ImageLoader {
    private static ImageLoader instance;
    private Context context = null;

    /**
     * Lazily creates the shared instance with double-checked locking. Instances made through the
     * public constructor each need their own setContext.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public ImageLoader() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadImage(String url, ImageLoadingListener listener) {
        loadImage(url, (ImageSize) null, null, listener);
    }

    public void loadImage(String url, ImageSize targetImageSize, ImageLoadingListener listener) {
        this.loadImage(url, targetImageSize, null, listener);
    }

    public void loadImage(String url, DisplayOptions options, ImageLoadingListener listener) {
        this.loadImage(url, (ImageSize) null, options, listener);
    }

    /**
     * Always decodes to a Bitmap, and the size comes only from targetImageSize because no view is
     * passed. Only onResourceReady is overridden, so the listener hears about completion but never
     * about start or failure.
     */
    public void loadImage(final String url, final ImageSize targetImageSize, DisplayOptions options, final ImageLoadingListener listener) {

        Glide.with(context).asBitmap().load(getModel(url))
                .apply(buildOptions((ImageView) null, options, targetImageSize))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            // The view argument is null because this path has no view.
                            listener.onLoadingComplete(url, null, resource);
                        }
                    }
                });
    }

    public void displayImage(String url, ImageView imageView) {
        this.displayImage(url, imageView, null, null, null);
    }

    public void displayImage(String url, ImageView imageView, DisplayOptions options) {
        this.displayImage(url, imageView, null, options, null);
    }

    public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
        this.displayImage(url, imageView, null, null, listener);
    }

    public void displayImage(String url, ImageView imageView, DisplayOptions options, ImageLoadingListener listener) {
        this.displayImage(url, imageView, null, options, listener);
    }

    public void pause() {
    }

    public void cancelDisplay(ImageView imageView) {

    }

    /**
     * With an ImageView, Glide loads a Drawable so that GIFs can play in place. Without one, it
     * loads a plain Bitmap and hands it only to the listener.
     */
    public void displayImage(final String uri, ImageView imageView, ImageSize targetImageSize, DisplayOptions options, final ImageLoadingListener listener) {
        if (!TextUtils.isEmpty(uri)) {
            final ImageView view = imageView;

            Target target;
            if (view != null) {
                target = new DrawableImageViewTarget(imageView) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (listener != null)
                            listener.onLoadingStarted(uri, view);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (listener != null)
                            listener.onLoadingFailed(uri, view, null);
                    }

                    // Removing the image before Glide releases the resource keeps the view from
                    // drawing a bitmap that Glide may recycle or reuse.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        if (view != null) {
                            view.setImageBitmap(null);
                        }
                        super.onLoadCleared(placeholder);
                    }

                    @Override
                    protected void setResource(Drawable resource) {
                        super.setResource(resource);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        super.onResourceReady(resource, transition);
                        // Only a static bitmap result reports its Bitmap to the listener. A GIF
                        // reports null, and any other drawable type is shown without a completion
                        // callback.
                        if (resource instanceof BitmapDrawable) {
                            if (listener != null)
                                listener.onLoadingComplete(uri, view, ((BitmapDrawable) resource).getBitmap());
                        } else if (resource instanceof GifDrawable) {
                            // Both the bitmap and the drawable are cleared before the GIF is set,
                            // and the scale type is forced to CENTER_CROP for animated results.
                            view.setImageBitmap(null);
                            view.setImageDrawable(null);
                            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            view.setImageDrawable(resource);
                            if (listener != null) {
                                listener.onLoadingComplete(uri, view, null);
                            }
                        } else {
                            view.setImageDrawable(resource);
                        }
                    }
                };
            } else {
                // With no view, the listener receives a null view in every callback.
                target = new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (listener != null)
                            listener.onLoadingStarted(uri, view);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (listener != null)
                            listener.onLoadingFailed(uri, view, null);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (listener != null)
                            listener.onLoadingComplete(uri, view, resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                };
            }

            // Without a context the targets above are built but never used, so the listener gets
            // no callback at all.
            if (context != null) {
                if (view != null) {
                    Glide.with(context)
                            .load(getModel(uri))
                            .apply(buildOptions(imageView, options, targetImageSize))
                            .into(target);
                } else {
                    Glide.with(context).asBitmap()
                            .load(getModel(uri))
                            .apply(buildOptions(imageView, options, targetImageSize))
                            .into(target);
                }
            }
        } else {
            // An empty or null uri never reaches Glide: the listener gets a start immediately
            // followed by a failure, with a null reason.
            if (listener != null) {
                listener.onLoadingStarted(uri, imageView);
                listener.onLoadingFailed(uri, imageView, null);
            }
        }
    }

    /**
     * A load with no view: the request gives the target size.
     */
    public void loadImage(String url, ImageLoadRequest request, DisplayOptions options, ImageLoadingListener listener) {
        this.displayImage(url, request, options, listener);
    }

    public void displayImage(String url, ImageAware imageAware, DisplayOptions options, final ImageLoadingListener listener) {
        this.displayImage(url, imageAware, options, null, listener);
    }

    /**
     * Same flow as the ImageView variant, but the view and the measured size come from the
     * ImageAware wrapper and results always arrive as a Bitmap. imageAware is dereferenced before
     * any request, so it must not be null.
     */
    public void displayImage(final String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetImageSize, final ImageLoadingListener listener) {
        if (context != null) {
            final View view = imageAware.getWrappedView();

            Glide.with(context).asBitmap().apply(buildOptions(imageAware, options, targetImageSize))
                    .load(getModel(uri))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            if (listener != null)
                                listener.onLoadingStarted(uri, view);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            if (listener != null)
                                listener.onLoadingFailed(uri, view, null);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Clearing the wrapper's image on release mirrors the ImageView
                            // target, so the wrapper drops the bitmap Glide is taking back.
                            if (imageAware != null)
                                imageAware.setImage(null);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (listener != null) {
                                listener.onLoadingComplete(uri, view, resource);
                            }
                        }

                    });
        }
    }

    /**
     * Blocks the calling thread until Glide has decoded the image, so it has to run off the main
     * thread. It returns null when there is no context or the load fails or is interrupted.
     */
    public Bitmap loadBitmap(String uri, ImageSize imageSize, DisplayOptions options) {
        if (context != null) {
            try {
                return Glide.with(context)
                        .asBitmap().apply(buildOptions((ImageView) null, options, imageSize))
                        .load(getModel(uri)).submit().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * An explicit size wins. Otherwise the wrapper's size is used only if both sides are positive.
     * For example, a 300x200 view with no size gives override(300, 200), while a 0x200 view gives
     * no override at all.
     */
    private RequestOptions buildOptions(ImageAware imageAware, DisplayOptions options, ImageSize targetImageSize) {

        ImageSize target = targetImageSize;
        if (target == null) {
            if (imageAware != null && imageAware.getWidth() > 0 && imageAware.getHeight() > 0) {
                target = new ImageSize(imageAware.getWidth(), imageAware.getHeight());
            }
        }
        return buildOptions(options, target);
    }


    private RequestOptions buildOptions(ImageView imageView, DisplayOptions options, ImageSize targetImageSize) {

        ImageSize target = targetImageSize;
        if (target == null) {
            if (imageView != null && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                target = new ImageSize(imageView.getWidth(), imageView.getHeight());
            }
        }
        return buildOptions(options, target);
    }

    /**
     * Builds on the RequestOptions carried by DisplayOptions when there are any, and otherwise
     * starts from empty options.
     */
    private RequestOptions buildOptions(DisplayOptions options, ImageSize targetSize) {
        RequestOptions requestOptions = options != null ? options.getRequestOptions() : null;
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }

        if (targetSize != null) {
            requestOptions.override(targetSize.getWidth(), targetSize.getHeight());
        }

        // A downsample strategy is always set, CENTER_INSIDE when no options are given, and
        // dontTransform stops Glide from applying any crop or fit transformation to the decoded
        // result.
        requestOptions.downsample(getDecodeFormat(options));
        requestOptions.dontTransform();

        // Priority is set only when DisplayOptions exist, so otherwise Glide's default priority
        // applies.
        if (options != null) {
            requestOptions.priority(PriorityMapper.toGlidePriority(options.getPriority()));
        }

        return requestOptions;
    }

    /**
     * Maps the scale type to how the decoder scales toward the target size. For a 1000x500 source
     * and a 200x200 target, CENTER_INSIDE fits the whole image, about 200x100, and CENTER_OUTSIDE
     * fills both sides, about 400x200. A null type and any case without a branch keep
     * CENTER_INSIDE.
     */
    private DownsampleStrategy getDecodeFormat(DisplayOptions options) {
        ImageScaleType imageScaleType = options != null ? options.getImageScaleType() : null;
        DownsampleStrategy decodeFormat = DownsampleStrategy.CENTER_INSIDE;
        if (imageScaleType != null) {
            switch (imageScaleType) {
                case EXACTLY_STRETCHED:
                    decodeFormat = DownsampleStrategy.CENTER_OUTSIDE;
                    break;
                case IN_SAMPLE_INT:
                case IN_SAMPLE_POWER_OF_2:
                case EXACTLY:
                    decodeFormat = DownsampleStrategy.CENTER_INSIDE;
                    break;
                case NONE:
                case NONE_SAFE:
                    decodeFormat = DownsampleStrategies.NONE;
                    break;
            }
        }
        return decodeFormat;
    }

    public void clearMemory() {
        if (context != null) {
            // Glide.clearMemory must run on the main thread, so it is posted to the main looper
            // and works from any calling thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.get(context).clearMemory();
                }
            });
        }
    }

    public static Object getModel(String url) {
        // Urls containing "safe_img_url" get a custom model and "drawable://" urls the resource id
        // they name; all others load as plain strings.
        if (!TextUtils.isEmpty(url) && url.contains("safe_img_url")) {
            return new SafeImageUrl(url);
        }
        if (ImageScheme.ImageSource.ofUri(url) == ImageScheme.ImageSource.DRAWABLE) {
            // If what remains after crop is not a decimal integer, Integer.valueOf throws
            // NumberFormatException to the caller.
            return Integer.valueOf(ImageScheme.ImageSource.DRAWABLE.crop(url));
        }

        return url;
    }

    // Uses the url without its "ts" and "nonce" parameters as cache key.
    static class SafeImageUrl extends GlideUrl {
        /**
         * The working copy of the url from which ts and nonce are removed. It becomes the cache
         * key, while GlideUrl keeps the full url for fetching.
         */
        String url;

        public SafeImageUrl(final String url) {
            super(url);
            if (url.contains("safe_img_url")) {
                final HashMap<String, String> params = urlGetParameters(url);
                this.url = url;
                // Each parameter is visited, but stripParam only changes the key for ts and nonce.
                MapsKt.forEach(params, entry -> stripParam(entry));
            }
        }

        /**
         * Returns null as the Unit result the Kotlin forEach lambda expects. An exception is
         * printed and leaves that parameter in the key.
         */
        private Unit stripParam(Map.Entry entry) {
            try {
                if (entry.getKey().equals("ts") || entry.getKey().equals("nonce")) {
                    // The raw text is looked up again because the map holds URL-decoded values,
                    // which may not match the literal text in the url.
                    String raw = rawValue(entry.getKey());
                    String value = "&" + entry.getKey() + "=" + (raw != null ? raw : "");
                    // A parameter not preceded by "&" is the first one after "?". For example,
                    // "a?ts=5&safe_img_url=x" has no "&ts=5", so "ts=5" is removed and the key
                    // becomes "a?&safe_img_url=x".
                    if (!url.contains(value)) {
                        value = entry.getKey() + "=" + (raw != null ? raw : "");
                    }
                    url = url.replace(value, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Scans the query after the last "?" and returns the undecoded value of the last pair
         * named key. It returns null when that pair has no "=" or the key is absent.
         */
        private String rawValue(Object key) {
            String[] urlParts = url.split("\\?");
            String raw = null;
            for (String pair : urlParts[urlParts.length - 1].split("&")) {
                String[] keyValue = pair.split("=");
                if (keyValue[0].equals(key)) raw = keyValue.length > 1 ? keyValue[1] : null;
            }
            return raw;
        }

        @Override
        public String getCacheKey() {
            // Without a stripped url, Glide's usual key, the full url, is used.
            return TextUtils.isEmpty(url) ? super.getCacheKey() : url;
        }
    }

    /**
     * Parses the text after the last "?" into a map, or the whole url when there is no "?". For
     * example, "a?x=1&y&x=%20" gives x=" " and y=null, because later duplicates overwrite earlier
     * ones and pairs without "=" map to null. An empty or null url gives an empty map.
     */
    public static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            if (TextUtils.isEmpty(url)) return params;

            // the query is the part after the last "?"
            String[] urlParts = url.split("\\?");
            String query = urlParts[urlParts.length - 1];

            // split string after "?" into pieces identified by "&"
            String[] keyValues = query.split("&");
            for (int i = 0; i < keyValues.length; i++) {
                // Splitting on every "=" keeps only the text up to a second "=", so "k=a=b" stores
                // "a".
                String[] keyValue = keyValues[i].split("=");
                String key = keyValue[0];
                String value = null;
                try {
                    if (keyValue.length > 1)
                        value = URLDecoder.decode(keyValue[1], "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A value that cannot be decoded, such as one with a malformed "%" escape, is
                    // kept as raw text rather than dropped.
                    value = keyValue[1];
                }
                params.put(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
