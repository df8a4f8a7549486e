package com.zalrolix.views.dialog.option;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;

/**
 * One choice of an option sheet: the product it stands for.
 */
public class SelectableOption {
    private final UpsellProduct product;

    public SelectableOption(UpsellProduct product) {
        this.product = product;
    }

    public UpsellProduct getProduct() {
        return product;
    }
}
