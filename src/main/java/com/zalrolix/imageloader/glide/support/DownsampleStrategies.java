package com.zalrolix.imageloader.glide.support;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Glide downsample strategies that ImageLoader uses by name.
 */
public final class DownsampleStrategies {
    /** Decodes at the source size, for scale types that ask for no reduction. */
    public static final DownsampleStrategy NONE = DownsampleStrategy.NONE;

    private DownsampleStrategies() {
    }
}
