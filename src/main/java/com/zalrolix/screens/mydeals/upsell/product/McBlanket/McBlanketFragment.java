package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

/**
 * The blanket designer.
 */
public class McBlanketFragment extends BaseDesignBlanketFragment {
}
