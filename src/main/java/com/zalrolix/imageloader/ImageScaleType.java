package com.zalrolix.imageloader;

/**
 * How a decoded image is reduced towards the target size; ImageLoader maps each to a Glide
 * downsample strategy.
 */
public enum ImageScaleType {
    NONE,
    NONE_SAFE,
    IN_SAMPLE_POWER_OF_2,
    IN_SAMPLE_INT,
    EXACTLY,
    EXACTLY_STRETCHED
}
