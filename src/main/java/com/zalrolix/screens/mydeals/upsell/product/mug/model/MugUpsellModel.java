package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import java.util.HashMap;

/**
 * The mugs designed in this session, by template key.
 */
public class MugUpsellModel {
    private static final MugUpsellModel INSTANCE = new MugUpsellModel();

    private final HashMap<String, MugItem> items = new HashMap<>();

    public static MugUpsellModel getInstance() {
        return INSTANCE;
    }

    /**
     * The mug designed on a template; created on first use.
     */
    public MugItem getItem(String key) {
        MugItem item = items.get(key);
        if (item == null) {
            item = new MugItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void reset() {
        items.clear();
    }
}
