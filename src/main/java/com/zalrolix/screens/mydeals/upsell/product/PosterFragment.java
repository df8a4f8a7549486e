package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The poster designer.
 */
public class PosterFragment extends ProductDesignFragment {
}
