/*
 * An immutable set of image display options made with the nested Builder, whose setters each
 * return the builder and often come in alias pairs. Callers read the scale type, priority, reset
 * flag, Exif flag and displayer through getters. getRequestOptions turns the placeholder and error
 * images, the two caching flags and the bitmap config into Glide RequestOptions.
 */
package com.zalrolix.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * How ImageLoader loads and shows an image: caching, placeholders, bitmap format and scale type.
 * Made with DisplayOptions.Builder.
 */
public class DisplayOptions {
    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private final int loadingImageRes;
    private final int errorImageRes;
    private final boolean resetViewBeforeLoading;
    private final boolean cacheInMemory;
    private final boolean cacheOnDisk;
    private final boolean considerExif;
    private final Bitmap.Config bitmapConfig;
    private final ImageScaleType imageScaleType;
    private final ImageDisplayer displayer;
    private final Priority priority;

    /**
     * Copies every builder field, so changing the builder afterwards leaves this instance as it
     * was.
     */
    private DisplayOptions(Builder builder) {
        loadingImageRes = builder.loadingImageRes;
        errorImageRes = builder.errorImageRes;
        resetViewBeforeLoading = builder.resetViewBeforeLoading;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        considerExif = builder.considerExif;
        bitmapConfig = builder.bitmapConfig;
        imageScaleType = builder.imageScaleType;
        displayer = builder.displayer;
        priority = builder.priority;
    }

    public ImageScaleType getImageScaleType() {
        return imageScaleType;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean isResetViewBeforeLoading() {
        return resetViewBeforeLoading;
    }

    public boolean isConsiderExif() {
        return considerExif;
    }

    public ImageDisplayer getDisplayer() {
        return displayer;
    }

    /**
     * A new Glide RequestOptions for each call, so callers may change it: placeholders, memory and
     * disk caching, and the decode format from the bitmap config.
     */
    public RequestOptions getRequestOptions() {
        RequestOptions options = new RequestOptions();
        // 0 means unset, since it is not a resource id, and Glide then gets no placeholder.
        if (loadingImageRes != 0) {
            // RequestOptions calls return the options to use, so each result is assigned back.
            options = options.placeholder(loadingImageRes);
        }
        if (errorImageRes != 0) {
            options = options.error(errorImageRes);
        }
        // The flags are inverted for Glide: cacheInMemory false becomes skipMemoryCache(true).
        // Builder defaults both to false, so default options cache neither in memory nor on disk.
        options = options.skipMemoryCache(!cacheInMemory)
                .diskCacheStrategy(cacheOnDisk ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
        // Only these two configs map to a format; any other config, or null, leaves Glide's
        // default decode format.
        if (bitmapConfig == Bitmap.Config.RGB_565) {
            options = options.format(DecodeFormat.PREFER_RGB_565);
        } else if (bitmapConfig == Bitmap.Config.ARGB_8888) {
            options = options.format(DecodeFormat.PREFER_ARGB_8888);
        }
        return options;
    }

    public static class Builder {
        /**
         * Fields left unset stay 0 or false: no placeholder or error image, no caching, no reset
         * and Exif ignored.
         */
        private int loadingImageRes;
        private int errorImageRes;
        private boolean resetViewBeforeLoading;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private boolean considerExif;
        /**
         * Unlike the fields above, these three start with values: ARGB_8888, IN_SAMPLE_POWER_OF_2
         * and NORMAL, while displayer stays null unless set.
         */
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        private ImageDisplayer displayer;
        private Priority priority = Priority.NORMAL;

        public Builder showImageOnLoading(int imageRes) {
            loadingImageRes = imageRes;
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            errorImageRes = imageRes;
            return this;
        }

        public Builder resetViewBeforeLoading(boolean reset) {
            resetViewBeforeLoading = reset;
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            cacheOnDisk = cache;
            return this;
        }

        public Builder considerExif(boolean consider) {
            considerExif = consider;
            return this;
        }

        /**
         * Like the set-prefixed aliases below, this only delegates to the main setter, so each
         * field is written in one place.
         */
        public Builder considerExifParams(boolean consider) {
            return considerExif(consider);
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public Builder imageScaleType(ImageScaleType scaleType) {
            imageScaleType = scaleType;
            return this;
        }

        public Builder scaleType(ImageScaleType scaleType) {
            return imageScaleType(scaleType);
        }

        public Builder displayer(ImageDisplayer imageDisplayer) {
            displayer = imageDisplayer;
            return this;
        }

        /**
         * The set-prefixed names are aliases: each forwards to the matching setter above and
         * returns the same builder.
         */
        public Builder setLoadingImage(int imageRes) {
            return showImageOnLoading(imageRes);
        }

        public Builder setErrorImage(int imageRes) {
            return showImageOnFail(imageRes);
        }

        public Builder setResetBeforeLoading(boolean reset) {
            return resetViewBeforeLoading(reset);
        }

        public Builder setCacheInMemory(boolean cache) {
            return cacheInMemory(cache);
        }

        public Builder setCacheOnDisk(boolean cache) {
            return cacheOnDisk(cache);
        }

        public Builder setConsiderExif(boolean consider) {
            return considerExif(consider);
        }

        public Builder setBitmapConfig(Bitmap.Config config) {
            return bitmapConfig(config);
        }

        public Builder setScaleType(ImageScaleType scaleType) {
            return imageScaleType(scaleType);
        }

        public Builder setDisplayer(ImageDisplayer imageDisplayer) {
            return displayer(imageDisplayer);
        }

        /**
         * May be called again: each call makes a new instance from the builder's state at that
         * moment.
         */
        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
