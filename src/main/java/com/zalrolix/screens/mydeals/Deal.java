package com.zalrolix.screens.mydeals;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

/**
 * One choice of a deal the user can pick (a size, a depth...): the catalog product it stands for.
 */
public class Deal implements java.io.Serializable {
    protected MyDealsUpsellManager.UpsellProduct product;

    public Deal() {
    }

    public Deal(MyDealsUpsellManager.UpsellProduct product) {
        this.product = product;
    }

    public MyDealsUpsellManager.UpsellProduct getProduct() {
        return product;
    }

    public void setProduct(MyDealsUpsellManager.UpsellProduct product) {
        this.product = product;
    }

    public String getProductId() {
        return product != null ? product.getId() : null;
    }

    public String getKey() {
        return product != null ? product.getSkuKey() : null;
    }
}
