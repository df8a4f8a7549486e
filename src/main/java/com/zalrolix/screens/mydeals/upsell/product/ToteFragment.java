package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The tote bag designer.
 */
public class ToteFragment extends ProductDesignFragment {
}
