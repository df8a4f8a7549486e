package com.zalrolix.screens.mydeals.upsell.product.mask.model;

/**
 * The largest area a caption may grow into, as fractions of the canvas.
 */
public class MaskShadow {
    public float x;
    public float y;
    public float width = 1.0f;
    public float height = 1.0f;
}
