package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

public class PillowItem {
}
