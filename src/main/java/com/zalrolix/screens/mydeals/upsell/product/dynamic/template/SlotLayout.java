package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An overlay (slot layout) of a product: the canvas size in pixels, the frame rectangle the photo
 * fills, and the shapes drawn over it. A UTD template carries its own overlays, whose background
 * image is stored under the template's path (prefix/utd/id/ver/background).
 */
public class SlotLayout {
    public String id;
    public String label;
    public String imageName;
    public float width;
    public float height;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float rotation;
    /** Aspect parts of the frame; 3 and 4 for a 3:4 layout. They default to the frame's size. */
    public float widthRatio;
    public float heightRatio;
    public int[] offsets = new int[4];
    public String background;
    public List<Float> corners = new ArrayList<>();
    /** Shapes (TemplateShape) in drawing order. */
    public List<Object> elements = new ArrayList<>();

    /**
     * A rounded shape drawn over the frame; slotNames lists the photo slots it clips.
     */
    public static class TemplateShape {
        public RectF bounds = new RectF();
        public float[] cornerRadii = new float[0];
        public List<String> slotNames = new ArrayList<>();
    }

    public static SlotLayout fromJson(JSONObject json) {
        SlotLayout layout = new SlotLayout();
        layout.id = json.optString("id");
        layout.label = json.optString("label");
        layout.imageName = json.optString("image_name");
        layout.width = (float) json.optDouble("width", 0);
        layout.height = (float) json.optDouble("height", 0);
        layout.left = (float) json.optDouble("left", 0);
        layout.top = (float) json.optDouble("top", 0);
        layout.right = (float) json.optDouble("right", layout.width);
        layout.bottom = (float) json.optDouble("bottom", layout.height);
        layout.rotation = (float) json.optDouble("rotation", 0);
        layout.widthRatio = (float) json.optDouble("width_ratio", layout.right - layout.left);
        layout.heightRatio = (float) json.optDouble("height_ratio", layout.bottom - layout.top);
        layout.background = json.optString("background");
        JSONArray offsets = json.optJSONArray("offsets");
        if (offsets != null) {
            layout.offsets = new int[offsets.length()];
            for (int i = 0; i < offsets.length(); i++) {
                layout.offsets[i] = offsets.optInt(i);
            }
        }
        JSONArray corners = json.optJSONArray("corners");
        if (corners != null) {
            for (int i = 0; i < corners.length(); i++) {
                layout.corners.add((float) corners.optDouble(i, 0));
            }
        }
        JSONArray shapes = json.optJSONArray("shapes");
        if (shapes != null) {
            for (int i = 0; i < shapes.length(); i++) {
                JSONObject obj = shapes.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                TemplateShape shape = new TemplateShape();
                float x = (float) obj.optDouble("x", 0);
                float y = (float) obj.optDouble("y", 0);
                shape.bounds = new RectF(x, y, x + (float) obj.optDouble("w", 0), y + (float) obj.optDouble("h", 0));
                JSONArray radii = obj.optJSONArray("corner_radii");
                if (radii != null) {
                    shape.cornerRadii = new float[radii.length()];
                    for (int r = 0; r < radii.length(); r++) {
                        shape.cornerRadii[r] = (float) radii.optDouble(r, 0);
                    }
                }
                JSONArray names = obj.optJSONArray("slot_names");
                if (names != null) {
                    for (int n = 0; n < names.length(); n++) {
                        shape.slotNames.add(names.optString(n));
                    }
                }
                layout.elements.add(shape);
            }
        }
        return layout;
    }

    /**
     * UTD overlays: as fromJson, with the background image path under the template's folder.
     */
    public static SlotLayout fromJson(JSONObject json, JSONObject templateObj, String pathPrefix) {
        SlotLayout layout = fromJson(json);
        if (!TextUtils.isEmpty(layout.background)) {
            layout.background = String.format("%s/utd/%s/%s/%s", pathPrefix, templateObj.optString("id"), templateObj.optString("ver"), layout.background);
        }
        return layout;
    }
}
