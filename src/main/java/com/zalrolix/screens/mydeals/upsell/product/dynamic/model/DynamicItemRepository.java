package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The dynamic items being designed, kept per product id and, within a product, by item key. The
 * current product is the one set last. persist writes an item to the app's preferences, and
 * getItem reads it back from there when it is no longer in memory.
 */
public class DynamicItemRepository {
    private static final String PREFS = "dynamic_items";
    private static DynamicItemRepository instance;

    private final HashMap<String, HashMap<String, DynamicItem>> itemsByProduct = new HashMap<>();
    private String productId = "";
    private boolean addAnotherActive;
    private boolean fromAddAnother;
    private boolean syncing;

    public static synchronized DynamicItemRepository getInstance() {
        if (instance == null) {
            instance = new DynamicItemRepository();
        }
        return instance;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? "" : productId;
    }

    /**
     * The items of the current product; created empty on first use.
     */
    public HashMap<String, DynamicItem> getItemMap() {
        HashMap<String, DynamicItem> items = itemsByProduct.get(productId);
        if (items == null) {
            items = new HashMap<>();
            itemsByProduct.put(productId, items);
        }
        return items;
    }

    public HashMap<String, DynamicItem> getItems() {
        return getItemMap();
    }

    public boolean hasProduct(String productId) {
        return itemsByProduct.containsKey(productId);
    }

    public void putItems(String productId, HashMap<String, DynamicItem> items) {
        itemsByProduct.put(productId, items);
    }

    public void clearItems(String productId) {
        HashMap<String, DynamicItem> items = itemsByProduct.get(productId);
        if (items != null) {
            items.clear();
        }
    }

    public void removeItemsFor(String productId) {
        itemsByProduct.remove(productId);
    }

    public void clear() {
        itemsByProduct.clear();
        addAnotherActive = false;
        fromAddAnother = false;
    }

    /**
     * An item of the current product, or the one last persisted under that key.
     */
    public DynamicItem getItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        DynamicItem item = getItemMap().get(key);
        if (item == null) {
            item = restore(key);
            if (item != null) {
                getItemMap().put(key, item);
            }
        }
        return item;
    }

    /**
     * Looks in every product, the current one first.
     */
    public DynamicItem findItem(String key) {
        DynamicItem item = getItem(key);
        if (item != null) {
            return item;
        }
        for (HashMap<String, DynamicItem> items : itemsByProduct.values()) {
            if (items.containsKey(key)) {
                return items.get(key);
            }
        }
        return null;
    }

    public void put(String key, DynamicItem item) {
        getItemMap().put(key, item);
    }

    /**
     * Keeps the item under its template's key, the key the designer page looks it up by.
     */
    public void save(DynamicItem item) {
        put(item.getTemplateId(), item);
    }

    public void remove(DynamicItem item) {
        HashMap<String, DynamicItem> items = getItemMap();
        for (Map.Entry<String, DynamicItem> entry : items.entrySet()) {
            if (entry.getValue() == item) {
                items.remove(entry.getKey());
                prefs().edit().remove(entry.getKey()).apply();
                break;
            }
        }
    }

    public void persist(String key) {
        DynamicItem item = getItemMap().get(key);
        if (item != null) {
            prefs().edit().putString(key, item.toJson().toString()).apply();
        }
    }

    private DynamicItem restore(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            DynamicItem item = new DynamicItem();
            item.fromJson(new JSONObject(json));
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SharedPreferences prefs() {
        return AppConfig.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True once any item of the current product has a template chosen.
     */
    public boolean isCustomized() {
        for (DynamicItem item : getItemMap().values()) {
            if (item != null && !TextUtils.isEmpty(item.getTemplateId())) {
                return true;
            }
        }
        return false;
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

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }
}
