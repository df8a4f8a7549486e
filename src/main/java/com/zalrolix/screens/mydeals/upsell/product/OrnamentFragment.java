package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The ornament designer.
 */
public class OrnamentFragment extends ProductDesignFragment {
}
