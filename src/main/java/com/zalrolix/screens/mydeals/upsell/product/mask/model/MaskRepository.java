package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import java.util.ArrayList;

/**
 * The masks designed in this session, the one being designed, and whether the "add another" flow
 * is running.
 */
public class MaskRepository {
    private static final MaskRepository INSTANCE = new MaskRepository();

    private final ArrayList<MaskItem> items = new ArrayList<>();
    private MaskItem currentItem;
    private boolean addAnotherActive;

    public static MaskRepository getInstance() {
        return INSTANCE;
    }

    public ArrayList<MaskItem> getItems() {
        return items;
    }

    /**
     * The mask being designed; a new one (no template yet) when none is.
     */
    public MaskItem getCurrentItem() {
        if (currentItem == null) {
            currentItem = new MaskItem(null);
        }
        return currentItem;
    }

    public void setSelectedItem(MaskItem item) {
        currentItem = item;
    }

    /**
     * Keeps the mask in the session (once) and makes it the one being designed.
     */
    public void saveItem(MaskItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
        currentItem = item;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Whether the mask being designed has a photo or a caption.
     */
    public boolean hasEdits() {
        return currentItem != null && currentItem.hasEdits();
    }

    /**
     * Whether any mask of the session has a photo or a caption.
     */
    public boolean isCustomized() {
        for (MaskItem item : items) {
            if (item.hasEdits()) {
                return true;
            }
        }
        return hasEdits();
    }

    public boolean isAddAnotherActive() {
        return addAnotherActive;
    }

    public void setAddAnotherActive(boolean active) {
        addAnotherActive = active;
    }

    public void clear() {
        items.clear();
        currentItem = null;
        addAnotherActive = false;
    }
}
