package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The gift box designer.
 */
public class GiftBoxFragment extends ProductDesignFragment {
}
