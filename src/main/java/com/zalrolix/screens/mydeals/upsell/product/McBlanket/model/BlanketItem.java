package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;

import java.util.ArrayList;

/**
 * A blanket being designed on a design: the product (size) chosen, the count ordered, its photos
 * and the cart items (photos in MDCart) they show.
 */
public class BlanketItem {
    private String productId;
    private int quantity = 1;
    private final ArrayList<BlanketPhoto> photos = new ArrayList<>();
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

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
        return BlanketProductManager.getInstance().findProduct(productId);
    }

    /**
     * The SKU key of the chosen size, or null before one is chosen.
     */
    public String getSizeKey() {
        MyDealsUpsellManager.UpsellProduct product = getProduct();
        return product == null ? null : product.getSkuKey();
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void addPhoto(BlanketPhoto photo) {
        photos.add(photo);
    }

    public ArrayList<BlanketPhoto> getPhotos() {
        return photos;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }
}
