package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import java.util.HashMap;

/**
 * The blankets designed in this session, by design id, the design being ordered and the SKU key
 * it is ordered under.
 */
public class BlanketCartModel {
    private static final BlanketCartModel INSTANCE = new BlanketCartModel();

    private final HashMap<String, BlanketItem> items = new HashMap<>();
    private String currentId;
    private String itemKey;

    public static BlanketCartModel getInstance() {
        return INSTANCE;
    }

    /**
     * The blanket of a design; created on first use, and it becomes the one ordered.
     */
    public BlanketItem getItem(String designId) {
        BlanketItem item = items.get(designId);
        if (item == null) {
            item = new BlanketItem();
            items.put(designId, item);
        }
        currentId = designId;
        return item;
    }

    /**
     * The blanket being ordered (a new one without a design before any is chosen).
     */
    public BlanketItem getItem() {
        return getItem(currentId);
    }

    /**
     * The design id of the blanket being ordered.
     */
    public String getCurrentId() {
        return currentId;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void clear() {
        items.clear();
        currentId = null;
        itemKey = null;
    }
}
