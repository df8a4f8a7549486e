package com.zalrolix.screens.mydeals.upsell;

/**
 * Material thickness of a deluxe sku; declaration order is the order the choices are listed in.
 */
public enum Thickness {
    THIN,
    THICK
}
