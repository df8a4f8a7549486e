package com.zalrolix.screens.mydeals.upsell.product;

public class GiftBoxFragment {
}
