package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The photo tile designer.
 */
public class TileFragment extends ProductDesignFragment {
}
