package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pop socket template: its name, its photo slots by id and the overlay drawn over it.
 */
public class PopSocketTemplate {
    private final String name;
    private final HashMap<String, PopSocketPriceInfo> slots = new HashMap<>();
    String overlay;

    public PopSocketTemplate(String name, JSONObject json) {
        this.name = name;
        JSONObject slotsObj = json.optJSONObject("slots");
        JSONArray ids = slotsObj == null ? null : slotsObj.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject slot = slotsObj.optJSONObject(ids.optString(i));
            if (slot != null) {
                slots.put(ids.optString(i), new PopSocketPriceInfo(slot));
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The slot with that id; an unknown id gives a slot at the centre.
     */
    public PopSocketPriceInfo getSlot(String slotId) {
        PopSocketPriceInfo slot = slots.get(slotId);
        return slot != null ? slot : new PopSocketPriceInfo(new JSONObject());
    }
}
