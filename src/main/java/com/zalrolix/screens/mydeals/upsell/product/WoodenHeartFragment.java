package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The wooden heart designer.
 */
public class WoodenHeartFragment extends ProductDesignFragment {
}
