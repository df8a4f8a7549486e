package com.zalrolix.screens.mydeals.upsell.product.mask;

/**
 * Caption fitting for mask-style templates.
 */
public class MaskHelper {

    /**
     * What fitting a caption gives: the part of the text that fits, and whether a multi-line
     * caption still overflows its area.
     */
    public static class MaskResult {
        public String text;
        public boolean overflow;
    }
}
