package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import java.util.HashMap;

/**
 * The photo bundles being designed, by template id; an item is created the first time its
 * template is asked for.
 */
public class PhotoBundleRepository {
    private static PhotoBundleRepository instance;
    private final HashMap<String, PhotoBundleItem> items = new HashMap<>();

    public static synchronized PhotoBundleRepository getInstance() {
        if (instance == null) {
            instance = new PhotoBundleRepository();
        }
        return instance;
    }

    public PhotoBundleItem getItem(String templateId) {
        PhotoBundleItem item = items.get(templateId);
        if (item == null) {
            item = new PhotoBundleItem();
            items.put(templateId, item);
        }
        return item;
    }

    public void clear() {
        items.clear();
    }
}
