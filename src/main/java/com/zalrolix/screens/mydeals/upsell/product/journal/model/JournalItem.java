package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;

import java.util.ArrayList;

/**
 * One journal being designed, keyed by the id of its template. It holds the cover photo and
 * caption, the cart items (sizes) chosen for it and the count ordered.
 */
public class JournalItem {
    private final String uid;
    private String productId;
    private String sizeCode;
    private String localCartItemId;
    private String cartItemId;
    private String colorSource;
    private int count;
    private boolean active = true;
    private final ArrayList<MDCartItem> cartItems = new ArrayList<>();
    private final ArrayList<JournalPhoto> photos = new ArrayList<>();
    private final ArrayList<JournalCaption> captions = new ArrayList<>();

    public JournalItem(String templateId) {
        this.uid = templateId;
        // The cover shows a caption the item holds (its template's default text until one is written).
        if (getTemplate() != null && !getTemplate().getCaptionSlots().isEmpty()) {
            getCaption();
        }
    }

    public String getUid() {
        return uid;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    /**
     * The cart item (the photo in MDCart) last placed on the journal.
     */
    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    public void setLocalCartItemId(String localCartItemId) {
        this.localCartItemId = localCartItemId;
    }

    /**
     * The id of the cart entry this journal was added to the cart as.
     */
    public String getCartItemId() {
        return localCartItemId;
    }

    /**
     * The size chosen for the journal: its first cart item.
     */
    public MDCartItem getSize() {
        return getCartItemAt(0);
    }

    public ArrayList<MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCartItem item) {
        cartItems.add(item);
    }

    public MDCartItem getCartItemAt(int index) {
        return hasCartItem(index) ? cartItems.get(index) : null;
    }

    public boolean hasCartItem(int index) {
        return index >= 0 && index < cartItems.size() && cartItems.get(index) != null;
    }

    public ArrayList<JournalPhoto> getPhotos() {
        return photos;
    }

    public void addPhoto(JournalPhoto photo) {
        photos.add(photo);
    }

    /**
     * The cover photo, which holds the edit of the photo; created on first use.
     */
    public JournalPhoto getPhotoEdit() {
        if (photos.isEmpty()) {
            photos.add(new JournalPhoto());
        }
        return photos.get(0);
    }

    public ArrayList<JournalCaption> getCaptions() {
        return captions;
    }

    /**
     * The cover caption; created empty with the item when its template has a caption slot, else on
     * first use.
     */
    public JournalCaption getCaption() {
        if (captions.isEmpty()) {
            captions.add(new JournalCaption());
        }
        return captions.get(0);
    }

    /**
     * The cart item of the cover photo, whose preview stands for the journal.
     */
    public String getPreviewItemId() {
        return photos.isEmpty() ? null : photos.get(0).getPhotoId();
    }

    /**
     * A caption the journal does not have counts as valid; an empty one does not.
     */
    public boolean isCaptionValid(int index) {
        if (index < 0 || index >= captions.size()) {
            return true;
        }
        String text = captions.get(index).getText();
        return text != null && !text.isEmpty();
    }

    public String getColorSource() {
        return colorSource;
    }

    public void setColorSource(String colorSource) {
        this.colorSource = colorSource;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Drops the design: photos, captions and chosen cart items go, and the item is no longer
     * active.
     */
    public void discard() {
        photos.clear();
        captions.clear();
        cartItems.clear();
        count = 0;
        active = false;
    }

    /**
     * The template this journal is designed on (its uid is the template's id).
     */
    public JournalTemplate getTemplate() {
        return (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(uid);
    }

    /**
     * The sample mask of one of the template's colour sources.
     */
    public String getSampleMaskUrl(String colorSource) {
        JournalTemplate.ColorSource cs = getTemplate() == null ? null : getTemplate().getColorSource(colorSource);
        return cs == null ? null : cs.sampleMaskUrl;
    }

    /**
     * The caption colour of one of the template's colour sources, black when it has none.
     */
    public int getTextColor(String colorSource) {
        JournalTemplate.ColorSource cs = getTemplate() == null ? null : getTemplate().getColorSource(colorSource);
        if (cs == null || cs.textColor == null || cs.textColor.isEmpty()) {
            return android.graphics.Color.BLACK;
        }
        return android.graphics.Color.parseColor(cs.textColor);
    }
}
