package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;

import java.util.HashMap;

/**
 * A dreamy (fleece) pillow: a pillow design with the size chosen (by product id), the count of
 * each size and the edit of its photo.
 */
public class DreamyItem extends PillowItem {
    private String productId;
    private final HashMap<String, Integer> quantities = new HashMap<>();
    private final MDPhotoEditHelper editInfo = new MDPhotoEditHelper();

    public DreamyItem(String templateId) {
        super(templateId);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The campaign's product of the chosen size, or null.
     */
    public MyDealsUpsellManager.UpsellProduct getProduct() {
        return DreamyProductManager.getInstance().findProduct(productId);
    }

    public int getQuantity(String productId) {
        Integer quantity = quantities.get(productId);
        return quantity == null ? 0 : quantity;
    }

    public void setQuantity(String productId, int quantity) {
        quantities.put(productId, quantity);
    }

    public MDPhotoEditHelper getEditInfo() {
        return editInfo;
    }
}
