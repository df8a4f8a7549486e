package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.text.TextUtils;

import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.repository.PreferencesRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pillow being designed on a template: its photos, captions, colour and the cart items (photos
 * in MDCart) it uses. toJson/fromJson keep it in the pillow cache; cart items are not saved there.
 */
public class PillowItem {
    private final String templateId;
    private String color;
    private final ArrayList<PillowPhoto> photos = new ArrayList<>();
    private final ArrayList<PillowCaption> captions = new ArrayList<>();
    private final ArrayList<MDCartItem> cartItems = new ArrayList<>();

    public PillowItem(String templateId) {
        this.templateId = templateId;
    }

    public PillowTemplate getTemplate() {
        return PreferencesRepository.getInstance().getPillowTemplate(templateId);
    }

    public String getColor() {
        return color;
    }

    public void addPhoto(PillowPhoto photo) {
        photos.add(photo);
    }

    public void addCartItem(MDCartItem item) {
        cartItems.add(item);
    }

    /**
     * The first caption; created empty on first use.
     */
    public PillowCaption getCaption() {
        if (captions.isEmpty()) {
            captions.add(new PillowCaption());
        }
        return captions.get(0);
    }

    /**
     * A caption the item does not have counts as valid; one without text does not.
     */
    public boolean isCaptionValid(int index) {
        if (index < 0 || index >= captions.size()) {
            return true;
        }
        return !TextUtils.isEmpty(captions.get(index).getText());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("template_id", templateId);
            json.put("color", color);
            JSONArray photoArray = new JSONArray();
            for (PillowPhoto photo : photos) {
                photoArray.put(photo.toJson());
            }
            json.put("photos", photoArray);
            JSONArray captionArray = new JSONArray();
            for (PillowCaption caption : captions) {
                captionArray.put(caption.toJson());
            }
            json.put("captions", captionArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Replaces photos, captions and colour with the saved ones.
     */
    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        color = json.optString("color", null);
        photos.clear();
        JSONArray photoArray = json.optJSONArray("photos");
        for (int i = 0; photoArray != null && i < photoArray.length(); i++) {
            JSONObject obj = photoArray.optJSONObject(i);
            if (obj != null) {
                photos.add(new PillowPhoto(obj));
            }
        }
        captions.clear();
        JSONArray captionArray = json.optJSONArray("captions");
        for (int i = 0; captionArray != null && i < captionArray.length(); i++) {
            JSONObject obj = captionArray.optJSONObject(i);
            if (obj != null) {
                captions.add(new PillowCaption(obj));
            }
        }
    }
}
