package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The base of the blanket designers: a single-photo designer for the blanket deal.
 */
public class BaseDesignBlanketFragment extends ProductDesignFragment {
}
