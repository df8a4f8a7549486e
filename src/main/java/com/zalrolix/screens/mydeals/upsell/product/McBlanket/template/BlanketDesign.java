package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A blanket design in one size: its id and name, the size ("50x60"), the SKU key it is priced and
 * ordered under, and its photo slots.
 */
public class BlanketDesign {
    private final String id;
    private final String name;
    private final String size;
    private final String key;
    private final HashMap<String, BlanketPriceInfo> slots = new HashMap<>();

    public BlanketDesign(String id, String name, String size, JSONObject json) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.key = json.optString("key");
        JSONObject slotsObj = json.optJSONObject("slots");
        JSONArray ids = slotsObj == null ? null : slotsObj.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject slot = slotsObj.optJSONObject(ids.optString(i));
            if (slot != null) {
                slots.put(ids.optString(i), new BlanketPriceInfo(slot));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getKey() {
        return key;
    }

    /**
     * The slot with that id; an unknown id gives a slot at the centre.
     */
    public BlanketPriceInfo getSlot(String slotId) {
        BlanketPriceInfo slot = slots.get(slotId);
        return slot != null ? slot : new BlanketPriceInfo(new JSONObject());
    }
}
