package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.text.TextUtils;

import com.zalrolix.common.MDCart;

import java.util.ArrayList;

/**
 * A photo bundle being designed: one photo per slot (all from the same cart item) and that cart
 * item.
 */
public class PhotoBundleItem {
    private final ArrayList<PhotoBundlePhoto> photos = new ArrayList<>();
    private MDCart.MDCartItem cartItem;

    public ArrayList<PhotoBundlePhoto> getPhotos() {
        return photos;
    }

    public void addPhoto(PhotoBundlePhoto photo) {
        photos.add(photo);
    }

    /**
     * The photo of a slot, or null when the slot has none.
     */
    public PhotoBundlePhoto getPhoto(String slotName) {
        for (PhotoBundlePhoto photo : photos) {
            if (TextUtils.equals(slotName, photo.getSlotName())) {
                return photo;
            }
        }
        return null;
    }

    public void setCartItem(MDCart.MDCartItem cartItem) {
        this.cartItem = cartItem;
    }

    public MDCart.MDCartItem getCartItem() {
        return cartItem;
    }

    /**
     * Drops the photos and the cart item, for a new photo to start from.
     */
    public void clear() {
        photos.clear();
        cartItem = null;
    }
}
