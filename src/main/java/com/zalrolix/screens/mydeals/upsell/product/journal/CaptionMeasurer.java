package com.zalrolix.screens.mydeals.upsell.product.journal;

public class CaptionMeasurer {
}
