package com.zalrolix.mydeaslib;

/**
 * Where a my-deals or holiday card flow was opened from.
 */
public enum MyDealsSource {
    mydeals,
    drawer,
    drawer_holidaycard,
    pcu,
    pcu_deeplink,
    push_notification,
    promo_overlay
}
