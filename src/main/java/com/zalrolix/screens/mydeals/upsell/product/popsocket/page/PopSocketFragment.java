package com.zalrolix.screens.mydeals.upsell.product.popsocket.page;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The pop socket designer.
 */
public class PopSocketFragment extends ProductDesignFragment {
}
