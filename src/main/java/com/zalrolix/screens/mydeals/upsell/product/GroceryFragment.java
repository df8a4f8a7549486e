package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The grocery bag designer.
 */
public class GroceryFragment extends ProductDesignFragment {
}
