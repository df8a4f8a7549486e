package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The pop sockets designed in this session, by product SKU key, and whether the "add another"
 * flow is running. A pop socket is a PopTop when its SKU key says so, a PopGrip otherwise.
 */
public class PopSocketRepository {
    private static final PopSocketRepository INSTANCE = new PopSocketRepository();

    private final LinkedHashMap<String, PopSocketItem> items = new LinkedHashMap<>();
    private String currentKey;
    private boolean addAnotherActive;
    private boolean fromAddAnother;

    public static PopSocketRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The pop socket of a product; created on first use, and it becomes the current one.
     */
    public PopSocketItem getItem(String key) {
        PopSocketItem item = items.get(key);
        if (item == null) {
            item = new PopSocketItem(key);
            items.put(key, item);
        }
        currentKey = key;
        return item;
    }

    public ArrayList<PopSocketItem> getItems() {
        return new ArrayList<>(items.values());
    }

    public boolean isCustomized() {
        for (PopSocketItem item : items.values()) {
            if (!item.getPhotos().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPoptop() {
        return currentKey != null && currentKey.toLowerCase().contains("poptop");
    }

    public boolean isAddAnotherActive() {
        return addAnotherActive;
    }

    public void setAddAnotherActive(boolean active) {
        addAnotherActive = active;
    }

    public void setFromAddAnother(boolean fromAddAnother) {
        this.fromAddAnother = fromAddAnother;
    }

    public void clear() {
        items.clear();
        currentKey = null;
        addAnotherActive = false;
        fromAddAnother = false;
    }
}
