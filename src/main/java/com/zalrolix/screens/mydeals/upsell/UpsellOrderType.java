package com.zalrolix.screens.mydeals.upsell;

/**
 * How the upsell items are ordered: as an order of their own, as the first part of a split order,
 * or together with the print order.
 */
public enum UpsellOrderType {
    NEW_ORDER,
    SPLIT_FIRST_ORDER,
    NORMAL_ORDER
}
