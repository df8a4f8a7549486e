package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The blanket designs last received, one per design and size: "blanket" holds one object per
 * design id with its "name" and its "sizes" ("50x60": {"key", "slots"}); "blanket_overlays" maps
 * design ids to overlay urls.
 */
public class BlanketPriceCatalog {
    private static final BlanketPriceCatalog INSTANCE = new BlanketPriceCatalog();

    private final ArrayList<BlanketDesign> designs = new ArrayList<>();
    private final HashMap<String, String> overlays = new HashMap<>();

    public static BlanketPriceCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the designs with those of the JSON.
     */
    public void setTemplates(JSONObject json) {
        designs.clear();
        JSONArray ids = json.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject design = json.optJSONObject(id);
            JSONObject sizes = design == null ? null : design.optJSONObject("sizes");
            JSONArray sizeNames = sizes == null ? null : sizes.names();
            for (int s = 0; sizeNames != null && s < sizeNames.length(); s++) {
                JSONObject size = sizes.optJSONObject(sizeNames.optString(s));
                if (size != null) {
                    designs.add(new BlanketDesign(id, design.optString("name"), sizeNames.optString(s), size));
                }
            }
        }
    }

    public void setOverlays(JSONObject json) {
        overlays.clear();
        JSONArray ids = json.names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            overlays.put(ids.optString(i), json.optString(ids.optString(i)));
        }
    }

    /**
     * The design ids, each once, in the order received.
     */
    public ArrayList<String> getDesignIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (BlanketDesign design : designs) {
            if (!ids.contains(design.getId())) {
                ids.add(design.getId());
            }
        }
        return ids;
    }

    /**
     * The first design with that id, whatever its size.
     */
    public BlanketDesign getDesign(String designId) {
        for (BlanketDesign design : designs) {
            if (TextUtils.equals(designId, design.getId())) {
                return design;
            }
        }
        return null;
    }

    /**
     * The design with that id in a width by height size.
     */
    public BlanketDesign getTemplate(String designId, int width, int height) {
        return find(designId, null, width, height);
    }

    /**
     * The design with that name in a width by height size; its key is the SKU it is priced under.
     */
    public BlanketDesign findPrice(String designName, int width, int height) {
        return find(null, designName, width, height);
    }

    private BlanketDesign find(String designId, String designName, int width, int height) {
        String size = width + "x" + height;
        for (BlanketDesign design : designs) {
            if ((designId == null || designId.equals(design.getId()))
                    && (designName == null || designName.equals(design.getName()))
                    && size.equals(design.getSize())) {
                return design;
            }
        }
        return null;
    }
}
