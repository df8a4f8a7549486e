package com.zalrolix.views.dialog.option;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;

/**
 * A size choice of the dreamy (fleece) products.
 */
public class DreamySelectableOption extends SelectableOption {
    public DreamySelectableOption(UpsellProduct product) {
        super(product);
    }
}
