package com.zalrolix.imageloader.core;

import android.widget.ImageView;

/**
 * How an image fits its target: inside it whole, or cropped to fill it.
 */
public enum ViewScaleType {
    FIT_INSIDE,
    CROP;

    /**
     * FIT_CENTER, FIT_XY, FIT_START, FIT_END and CENTER_INSIDE show the whole image; the other
     * scale types crop.
     */
    public static ViewScaleType fromImageView(ImageView imageView) {
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            case MATRIX:
            case CENTER:
            case CENTER_CROP:
            default:
                return CROP;
        }
    }
}
