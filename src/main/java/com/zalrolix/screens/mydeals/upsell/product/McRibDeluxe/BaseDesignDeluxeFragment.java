package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The deluxe canvas designer: a single-photo designer for the canvas deal.
 */
public class BaseDesignDeluxeFragment extends ProductDesignFragment {
}
