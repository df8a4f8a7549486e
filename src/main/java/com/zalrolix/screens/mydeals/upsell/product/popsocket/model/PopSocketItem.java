package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.ArrayList;

/**
 * One pop socket being designed: the product (size) it is for, keyed by that product's SKU key,
 * its photos and the cart items (photos in MDCart) they show.
 */
public class PopSocketItem {
    private final String key;
    private int count = 1;
    private final ArrayList<PopSocketPhoto> photos = new ArrayList<>();
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

    public PopSocketItem(String key) {
        this.key = key;
    }

    /**
     * The template is the one of the product's SKU key.
     */
    public String getTemplateId() {
        return key;
    }

    public String getSizeKey() {
        return key;
    }

    public MyDealsUpsellManager.UpsellProduct getProduct() {
        return MyDealsUpsellManager.getInstance().getProduct(key);
    }

    public int getCount() {
        return count;
    }

    public void addPhoto(PopSocketPhoto photo) {
        photos.add(photo);
    }

    public ArrayList<PopSocketPhoto> getPhotos() {
        return photos;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    /**
     * The cart item of the first photo, whose preview stands for the pop socket.
     */
    public String getPreviewItemId() {
        return photos.isEmpty() ? null : photos.get(0).getPhotoId();
    }
}
