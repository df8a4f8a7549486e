package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import java.util.HashMap;

/**
 * The dreamy pillows designed in this session, by template key, the one being ordered and the
 * product (size) chosen for it.
 */
public class DreamyCartModel {
    private static final DreamyCartModel INSTANCE = new DreamyCartModel();

    private final HashMap<String, DreamyItem> items = new HashMap<>();
    private DreamyItem item;
    private String selectedProductId;

    public static DreamyCartModel getInstance() {
        return INSTANCE;
    }

    /**
     * The pillow being ordered: the one last designed, or a new one without a template.
     */
    public DreamyItem getItem() {
        if (item == null) {
            item = new DreamyItem(null);
        }
        return item;
    }

    /**
     * The pillow designed on a template; created on first use, and it becomes the one ordered.
     */
    public DreamyItem getItem(String key) {
        DreamyItem found = items.get(key);
        if (found == null) {
            found = new DreamyItem(key);
            items.put(key, found);
        }
        item = found;
        return found;
    }

    public String getSelectedProductId() {
        return selectedProductId;
    }

    public void setSelectedProductId(String productId) {
        selectedProductId = productId;
    }

    public void clear() {
        items.clear();
        item = null;
        selectedProductId = null;
    }
}
