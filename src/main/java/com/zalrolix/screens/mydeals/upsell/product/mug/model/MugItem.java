package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.repository.PreferencesRepository;

import java.util.ArrayList;

/**
 * One mug being designed on a template: its photos, captions, colour and the cart items (photos in
 * MDCart) it uses.
 */
public class MugItem {
    private final String templateId;
    private String color;
    private final ArrayList<MugPhoto> photos = new ArrayList<>();
    private final ArrayList<MugCaption> captions = new ArrayList<>();
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

    public MugItem(String templateId) {
        this.templateId = templateId;
    }

    public MugTemplate getTemplate() {
        return PreferencesRepository.getInstance().getMugTemplate(templateId);
    }

    public String getColor() {
        return color;
    }

    public void addPhoto(MugPhoto photo) {
        photos.add(photo);
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    public ArrayList<MugCaption> getCaptions() {
        return captions;
    }

    /**
     * The first caption; created empty on first use.
     */
    public MugCaption getFirstCaption() {
        if (captions.isEmpty()) {
            captions.add(new MugCaption());
        }
        return captions.get(0);
    }

    /**
     * Whether the user changed any caption's text.
     */
    public boolean isTextEdited() {
        for (MugCaption caption : captions) {
            if (caption.isEdited()) {
                return true;
            }
        }
        return false;
    }
}
