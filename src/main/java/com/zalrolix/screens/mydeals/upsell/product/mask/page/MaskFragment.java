package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The mask designer.
 */
public class MaskFragment extends ProductDesignFragment {
}
