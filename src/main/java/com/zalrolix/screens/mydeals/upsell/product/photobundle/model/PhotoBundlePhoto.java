package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * The photo shown in one slot of a photo bundle: the cart item (photo in MDCart) it comes from,
 * its pixel size and how it was edited for that slot.
 */
public class PhotoBundlePhoto {
    private String cartItemId;
    private String slotName;
    private int width;
    private int height;
    private MDPhotoEditHelper.MDImageMeta editInfo;

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public MDPhotoEditHelper.MDImageMeta getEditInfo() {
        return editInfo;
    }

    public void setEditInfo(MDPhotoEditHelper.MDImageMeta editInfo) {
        this.editInfo = editInfo;
    }
}
