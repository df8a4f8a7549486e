package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The T-shirt designer.
 */
public class TShirtFragment extends ProductDesignFragment {
}
