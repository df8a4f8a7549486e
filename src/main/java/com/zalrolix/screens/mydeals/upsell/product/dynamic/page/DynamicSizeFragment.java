package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The size step of a dynamic product shown as a single-photo page.
 */
public class DynamicSizeFragment extends ProductDesignFragment {
}
