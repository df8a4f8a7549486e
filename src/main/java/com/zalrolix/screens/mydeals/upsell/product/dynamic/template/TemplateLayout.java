/*
 * Describes one layout of a template, read from a JSON object: its id, thumbnail, overlay name,
 * color and flags, its photo slots, its text slots as MaskCaption2 objects, and its background
 * list as TemplateBackdrop themes. parseJson clears each list, refills it from the matching array
 * using the key strings held in DynamicTemplate, then calls the onParsed hook. The lookup helpers
 * search these lists: photo slots by name ignoring case, text slots and themes by exact id, plus
 * shortcuts for the first slot and the default theme.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateLayout {
    protected static final String TAG = "b";

    /**
     * The lists are created at declaration, so getters return non-null lists even for the
     * no-argument constructor or a parse that fails early.
     */
    protected ArrayList<DynamicPhotoSlot>slots = new ArrayList<>();
    protected ArrayList<MaskCaption2> maskLayers = new ArrayList<MaskCaption2>();
    protected ArrayList<TemplateElement> elements = new ArrayList<>();
    protected List<TemplateBackdrop> themes = new ArrayList<>();
    @Deprecated
    protected String maskLayer;
    protected String thumbnail;
    protected String layoutId;
    protected String color;
    protected String overlay;
    protected boolean isDefault;
    protected boolean blurExtents;
    protected ArrayList<String> extras = new ArrayList<>();

    @Deprecated
    public List<TemplateBackdrop> getThemes(){
        return this.themes;
    }

    /**
     * Matches the given name against backgroundId, not the theme's name field, and returns the
     * first match.
     */
    @Deprecated
    public TemplateBackdrop findTheme(String name) {
        for (TemplateBackdrop theme: this.themes) {
            if (TextUtils.equals(name, theme.backgroundId))
                return theme;
        }
        return null;
    }

    public String getMaskLayer(){
        return this.maskLayer;
    }

    public String getThumbnail(){
        return this.thumbnail;
    }

    public String getLayoutId(){
        return this.layoutId;
    }

    public String getColor() { return this.color; }

    public ArrayList<TemplateElement> getElements() { return this.elements; }
    public ArrayList<DynamicPhotoSlot> getSlots() { return this.slots; }
    /**
     * Names are compared ignoring case, so "Photo1" finds a slot named "photo1"; the first match
     * wins.
     */
    public DynamicPhotoSlot findSlot(String name) {
        if (slots == null && slots.isEmpty())
            return null;
        for (DynamicPhotoSlot slot: this.slots) {
            if (slot.name.equalsIgnoreCase(name))
                return slot;
        }
        return null;
    }
    /**
     * Matches exactly against id, which the parser fills from the text slot's "name" key.
     */
    public MaskCaption2 findMaskLayer(String name) {
        if (maskLayers != null && maskLayers.size() > 0) {
            for (MaskCaption2 item: this.maskLayers) {
                if (TextUtils.equals(name, item.id))
                    return item;
            }
        }
        return null;
    }
    public ArrayList<MaskCaption2> getMaskLayers() { return this.maskLayers; }

    public TemplateLayout() {}

    public TemplateLayout(JSONObject json){
        this.parseJson(json);
    }

    public DynamicPhotoSlot getFirstSlot() {

        if (slots != null && slots.size() > 0)
            return slots.get(0);
        return null;
    }


    /**
     * Returns the first theme flagged isDefault, otherwise the first theme, or null when there are
     * none; for themes [A, B(default)] it returns B.
     */
    public TemplateBackdrop getDefaultTheme() {
        if (themes == null || themes.size() <= 0)
            return null;
        for (TemplateBackdrop item: themes) {
            if (item.isDefault) {
                return item;
            }
        }
        return themes.get(0);
    }

    public String getOverlay() { return this.overlay; }

    // Restricted
    public boolean isLocked() { return false; }

    /**
     * Both slot checks read the list directly and depend on it being non-null, which the field
     * initializer provides.
     */
    public boolean hasSlots(){

        ArrayList<DynamicPhotoSlot> photoSlots = this.getSlots();
        if(photoSlots.size() > 0){
            return true;
        }
        return false;
    }

    public boolean hasSingleSlot(){

        ArrayList<DynamicPhotoSlot> photoSlots = this.getSlots();
        if(photoSlots.size() == 1){
            return true;
        }
        return false;
    }

    /**
     * Missing strings read as empty, color falls back to "#000000", and the two flags default to
     * false through JsonSupport.
     */
    protected void parseJson(JSONObject json){
        try {
            this.layoutId = json.optString("layout_id");
            this.maskLayer = json.optString(DynamicTemplate.maskLayerKey);
            this.thumbnail = json.optString(DynamicTemplate.thumbnailKey);
            this.overlay = json.optString(DynamicTemplate.overlayKey);
            this.color = json.optString(DynamicTemplate.colorKey, "#000000");
            this.isDefault = JsonSupport.optBoolean(json, "is_default", false);
            this.blurExtents = JsonSupport.optBoolean(json, "blur_extents", false);

            this.slots.clear();
            JSONArray jsonArray = json.optJSONArray(DynamicTemplate.photoSlotKey);
            if(jsonArray != null){
                for(int i=0; i < jsonArray.length(); i++){
                    JSONObject object = jsonArray.optJSONObject(i);
                    if(object != null){
                        DynamicPhotoSlot slot = new DynamicPhotoSlot();
                        slot.name = object.optString(DynamicTemplate.nameKey);
                        // org.json's optDouble without a fallback yields NaN for a missing
                        // coordinate, while addImageScale falls back to 1 and slot_rotate to 0.
                        slot.x = (float)object.optDouble(DynamicTemplate.xKey);
                        slot.y = (float)object.optDouble(DynamicTemplate.yKey);
                        slot.width = (float)object.optDouble(DynamicTemplate.wKey);
                        slot.height = (float)object.optDouble(DynamicTemplate.hKey);
                        slot.addImageScale = (float)object.optDouble(DynamicTemplate.addImageScaleKey, 1);
                        slot.mirrorName = object.optString("mirror_name");
                        slot.mirrorEditable = JsonSupport.optBoolean(object, "mirror_editable", false);
                        slot.slotRotate = (float) object.optDouble("slot_rotate", 0);
                        slot.maskUrl = object.optString("mask_url");
                        slot.firstFlag = JsonSupport.optBoolean(object, DynamicPhotoSlot.firstFlagKey, false);
                        slot.secondFlag = JsonSupport.optBoolean(object, DynamicPhotoSlot.secondFlagKey, false);
                        slot.extraText = object.optString(DynamicPhotoSlot.extraTextKey);
                        this.slots.add(slot);
                    }
                }
            }
            // Each text slot's "name" becomes its id; align is always "center" and scale always 1,
            // whatever the JSON holds.
            this.maskLayers.clear();
            JSONArray areaArray = json.optJSONArray(DynamicTemplate.textSlotKey);
            if (areaArray != null) {
                for (int j = 0; j < areaArray.length(); j++) {
                    JSONObject obj = areaArray.optJSONObject(j);
                    if (obj != null) {
                        MaskCaption2 maskLayer = new MaskCaption2();
                        maskLayer.id = obj.optString(DynamicTemplate.nameKey);
                        maskLayer.maxLength = obj.optInt("max_count");
                        maskLayer.x = (float) obj.optDouble(DynamicTemplate.xKey);
                        maskLayer.y = (float) obj.optDouble(DynamicTemplate.yKey);
                        maskLayer.w = (float) obj.optDouble(DynamicTemplate.wKey);
                        maskLayer.h = (float) obj.optDouble(DynamicTemplate.hKey);
                        maskLayer.scale = 1.0f;
                        maskLayer.face = obj.optString(DynamicTemplate.faceKey);
                        maskLayer.faceUrl = obj.optString(DynamicTemplate.faceUrlKey);
                        maskLayer.align = "center";
                        maskLayer.defaultTextKey = obj.optString(DynamicTemplate.defaultTextKey);
                        maskLayer.textScale = (float) obj.optDouble(DynamicTemplate.textScaleKey, 1);
                        maskLayer.textSpacing = (float) obj.optDouble(DynamicTemplate.textSpacingKey, 0);
                        maskLayer.textTopOffset = (float) obj.optDouble(DynamicTemplate.textTopOffsetKey, 0);
                        maskLayer.lineSpacing = (float) obj.optDouble(DynamicTemplate.lineSpacingKey, 0);
                        maskLayer.topSpacing = (float) obj.optDouble(DynamicTemplate.topSpacingKey, 0);
                        // A missing or unparsable color makes parseColor throw; the catch keeps
                        // that from ending the parse and leaves hasColor unset.
                        try {
                            maskLayer.color = Color.parseColor(obj.optString(DynamicTemplate.colorKey));
                            maskLayer.hasColor = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // max_line falls back to 0 and line_height to 1.
                        maskLayer.maxLineCount = obj.optInt(DynamicTemplate.maxLineKey);
                        maskLayer.lineHeight = (float) obj.optDouble(DynamicTemplate.lineHeightKey, 1);
                        // The "max_area" object becomes a MaskShadow whose missing x and y read as
                        // 0 and missing width and height as 1; without it maxArea is not set.
                        JSONObject shadowObject = obj.optJSONObject(DynamicTemplate.maxAreaKey);
                        if (shadowObject != null) {
                            MaskShadow shadow = new MaskShadow();
                            shadow.x = (float) shadowObject.optDouble(DynamicTemplate.xKey, 0);
                            shadow.y = (float) shadowObject.optDouble(DynamicTemplate.yKey, 0);
                            shadow.width = (float) shadowObject.optDouble(DynamicTemplate.wKey, 1);
                            shadow.height = (float) shadowObject.optDouble(DynamicTemplate.hKey, 1);
                            maskLayer.maxArea = shadow;
                        }

                        this.maskLayers.add(maskLayer);
                        Logger.d(TAG, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", maskLayer.face, maskLayer.textScale, maskLayer.textSpacing, maskLayer.textTopOffset));
                    }
                }
            }
            this.elements.clear();
            JSONArray elementJsonArray = json.optJSONArray(DynamicTemplate.pngSlotKey);
            if (elementJsonArray != null) {
                for (int i = 0; i < elementJsonArray.length(); i++) {
                }
            }

            // Each background entry becomes a TemplateBackdrop; its textColors list is only
            // created when "text_color" is present.
            themes.clear();
            JSONArray bgJsonArray = json.optJSONArray(DynamicTemplate.backgroundListKey);
            if (bgJsonArray != null) {
                for (int i = 0; i < bgJsonArray.length(); i++) {
                    JSONObject obj = bgJsonArray.optJSONObject(i);
                    if (obj != null) {
                        TemplateBackdrop item = new TemplateBackdrop();
                        item.name = obj.optString("name");
                        item.color = obj.optString("color");
                        item.backgroundId = obj.optString("background_id");
                        item.title = obj.optString("title");
                        item.foreground = obj.optString("foreground");
                        item.background = obj.optString("background");
                        item.sort = obj.optInt("sort");
                        item.isDefault = JsonSupport.optBoolean(obj, "is_default", false);
                        item.defaultTextColor = obj.optString("default_text_color");
                        JSONArray array = obj.optJSONArray("text_color");
                        if (array != null) {
                            item.textColors = new ArrayList<String>();
                            for (int j = 0; j < array.length(); j++) {
                                item.textColors.add(array.optString(j));
                            }
                        }
                        themes.add(item);
                    }
                }
            }

            // Runs only if every step above finished without throwing.
            onParsed();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getExtras() { return extras; }

    /** Whether the layout's art reaches past the frame (room left for a blurred edge). */
    public boolean hasBlurExtents() { return blurExtents; }

    /**
     * Empty package-private hook that a subclass in the same package can override to act on the
     * parsed fields.
     */
    void onParsed() {}

}
