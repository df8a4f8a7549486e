package com.zalrolix.screens.mydeals.list;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The template of a dynamic deal as the deals list shows it: its slot layouts by name
 * ("portrait", "landscape"...) with the default one, and the elements placed on it, the photo
 * elements being the photo slots.
 */
public class DynamicLayoutGroup {

    /**
     * An element of the template: its id and type and its rectangle, in units of which ratio make
     * one cell.
     */
    public static class Element {
        public String id;
        public String type;
        public float left;
        public float top;
        public float right;
        public float bottom;
        public float ratio = 1.0f;
        public float[] offsets = new float[0];

        public boolean isPhoto() {
            return "photo".equals(type);
        }
    }

    private final LinkedHashMap<String, SlotLayout> layouts = new LinkedHashMap<>();
    private String defaultName;
    private final List<Element> elements = new ArrayList<>();

    /**
     * Reads {"default": name, "layouts": {name: slot layout...}, "elements": [...]}; null for null.
     */
    public static DynamicLayoutGroup fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        DynamicLayoutGroup group = new DynamicLayoutGroup();
        JSONObject layouts = json.optJSONObject("layouts");
        if (layouts != null) {
            for (Iterator<String> it = layouts.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject layout = layouts.optJSONObject(name);
                if (layout != null) {
                    group.layouts.put(name, SlotLayout.fromJson(layout));
                }
            }
        }
        group.defaultName = json.optString("default", null);
        JSONArray array = json.optJSONArray("elements");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject elementJson = array.optJSONObject(i);
            if (elementJson == null) {
                continue;
            }
            Element element = new Element();
            element.id = elementJson.optString("id", null);
            element.type = elementJson.optString("type", "photo");
            element.left = (float) elementJson.optDouble("left", 0);
            element.top = (float) elementJson.optDouble("top", 0);
            element.right = (float) elementJson.optDouble("right", 0);
            element.bottom = (float) elementJson.optDouble("bottom", 0);
            element.ratio = (float) elementJson.optDouble("ratio", 1.0);
            JSONArray offsets = elementJson.optJSONArray("offsets");
            if (offsets != null) {
                element.offsets = new float[offsets.length()];
                for (int j = 0; j < offsets.length(); j++) {
                    element.offsets[j] = (float) offsets.optDouble(j, 0);
                }
            }
            group.elements.add(element);
        }
        return group;
    }

    public List<SlotLayout> getLayouts() {
        return new ArrayList<>(layouts.values());
    }

    public SlotLayout getLayout(String name) {
        return layouts.get(name);
    }

    /**
     * The layout named default, else the first one; null without layouts.
     */
    public SlotLayout getDefaultLayout() {
        SlotLayout layout = defaultName != null ? layouts.get(defaultName) : null;
        if (layout == null && !layouts.isEmpty()) {
            layout = layouts.values().iterator().next();
        }
        return layout;
    }

    public List<Element> getElements() {
        return elements;
    }

    /**
     * The photo elements, in order.
     */
    public List<Element> getPhotos() {
        List<Element> photos = new ArrayList<>();
        for (Element e : elements) {
            if (e.isPhoto()) {
                photos.add(e);
            }
        }
        return photos;
    }

    /**
     * The ids of all elements.
     */
    public List<String> getSlots() {
        List<String> slots = new ArrayList<>();
        for (Element e : elements) {
            slots.add(e.id);
        }
        return slots;
    }
}
