package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

public class PhotoBundleView {
}
