/*
 * Holds one photo slot's placement and settings, filled from template JSON by the JSON constructor
 * or from another slot by copyFrom. toJson writes the same keys the JSON constructor reads. A
 * round trip through JSON therefore keeps only those fields and the corner radii. The other fields
 * live only in memory and pass on only through copyFrom. clearHandles resets the four handle flags
 * together.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One photo slot of a template layout. Position and size are fractions of the canvas (x 0.15 on a
 * 4000 px wide canvas is 600 px). The handle flags are set by the page view while a slot edge is
 * dragged.
 */
public class DynamicPhotoSlot {
    public static final String requiredKey = "is_required";
    public static final String lockedKey = "is_locked";
    public static final String textKey = "default_text";
    public static final String firstFlagKey = "first_flag";
    public static final String secondFlagKey = "second_flag";
    public static final String extraTextKey = "extra_text";

    public String name;
    public float x;
    public float y;
    public float width;
    public float height;
    public float slotRotate;
    /**
     * This starts as an empty array rather than null, and stays empty when the JSON has no
     * corner_radii, so toJson's loop writes an empty array.
     */
    public float[] cornerRadii = new float[0];
    public float addImageScale = 1.0f;
    public int needWidth;
    public int needHeight;
    public float sizeWidth;
    public float sizeHeight;

    public String mirrorName;
    public boolean mirrorEditable;
    public String maskUrl;
    public boolean firstFlag;
    public boolean secondFlag;
    public String extraText;
    public boolean isRequired;
    public boolean isLocked;
    public String defaultText;

    public String label;
    public String note;
    public String groupId;
    public boolean groupMaster;
    /**
     * The JSON constructor does not read these four, so a parsed slot keeps snapshotAllowed true
     * and the other three false.
     */
    public boolean isGroup;
    public boolean noPadding;
    public boolean snapshotAllowed = true;
    public boolean snapshotBlocked;
    public String presetImage;
    public boolean replaceable = true;
    public boolean includeBundle;
    public String sourceSlot;

    public boolean handleLeft;
    public boolean handleTop;
    public boolean handleRight;
    public boolean handleBottom;

    public DynamicPhotoSlot() {
    }

    public DynamicPhotoSlot(DynamicPhotoSlot other) {
        copyFrom(other);
    }

    /**
     * Reads what toJson writes; a missing name stays empty, which callers treat as dirty data.
     */
    public DynamicPhotoSlot(JSONObject json) {
        name = json.optString("name");
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        // A missing w or h defaults to 1, the full canvas: with x 0 and w 1 on a 4000 px canvas,
        // the slot spans all 4000 px.
        width = (float) json.optDouble("w", 1);
        height = (float) json.optDouble("h", 1);
        slotRotate = (float) json.optDouble("rotation", 0);
        addImageScale = (float) json.optDouble("add_image_scale", 1);
        // optString with no fallback gives an empty string for an absent key, so parsed string
        // fields are never null.
        mirrorName = json.optString("mirror_name");
        maskUrl = json.optString("mask_url");
        label = json.optString("label");
        note = json.optString("note");
        groupId = json.optString("group_id");
        groupMaster = json.optBoolean("group_master", false);
        presetImage = json.optString("preset_image");
        replaceable = json.optBoolean("replaceable", true);
        includeBundle = json.optBoolean("include_bundle", false);
        sourceSlot = json.optString("source_slot");
        JSONArray radii = json.optJSONArray("corner_radii");
        if (radii != null) {
            cornerRadii = new float[radii.length()];
            for (int i = 0; i < radii.length(); i++) {
                // A missing or non-numeric entry becomes 0, so [4, "x"] reads as {4, 0}.
                cornerRadii[i] = (float) radii.optDouble(i, 0);
            }
        }
    }

    /**
     * Returns null when the slot has no name, so callers can drop it.
     */
    public JSONObject toJson() {
        // A slot parsed from JSON without a name has an empty name here, so the round trip drops
        // it rather than writing a nameless slot.
        if (name == null || name.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            // Floats widen to double when written, and the JSON constructor casts them back to
            // float, so 0.15f reads back as the same 0.15f.
            json.put("x", x);
            json.put("y", y);
            json.put("w", width);
            json.put("h", height);
            json.put("rotation", slotRotate);
            json.put("add_image_scale", addImageScale);
            // org.json drops a key whose value is null, so an unset string field is left out and
            // reads back as an empty string.
            json.put("mirror_name", mirrorName);
            json.put("mask_url", maskUrl);
            json.put("label", label);
            json.put("note", note);
            json.put("group_id", groupId);
            json.put("group_master", groupMaster);
            json.put("preset_image", presetImage);
            json.put("replaceable", replaceable);
            json.put("include_bundle", includeBundle);
            json.put("source_slot", sourceSlot);
            JSONArray radii = new JSONArray();
            for (float r : cornerRadii) {
                radii.put(r);
            }
            json.put("corner_radii", radii);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Copies every setting of another slot (the page view tries a resize on copies before
     * applying it). The corner radii array is shared.
     */
    public void copyFrom(DynamicPhotoSlot other) {
        name = other.name;
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        slotRotate = other.slotRotate;
        // Setting an element through either slot changes it for both. Assigning a new array to one
        // slot leaves the other on the old array.
        cornerRadii = other.cornerRadii;
        addImageScale = other.addImageScale;
        needWidth = other.needWidth;
        needHeight = other.needHeight;
        sizeWidth = other.sizeWidth;
        sizeHeight = other.sizeHeight;
        mirrorName = other.mirrorName;
        mirrorEditable = other.mirrorEditable;
        maskUrl = other.maskUrl;
        firstFlag = other.firstFlag;
        secondFlag = other.secondFlag;
        extraText = other.extraText;
        isRequired = other.isRequired;
        isLocked = other.isLocked;
        defaultText = other.defaultText;
        label = other.label;
        note = other.note;
        groupId = other.groupId;
        groupMaster = other.groupMaster;
        isGroup = other.isGroup;
        noPadding = other.noPadding;
        snapshotAllowed = other.snapshotAllowed;
        snapshotBlocked = other.snapshotBlocked;
        presetImage = other.presetImage;
        replaceable = other.replaceable;
        includeBundle = other.includeBundle;
        sourceSlot = other.sourceSlot;
        handleLeft = other.handleLeft;
        handleTop = other.handleTop;
        handleRight = other.handleRight;
        handleBottom = other.handleBottom;
    }

    public void clearHandles() {
        handleLeft = false;
        handleTop = false;
        handleRight = false;
        handleBottom = false;
    }
}
