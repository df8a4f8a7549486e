package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The plate designer.
 */
public class PlateFragment extends ProductDesignFragment {
}
