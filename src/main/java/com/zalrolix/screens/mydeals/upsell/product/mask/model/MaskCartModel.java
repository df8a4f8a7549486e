/*
 * Holds, in one shared instance, the chosen mask product id and a count per product id; the chosen
 * id is looked up in the mask campaign's product list on each call, and clear resets both.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;

import java.util.HashMap;

/**
 * The mask cart: the mask size chosen (by product id) and the count ordered of each size.
 */
public class MaskCartModel {
    private static final MaskCartModel INSTANCE = new MaskCartModel();

    private final HashMap<String, Integer> quantities = new HashMap<>();
    private String selectedProductId;

    public static MaskCartModel getInstance() {
        return INSTANCE;
    }

    public String getSelectedProductId() {
        return selectedProductId;
    }

    public void setSelectedProductId(String productId) {
        selectedProductId = productId;
    }

    /**
     * The campaign's product with the chosen product id, or null.
     */
    public MyDealsUpsellManager.UpsellProduct getSelectedProduct() {
        // Linear search in campaign order; TextUtils.equals treats two nulls as equal, so a null
        // selection matches a product whose id is null.
        for (MyDealsUpsellManager.UpsellProduct product : MaskMcProductHelper.getInstance().getProducts()) {
            if (TextUtils.equals(selectedProductId, product.getProductId())) {
                return product;
            }
        }
        return null;
    }

    public int getQuantity(String productId) {
        Integer quantity = quantities.get(productId);
        // Ids never set read as 0.
        return quantity == null ? 0 : quantity;
    }

    public void setQuantity(String productId, int quantity) {
        // Overwrites any earlier count; a count of 0 is stored, not removed.
        quantities.put(productId, quantity);
    }

    public void clear() {
        quantities.clear();
        selectedProductId = null;
    }
}
