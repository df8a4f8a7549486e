package com.zalrolix.screens.mydeals.upsell.product.journal.template;

import android.graphics.RectF;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateSlot;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journal cover template: its size and bounds, the masks drawn over the photo (a sample mask
 * while loading, then the real mask of the load mode), the optional colour sources (each with its
 * own sample mask and text colour) and the photo and caption slots ("photo_slots",
 * "caption_slots").
 */
public class JournalTemplate {
    public String uid;
    public String name;
    public int sortIndex;
    public int width;
    public int height;
    public RectF bounds = new RectF();
    public String sampleMaskUrl;
    /** Mask urls by load mode (0 small, 1 full size). */
    public String[] maskUrls = new String[0];
    public HashMap<String, ColorSource> colorSources = new HashMap<>();
    public ArrayList<TemplateSlot> photoSlots = new ArrayList<>();
    public ArrayList<TemplateCaptionSlot> captionSlots = new ArrayList<>();
    protected JSONObject source;

    public static class ColorSource {
        public String sampleMaskUrl;
        public String textColor;
    }

    /**
     * The template's texts, read from its JSON when asked for.
     */
    public static class Definition {
        public String defaultCaption;
    }

    public JournalTemplate(JSONObject json) {
        source = json;
        uid = json.optString("uid");
        name = json.optString("name");
        sortIndex = json.optInt("sort_index");
        width = json.optInt("width");
        height = json.optInt("height");
        JSONArray boundsArray = json.optJSONArray("bounds");
        if (boundsArray != null && boundsArray.length() == 4) {
            bounds = new RectF((float) boundsArray.optDouble(0), (float) boundsArray.optDouble(1), (float) boundsArray.optDouble(2), (float) boundsArray.optDouble(3));
        } else {
            bounds = new RectF(0, 0, width, height);
        }
        sampleMaskUrl = json.optString("sample_mask_url");
        JSONArray masks = json.optJSONArray("mask_urls");
        if (masks != null) {
            maskUrls = new String[masks.length()];
            for (int i = 0; i < masks.length(); i++) {
                maskUrls[i] = masks.optString(i);
            }
        }
        JSONObject colors = json.optJSONObject("color_sources");
        JSONArray names = colors == null ? null : colors.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject obj = colors.optJSONObject(names.optString(i));
            if (obj != null) {
                ColorSource cs = new ColorSource();
                cs.sampleMaskUrl = obj.optString("sample_mask_url");
                cs.textColor = obj.optString("text_color");
                colorSources.put(names.optString(i), cs);
            }
        }
        JSONArray photos = json.optJSONArray("photo_slots");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            photoSlots.add(new TemplateSlot(photos.optJSONObject(i)));
        }
        JSONArray captions = json.optJSONArray("caption_slots");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            captionSlots.add(new TemplateCaptionSlot(captions.optJSONObject(i)));
        }
    }

    public String getUid() {
        return uid;
    }

    /**
     * The name the cart knows the template by: its id, the key the template manager keeps it under
     * and the template name the order sends ("name" is its title).
     */
    public String getName() {
        return uid;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSampleMaskUrl() {
        return sampleMaskUrl;
    }

    /**
     * The mask for a load mode; the last one stands in for a mode the template has no mask for.
     */
    public String getMaskUrl(int loadMode) {
        if (maskUrls.length == 0) {
            return sampleMaskUrl;
        }
        return maskUrls[Math.max(0, Math.min(loadMode, maskUrls.length - 1))];
    }

    public boolean hasColorSources() {
        return !colorSources.isEmpty();
    }

    public ColorSource getColorSource(String key) {
        return colorSources.get(key);
    }

    public ArrayList<TemplateSlot> getPhotoSlots() {
        return photoSlots;
    }

    public TemplateSlot getPhotoSlot() {
        return photoSlots.isEmpty() ? null : photoSlots.get(0);
    }

    public ArrayList<TemplateCaptionSlot> getCaptionSlots() {
        return captionSlots;
    }

    public TemplateCaptionSlot getCaptionSlot() {
        return captionSlots.isEmpty() ? null : captionSlots.get(0);
    }

    public Definition getDefinition() throws JSONException {
        Definition definition = new Definition();
        definition.defaultCaption = source.getJSONObject("definition").getString("default_caption");
        return definition;
    }
}
