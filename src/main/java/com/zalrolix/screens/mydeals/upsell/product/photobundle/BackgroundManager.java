package com.zalrolix.screens.mydeals.upsell.product.photobundle;

public class BackgroundManager {
}
