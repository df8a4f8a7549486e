package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

/**
 * Where a photo bundle's frame drawable is laid out, in template pixels.
 */
public class PhotoBundleLayoutParams {
    public int templateResId;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
