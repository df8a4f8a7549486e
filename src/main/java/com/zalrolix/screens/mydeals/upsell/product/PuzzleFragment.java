package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The puzzle designer.
 */
public class PuzzleFragment extends ProductDesignFragment {
}
