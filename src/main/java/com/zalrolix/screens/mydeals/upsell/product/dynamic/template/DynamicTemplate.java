/*
 * Holds one product template read from JSON: its size, sort order, default layout id, an ordered
 * list of TemplateLayout objects and the z-order of named layers, plus fonts, text colors, sizes
 * and a slot map that callers set. parseJson reads the top-level fields and builds one
 * TemplateLayout per entry of "layouts", and each layout parses its own slots. The find methods
 * choose a layout by id, as the other one of a pair, or by matching the shape of the overlay's
 * slot layout, which they fetch from the DynamicProductManager singleton. JSON keys are held in
 * static fields that TemplateLayout's parser reads too.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.graphics.RectF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils.ImageShape;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager.TemplateKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicTemplate {

    protected static final String TAG = "f";

    /**
     * The key fields are static and not final, so changing one changes what both this parser and
     * TemplateLayout read.
     */
    protected static String maxLineKey = "max_line";
    protected static String addImageScaleKey = "add_image_scale";
    protected static String faceVAnchorKey = "face_v_anchor";
    protected static String faceMouthWidthKey = "face_mouth_w_r";
    protected static String sortOrderKey = "sort_order";
    protected static String maskTypeKey = "mask_type";
    protected static String overlayKey = "overlay";
    protected static String groupKey = "group";

    protected static String maskLayerKey = "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String textSlotKey = "text_slot";
    protected static String pngSlotKey = "png_slot";
    public static String backgroundKey = "background";
    public static String backgroundListKey = "background_list";

    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String wKey = "w";
    public static String hKey = "h";
    public static String needWidthKey = "need_width";
    public static String needHeightKey = "need_height";

    public static String thumbnailKey = "thumbnail";
    protected static String faceKey = "face";
    protected static String faceUrlKey = "face_url";
    protected static String defaultTextKey = "default_text_key";
    public static String alignKey = "align";
    protected static String colorKey = "color";
    protected static String textScaleKey = "text_scale_android";
    protected static String textSpacingKey = "text_spacing_android";
    protected static String textTopOffsetKey = "text_top_offset_android";
    protected static String lineSpacingKey = "line_spacing_android";
    protected static String topSpacingKey = "top_spacing";
    protected static String maxAreaKey = "max_area";
    protected static String lineHeightKey = "line_height";

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    private ArrayList<BaseTemplateItem> fonts;
    protected int sortOrder;
    protected String defaultLayoutId;
    protected String pathPrefix;
    protected int maskType;
    protected int width;
    protected int height;
    protected String variant = "";
    protected ArrayList<TemplateLayout> layouts = new ArrayList<>();
    private String combineType;
    protected List<DynamicTemplateSize> sizes;
    //使用前清理
    protected ArrayList<String> zOrder = new ArrayList<>();
    private int layer;

    private TemplateKind version = TemplateKind.DynamicTemplateV1;
    private int[] textColors;
    /**
     * Keeps the JSON object last passed to parseJson.
     */
    protected JSONObject source = null;

    private String coverUrl = null;
    private Map<String, SlotLayout> slotMap;
    private boolean enabled;

    /**
     * Without JSON, width and height stay at the int default of 0; the JSON constructor uses 1
     * when they are missing.
     */
    public DynamicTemplate(TemplateKind version) {
        sizes = new ArrayList<>();
        slotMap = new HashMap<>();
        fonts = new ArrayList<>();
        textColors = new int[]{};
        enabled = false;
        this.version = version;
    }

    /**
     * Every collection is created before parseJson runs, because parseJson fills layouts and
     * zOrder and the other getters expect non-null fields.
     */
    public DynamicTemplate(JSONObject json, TemplateKind version) {
        sizes = new ArrayList<>();
        slotMap = new HashMap<>();
        fonts = new ArrayList<>();
        textColors = new int[]{};
        enabled = false;

        this.version = version;
        this.parseJson(json);
    }

    /**
     * Joins name and variant with a dot, e.g. name "frame" and variant "blue" give "frame.blue"; a
     * null name prints as "null".
     */
    public String getFullName() { return String.format("%s.%s", this.name, this.variant); }

    public void setVariant(String variant) { this.variant = variant; }

    public String getDefaultLayoutId() { return this.defaultLayoutId; }

    public void setDefaultLayoutId(String layoutId) { this.defaultLayoutId = layoutId; }

    public ArrayList<TemplateLayout> getLayouts() { return this.layouts; }

    /**
     * Linear search that returns the first layout whose id matches exactly, or null when none does
     * or the list is empty.
     */
    public TemplateLayout findLayout(String layoutId) {
        if (layouts != null && layouts.size() > 0) {
            for (int i = 0; i < layouts.size(); i++) {
                TemplateLayout item = layouts.get(i);
                if (item != null && TextUtils.equals(item.getLayoutId(), layoutId)) {
                    return item;
                }
            }
        }
        return null;
    }
    // Returns the other layout (not the given one) when there are exactly two layouts.
    public TemplateLayout findOtherLayout(String layoutId) {
        // With layouts A and B, passing "A" returns B, and passing an id matching neither returns
        // A, the first. If both have the given id the result is null, as it is for any count other
        // than two.
        if (layouts != null && layouts.size() == 2) {
            for (int i = 0; i < layouts.size(); i++) {
                TemplateLayout item = layouts.get(i);
                if (item != null && !TextUtils.equals(item.getLayoutId(), layoutId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first layout whose overlay rectangle fits the shape: equal sides for SQUARE,
     * wider than tall for LANDSCAPE, taller than wide otherwise. Example: left 0, top 0, right
     * 300, bottom 200 is 300 wide by 200 tall, so it matches LANDSCAPE. The square test compares
     * floats exactly.
     */
    public TemplateLayout findLayoutForShape(ImageShape shape) {

        if (layouts != null && layouts.size() > 0) {

            for (int i = 0; i < layouts.size(); i++) {
                TemplateLayout item = layouts.get(i);
                // A layout whose overlay has no slot layout is skipped.
                SlotLayout slotLayout = DynamicProductManager.getInstance().getSlotLayout(item.getOverlay(), this);
                if (slotLayout == null) {
                    continue;
                }
                RectF rect = new RectF(slotLayout.left, slotLayout.top, slotLayout.right, slotLayout.bottom);
                if (shape == ImageShape.SQUARE) {
                    if (rect.width() == rect.height()) {
                        return item;
                    }
                } else if (shape == ImageShape.LANDSCAPE) {
                    if (rect.width() > rect.height()) {
                        return item;
                    }
                } else if (rect.width() < rect.height()) {
                    return item;
                }
            }

            // When nothing matches, a set default id wins over the first layout, and that call
            // returns null if no layout has the id.
            if (!TextUtils.isEmpty(defaultLayoutId)) {
                return this.findLayout(defaultLayoutId);
            }
            return layouts.get(0);

        }
        return null;
    }

    /**
     * True when a layout's overlay draws shapes over the frame.
     */
    public boolean hasShapeLayouts() {
        // True as soon as any layout's overlay slot layout has elements; layouts with no slot
        // layout are skipped, and an empty list gives false.
        for (TemplateLayout layout : layouts) {
            SlotLayout slotLayout = DynamicProductManager.getInstance().getSlotLayout(layout.getOverlay(), this);
            if (slotLayout != null && !slotLayout.elements.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> getZOrder() { return this.zOrder; }

    public void setSizes(List<DynamicTemplateSize> sizes) { this.sizes = sizes; }

    public int getSortOrder() { return this.sortOrder; }

    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public void setCombineType(String combineType) { this.combineType = combineType; }

    public int getWidth() { return width; }

    public void setLayer(int layer) { this.layer = layer; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public String getCoverUrl() { return coverUrl; }

    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public TemplateKind getVersion() { return version; }

    /**
     * A null array is swapped for an empty one, so this getter never returns null; getFonts does
     * the same for its list.
     */
    public int[] getTextColors() {
        if (textColors == null) {
            textColors = new int[]{};
        }
        return textColors;
    }

    /**
     * Returns null for unknown keys; setSlotMap replaces the whole map rather than merging into
     * it.
     */
    public SlotLayout getSlotByKey(String key) { return slotMap.get(key); }

    public ArrayList<BaseTemplateItem> getFonts() {
        if (fonts == null) {
            fonts = new ArrayList<>();
        }
        return fonts;
    }

    public void setSlotMap(Map<String, SlotLayout> map) { slotMap = map; }

    public void setFonts(ArrayList<BaseTemplateItem> items) { fonts = items; }

    public void setTextColors(int[] textColors) { this.textColors = textColors; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Missing numbers read as 0, except width and height, which read as 1, and missing strings
     * read as empty. Any exception ends parsing at that point, prints its stack trace and leaves
     * fields not yet read as they were.
     */
    protected void parseJson(JSONObject json) {

        try {
            this.source = json;
            this.pathPrefix = "";
            this.maskType = json.optInt(maskTypeKey);
            this.layer = json.optInt("layer");
            this.width = json.optInt("width", 1);
            this.height = json.optInt("height", 1);
            this.combineType=json.optString("combine_type");
            this.sortOrder = json.optInt(sortOrderKey);
            this.defaultLayoutId = json.optString("default_layout_id");

            // Clearing first means reparsing replaces the layouts instead of adding to them.
            this.layouts.clear();
            JSONArray layoutJson = json.optJSONArray("layouts");
            for (int i = 0; i < layoutJson.length(); i++) {
                // A non-object entry reaches the TemplateLayout constructor as null; its own parse
                // then fails inside its try and leaves an empty layout, which is still added.
                TemplateLayout layout = new TemplateLayout(layoutJson.optJSONObject(i));
                this.layouts.add(layout);
            }

            // zOrder is rebuilt from "z_order" in array order with duplicates kept, and stays
            // empty when that array is absent.
            this.zOrder.clear();
            JSONArray orderArray = json.optJSONArray("z_order");
            if(orderArray != null) {
                for (int i = 0; i < orderArray.length(); i++) {
                    String item = orderArray.optString(i);
                    zOrder.add(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
