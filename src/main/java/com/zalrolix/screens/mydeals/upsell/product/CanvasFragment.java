package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The canvas designer.
 */
public class CanvasFragment extends ProductDesignFragment {
}
