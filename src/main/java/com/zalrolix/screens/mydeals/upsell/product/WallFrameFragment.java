package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The wall frame designer.
 */
public class WallFrameFragment extends ProductDesignFragment {
}
