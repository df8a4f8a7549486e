package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

public class McRibDeluxeParam {
}
