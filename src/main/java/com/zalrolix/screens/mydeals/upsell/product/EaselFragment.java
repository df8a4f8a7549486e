package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The easel print designer.
 */
public class EaselFragment extends ProductDesignFragment {
}
