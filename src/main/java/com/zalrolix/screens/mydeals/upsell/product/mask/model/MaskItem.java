package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.text.TextUtils;

import com.zalrolix.common.MDCart;

import java.util.ArrayList;

/**
 * One mask being designed on a template: its photos, caption and colour, and the cart items
 * (photos in MDCart) it uses. Its size and counts are those chosen in the mask cart.
 */
public class MaskItem {
    private final String templateId;
    private String color;
    private String cartItemId;
    private final ArrayList<MaskPhoto> photos = new ArrayList<>();
    private final ArrayList<MaskCaption> captions = new ArrayList<>();
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

    public MaskItem(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getColor() {
        return color;
    }

    public void addPhoto(MaskPhoto photo) {
        photos.add(photo);
    }

    public ArrayList<MaskPhoto> getPhotos() {
        return photos;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /**
     * The cart item whose preview stands for the mask.
     */
    public String getPreviewItemId() {
        return cartItemId;
    }

    /**
     * The first caption; created empty on first use.
     */
    public MaskCaption getCaption() {
        if (captions.isEmpty()) {
            captions.add(new MaskCaption());
        }
        return captions.get(0);
    }

    /**
     * A caption the mask does not have counts as valid; a blank one does not.
     */
    public boolean isCaptionValid(int index) {
        if (index < 0 || index >= captions.size()) {
            return true;
        }
        return !captions.get(index).isBlank();
    }

    /**
     * The size chosen in the mask cart.
     */
    public String getSizeKey() {
        return MaskCartModel.getInstance().getSelectedProductId();
    }

    public int getCount(String sizeKey) {
        return TextUtils.isEmpty(sizeKey) ? 0 : MaskCartModel.getInstance().getQuantity(sizeKey);
    }

    boolean hasEdits() {
        return !photos.isEmpty() || (!captions.isEmpty() && !captions.get(0).isBlank());
    }
}
