package com.zalrolix.screens.mydeals.upsell.product.mug.model;

/**
 * Which mugs a mug deep link may offer ("limit" parameter, lower case); all of them unless the link
 * limits it.
 */
public enum MugLimit {
    all
}
