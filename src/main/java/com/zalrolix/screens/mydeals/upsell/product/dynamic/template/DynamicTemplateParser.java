/*
 * Turns JSON template descriptions into DynamicTemplate objects and stores them in the
 * DynamicTemplateManager singleton, keyed by product id. Two formats are handled. FG data lists
 * subproducts whose media areas are given in pixels and are scaled against a variant's image size.
 * UTD data is a keyed object of templates with layouts, photo, text and png slots, fonts and
 * sizes, where coordinates are already fractions and asset paths are built from a path prefix.
 * Within FG parsing, parseSubProductJson must set the item's width and height before
 * parseMediaJson runs, because parseMediaJson divides every coordinate by them.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.convert.NumberUtils;
import com.zalrolix.common.AssetDownloader;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskShadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own; everything it parses is written into
 * DynamicTemplateManager's per-product maps or onto the DynamicTemplate passed in.
 */
public class DynamicTemplateParser {
    /**
     * Only the item's first product is inspected. FG parsing is re-run through the manager, using
     * its cached templates JSON, only when that product is "giftblanket", has no parsed templates
     * yet, and has a ProductConfig.
     */
    public static void refreshGiftBlanketTemplatesIfEmpty(MyDealsUpsellManager.UpsellItem item) {
        MyDealsUpsellManager.UpsellProduct product = item.getProducts().get(0);
        String productId = product.getProductType();
        if (!"giftblanket".equals(productId)) {
            return;
        }
        // A missing map and an empty map both count as "not parsed yet", so either one lets the
        // refresh go ahead.
        HashMap<String, DynamicTemplate> items = DynamicTemplateManager.getInstance().getItemsByProductId().get(productId);
        if (items != null && !items.isEmpty()) {
            return;
        }
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getProductConfigs().get(productId);
        if (config == null) {
            return;
        }
        DynamicTemplateManager.getInstance().parseFGTemplate(DynamicTemplateManager.getInstance().getTemplatesJson(), productId, product, config);
    }

    /**
     * Builds one DynamicTemplate per subproduct and replaces the product's template map in the
     * manager. It returns without touching the manager when json is null, when there are no
     * subproducts, or when there is neither a product nor any variant to size the templates from.
     */
    public static void parseFromFGTemplate(JSONObject json, String productId, MyDealsUpsellManager.UpsellProduct product) {
        if (json == null) {
            return;
        }
        JSONArray subproducts = json.optJSONArray("subproducts");
        if (subproducts == null || subproducts.length() <= 0) {
            return;
        }
        JSONArray variant_array = json.optJSONArray("variants");
        HashMap<String, ProductVariant> variants = new HashMap<>();
        if (variant_array != null && variant_array.length() > 0) {
            for (int i = 0; i < variant_array.length(); i++) {
                JSONObject variantObj = variant_array.optJSONObject(i);
                ProductVariant variant = new ProductVariant();
                variant.id = variantObj.optString("id");
                variant.sku = variantObj.optString("sku");
                variant.variantId = variantObj.optString("variant_id");
                variant.identifier = variantObj.optString("identifier");
                variant.photoUrl = variantObj.optString("photo_url");
                variant.imageWidthPx = variantObj.optInt("image_width_px");
                variant.imageHeightPx = variantObj.optInt("image_height_px");
                // Variants are keyed by identifier, so a later variant with the same identifier
                // replaces an earlier one, and a variant without an identifier is stored under the
                // empty key.
                variants.put(variant.identifier, variant);
            }
        }
        // Without a product, every subproduct must take its size from a variant, so the fallback
        // lookup below needs at least one entry in the map.
        if (product == null && variants.isEmpty()) {
            return;
        }
        HashMap<String, DynamicTemplate> templates = new HashMap<>();
        for (int i = 0; i < subproducts.length(); i++) {
            JSONObject subproduct = subproducts.optJSONObject(i);
            String templateId = subproduct.optString("subproduct_id");
            String identifier = subproduct.optString("default_variant_identifier");
            ProductVariant variant;
            // When a product is given, its image width and height strings size every subproduct
            // and the parsed variants are ignored; the other fields of this variant keep their
            // empty defaults.
            if (product != null) {
                variant = new ProductVariant();
                variant.imageWidthPx = NumberUtils.stringToInt(product.getImageWidth());
                variant.imageHeightPx = NumberUtils.stringToInt(product.getImageHeight());
            } else {
                variant = variants.get(identifier);
                if (variant == null) {
                    // The default identifier is missing from the map, so an arbitrary variant is
                    // used instead; HashMap iteration order decides which one.
                    variant = variants.values().iterator().next();
                }
            }
            DynamicTemplate item = new DynamicTemplate(DynamicTemplateManager.TemplateKind.FGTemplate);
            item.setName(templateId);
            // The template is put into the map before it is parsed, so it stays registered even if
            // parsing stops early. A repeated subproduct_id replaces the earlier template.
            templates.put(templateId, item);
            DynamicTemplateParser.parseSubProductJson(item, subproduct, variant);
        }
        // Replaces any map stored earlier for this product rather than merging with it.
        DynamicTemplateManager.getInstance().getItemsByProductId().put(productId, templates);
    }

    /**
     * Fills the item from one subproduct and gives it exactly one layout, named after the item.
     * Exceptions are printed and swallowed, so a failure leaves the item partly filled but still
     * registered by the caller.
     */
    public static void parseSubProductJson(DynamicTemplate item, JSONObject json, ProductVariant variant) {
        try {
            item.source = json;
            item.pathPrefix = "";
            item.maskType = json.optInt(DynamicTemplate.maskTypeKey);
            item.setLayer(json.optInt("layer"));
            item.setCombineType(json.optString("combine_type"));
            item.sortOrder = json.optInt("sort");
            // The default layout id is the template name, which matches the layoutId given to the
            // single layout created below.
            item.setDefaultLayoutId(item.name);
            item.getLayouts().clear();
            final JSONArray mediaAreas = json.optJSONArray("media_areas");
            // With no media areas the item keeps its metadata but has no layouts, because they
            // were cleared above, and its width and height are never set.
            if (mediaAreas == null || mediaAreas.length() <= 0) {
                return;
            }
            JSONArray styles = json.optJSONArray("styles");
            JSONObject style = null;
            if (styles != null && styles.length() > 0) {
                style = styles.optJSONObject(0);
            }
            boolean isPortrait = JsonSupport.optBoolean(json, "portrait", false);
            // The longer side becomes the width unless the subproduct is portrait.
            int safeWidthPx = isPortrait ? Math.min(variant.imageHeightPx, variant.imageWidthPx) : Math.max(variant.imageHeightPx, variant.imageWidthPx);
            // For a 3000x2000 variant, a landscape subproduct gets width 3000 and height 2000, and
            // a portrait one gets width 2000 and height 3000.
            int safeHeightPx = isPortrait ? Math.max(variant.imageHeightPx, variant.imageWidthPx) : Math.min(variant.imageHeightPx, variant.imageWidthPx);

            item.setWidth(safeWidthPx);
            item.setHeight(safeHeightPx);
            TemplateLayout layout = new TemplateLayout();
            layout.layoutId = item.name;
            if (style != null) {
                layout.maskLayer = style.optString("customize_url");
            }
            layout.thumbnail = json.optString("preview_url");
            // Only two overlay names exist here, and the choice depends solely on orientation.
            layout.overlay = isPortrait ? "overlay_30x40_portrait" : "overlay_30x40_landscape";
            item.getLayouts().add(layout);
            List<String> medias = new ArrayList<>();
            // Image areas add their slot name to the z-order inside parseMediaJson. Only text
            // areas return a key, and those keys are collected here to be appended after the
            // customize element.
            for (int i = 0; i < mediaAreas.length(); i++) {
                JSONObject media = mediaAreas.optJSONObject(i);
                String key = DynamicTemplateParser.parseMediaJson(item, layout, media, style, isPortrait);
                if (!TextUtils.isEmpty(key)) {
                    medias.add(key);
                }
            }

            if (style != null) {
                String customizeUrl = style.optString("customize_url");
                if (!TextUtils.isEmpty(customizeUrl)) {
                    // A non-empty customize_url becomes a single element covering the whole frame,
                    // from 0 to 1 on both axes, and it goes into the z-order after all photo
                    // slots.
                    layout.elements.clear();
                    TemplateElement element = new TemplateElement();
                    element.id = item.name;
                    element.x = 0.0f;
                    element.y = 0.0f;
                    element.w = 1.0f;
                    element.h = 1.0f;
                    element.imageUrl = customizeUrl;
                    layout.elements.add(element);
                    item.getZOrder().add(element.id);
                }
            }

            // Caption keys are appended last, so text stacks above both the photo slots and the
            // customize image.
            if (medias.size() > 0) {
                item.getZOrder().addAll(medias);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one pixel-based media area into fractions of item.width and item.height. It returns
     * the caption id for a text area. It returns null for image areas, flex text, unknown types
     * and caught exceptions.
     */
    static protected String parseMediaJson(DynamicTemplate item, TemplateLayout layout, JSONObject json, JSONObject style, boolean isPortrait) {
        String key = null;
        try {
            int safeWidthPx = item.width;
            int safeHeightPx = item.height;
            String type = json.optString("type");
            if ("image".equals(type)) {
                DynamicPhotoSlot slot = new DynamicPhotoSlot();
                slot.name = json.optString("id");
                // Coordinates become fractions of the template size. For example, position_x 600
                // on a template 3000 wide gives x 0.2.
                slot.x = (float) json.optDouble("position_x", 0) / safeWidthPx;
                slot.y = (float) json.optDouble("position_y", 0) / safeHeightPx;
                slot.width = (float) json.optDouble("width", 0) / safeWidthPx;
                slot.height = (float) json.optDouble("height", 0) / safeHeightPx;
                slot.addImageScale = (float) json.optDouble(DynamicTemplate.addImageScaleKey, 1.0);
                slot.mirrorName = json.optString("mirror_name");
                layout.getSlots().add(slot);
                item.getZOrder().add(slot.name);
            } else if ("text".equals(type)) {
                MaskCaption2 caption = new MaskCaption2();
                caption.id = json.optString("id");
                caption.maxLength = json.optInt("max_char_length");
                caption.maxHeight = 1.0f;
                caption.face = json.optString("font");
                // The font string is used both as the face name and as the face URL.
                caption.faceUrl = json.optString("font");
                caption.placeholder = json.optString("replacement_text");
                // Letter spacing is also stored as a fraction of the template width.
                caption.letterSpacing = (float) json.optDouble("letter_spacing", 0) / safeWidthPx;
                if (style != null) {
                    try {
                        // A colour that cannot be parsed is caught here, so the caption is still
                        // built, only without hasColor.
                        caption.color = DeviceUtils.colorWithHexString(style.optString("text_color"));
                        caption.hasColor = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                caption.editable = true;
                caption.useSlotTextSpacing = true;
                // A missing alignment means 1, which is centre. Values other than 0, 1 or 2 leave
                // align at whatever MaskCaption2 starts with.
                int alignOrder = json.optInt("alignment", 1);
                switch (alignOrder) {
                    case 0:
                        caption.align = "left";
                        break;
                    case 1:
                        caption.align = "center";
                        break;
                    case 2:
                        caption.align = "right";
                        break;
                }
                MaskShadow caption_area = new MaskShadow();
                float textX = (float) json.optDouble("position_x", 0);
                float textY = (float) json.optDouble("position_y", 0);
                // If width or height is absent, the area defaults to the full template size, which
                // becomes 1.0 after scaling.
                float textW = (float) json.optDouble("width", safeWidthPx);
                float textH = (float) json.optDouble("height", safeHeightPx);
                String special = json.optString("special");
                // Flex text is dropped at this point: the caption built so far is discarded and no
                // z-order key is returned.
                if ("flex".equals(special)) {
                    return null;
                }
                caption.maxLineCount = json.optInt("number_of_lines");
                caption_area.x = textX / safeWidthPx;
                caption_area.y = textY / safeHeightPx;
                caption_area.width = textW / safeWidthPx;
                caption_area.height = textH / safeHeightPx;
                caption.maxArea = caption_area;
                caption.x = caption_area.x;
                caption.y = caption_area.y;
                caption.w = caption_area.width;
                caption.h = caption_area.height;
                caption.isFlexText = false;
                // The font size defaults to the area height. The line height is taken as 1.204
                // times the font size. With textH 100 and size 50, the line is 60.2 high, so the
                // caption shrinks to 60.2 and moves down by (100 - 60.2) / 2 = 19.9 pixels to sit
                // vertically centred. Without a size, the line is 120.4, which is not below 100,
                // so the else branch keeps the full area.
                float fontSize = (float) json.optDouble("size", textH);
                float height = fontSize * 1.204f;
                if (fontSize > 0 && height < textH) {
                    caption.h = height / safeHeightPx;
                    caption.y += (textH - height) / 2f / safeHeightPx;
                    caption.topSpacing = 0.01f;
                    caption.lineHeight = 0.98f;
                } else {
                    caption.lineHeight = 1.0f;
                }

                layout.getMaskLayers().add(caption);
                // The id is returned only after the caption is in the mask layers, so every
                // returned key names a real layer.
                key = caption.id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Parses every top-level entry of json as one template and replaces both the product's
     * template map and its extra map in the manager with the new ones.
     */
    public static void parseFromUTDTemplate(JSONObject json, String productId, String pathPrefix, JSONObject sortInfo) {
        HashMap<String, DynamicTemplate> items = new HashMap<>();
        HashMap<String, DynamicTemplate> extraItems = new HashMap<>();
        JsonSupport.iteratorJSON(json, (obj, key) -> {
            parseUtdTemplate(sortInfo, pathPrefix, extraItems, items, obj, key);
        });
        DynamicTemplateManager.getInstance().getItemsByProductId().put(productId, items);
        DynamicTemplateManager.getInstance().getExtraItemsByProductId().put(productId, extraItems);
    }

    /**
     * Builds one UTD template and stores it in items under the outer JSON key, which is not
     * necessarily the template's id. It also registers the same template in extraItems under one
     * key for each entry in its sizes array.
     */
    private static void parseUtdTemplate(JSONObject sortInfo, String pathPrefix, HashMap<String, DynamicTemplate> extraItems, HashMap<String, DynamicTemplate> items, JSONObject templateObj, String key) {
        if (templateObj == null) {
            return;
        }
        DynamicTemplate item = new DynamicTemplate(DynamicTemplateManager.TemplateKind.UTDTemplate);
        item.setName(templateObj.optString("id"));
        item.setVariant(templateObj.optString("ver"));
        // The enabled flag is taken from is_auto_rotate_layout.
        item.setEnabled(JsonSupport.optBoolean(templateObj, "is_auto_rotate_layout", false));
        item.setDefaultLayoutId(templateObj.optString("default_layout_id"));
        item.setSortOrder(templateObj.optInt("sort_index"));
        // When sortInfo is present, its value for the template name replaces sort_index. A name
        // that sortInfo does not contain gets sort order 0.
        if (sortInfo != null) {
            item.setSortOrder(sortInfo.optInt(item.getName()));
        }
        // The value stored as the cover URL also serves as the prefix of the extra-item keys built
        // below.
        item.setCoverUrl(templateObj.optString(DynamicTemplate.groupKey));

        JSONObject slotMapObj = templateObj.optJSONObject("overlays");
        if (slotMapObj != null && slotMapObj.length() > 0) {
            HashMap<String, SlotLayout> slotMap = new HashMap<>();
            JSONArray slotKeys = slotMapObj.names();
            // names() cannot be null here, because the object was checked to have at least one
            // entry.
            for (int k = 0; k < slotKeys.length(); k++) {
                String slotKey = slotKeys.optString(k);
                JSONObject slotData = slotMapObj.optJSONObject(slotKey);
                SlotLayout slot = SlotLayout.fromJson(slotData, templateObj, pathPrefix);
                slotMap.put(slotKey, slot);
            }
            item.setSlotMap(slotMap);
        }
        JSONArray textColors = templateObj.optJSONArray("text_colors");
        if (textColors != null) {
            int[] colors = new int[textColors.length()];
            for (int t = 0; t < textColors.length(); t++) {
                String colorStr = textColors.optString(t);
                int color = DeviceUtils.colorWithHexString(colorStr);
                colors[t] = color;
            }
            item.setTextColors(colors);
        }
        JSONObject textsObj = templateObj.optJSONObject("fonts");
        if (textsObj != null) {
            JSONArray keys = textsObj.names();
            if (keys != null && keys.length() > 0) {
                ArrayList<BaseTemplateItem> fonts = new ArrayList<>();
                for (int t = 0; t < keys.length(); t++) {
                    try {
                        // Each font is parsed inside its own try block, so a bad font entry is
                        // skipped while the other fonts are kept.
                        JSONObject fontObj = textsObj.optJSONObject(keys.get(t).toString());
                        if (fontObj == null) {
                            continue;
                        }
                        BaseTemplateItem font = new BaseTemplateItem.BaseTemplateItemBuilder().setName(fontObj.optString("name"))
                                .setFontFamily(fontObj.optString("name"))
                                .setFace(fontObj.optString("face"))
                                .setFaceUrlSmall(fontObj.optString("face_url_s"))
                                .setTextTracking(fontObj.optInt("text_tracking", 0))
                                .setFaceUrl(fontObj.optString("face_url"))
                                .setSort(fontObj.optInt("sort"))
                                .setTextScale((float) fontObj.optDouble("text_scale_android", 1.0f))
                                .setTextTopOffset((float) fontObj.optDouble("text_top_offset_android", 0.0f))
                                .setEditFontSize(fontObj.optInt("edit_font_size_android"))
                                .setTextSpacing((float) fontObj.optDouble("text_spacing_android", 0.0f))
                                .setLineSpacing((float) fontObj.optDouble("line_spacing_android", 0.0f))
                                .setTextPaddingScale((float) fontObj.optDouble("text_padding_scale_android", 0.0f))
                                .setCharRanges(fontObj.optString("char_ranges"))
                                .build();
                        fonts.add(font);
                        // A font download starts as a side effect of parsing whenever its face is
                        // not cached yet.
                        if (!font.isFaceCached()) {
                            AssetDownloader.getInstance().download(font.getFaceUrl());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // Fonts are set only when the fonts object has at least one key; otherwise the
                // item's fonts are left untouched.
                item.setFonts(fonts);
            }
        }
        JSONArray sizes = templateObj.optJSONArray("sizes");
        if (sizes != null) {
            List<DynamicTemplateSize> sizeList = new ArrayList<>();
            for (int i = 0; i < sizes.length(); i++) {
                JSONObject sizeObj = sizes.optJSONObject(i);
                // Gson maps the fields of each size object onto DynamicTemplateSize.
                DynamicTemplateSize templateSizeItem = JsonSupport.getGsonInstance().fromJson(sizeObj.toString(), DynamicTemplateSize.class);
                // With cover "a" and size "30x40" the key is "a--30x40". If another template
                // produces the same key, it replaces this one in extraItems.
                String extraKey = item.getCoverUrl() + "--" + templateSizeItem.getSize();
                extraItems.put(extraKey, item);
                sizeList.add(templateSizeItem);
            }
            item.setSizes(sizeList);
        }
        JSONObject layouts = templateObj.optJSONObject("layouts");
        ArrayList<TemplateLayout> layoutArray = new ArrayList<>();
        // Layouts are added in the order in which iteratorJSON visits them. layoutArray and item
        // are shared with each parseUtdLayout call.
        JsonSupport.iteratorJSON(layouts, (obj, key1) -> parseUtdLayout(pathPrefix, templateObj, item, layoutArray, obj, key1));
        item.layouts = layoutArray;
        item.source = templateObj;
        items.put(key, item);

        // With sortInfo, a template whose key sortInfo lacks is removed after parsing. Its size
        // entries added to extraItems above remain.
        if (sortInfo != null && !sortInfo.has(key)) {
            items.remove(key);
        }
    }

    /**
     * Builds one layout with its photo slots, text slots and png elements. The thumbnail path is
     * prefix/utd/id/ver/file, so prefix "p", id "t1", ver "2" and file "a.png" give
     * "p/utd/t1/2/a.png".
     */
    private static void parseUtdLayout(String pathPrefix, JSONObject templateObj, DynamicTemplate item, ArrayList<TemplateLayout> layoutArray, JSONObject layoutObj, String layoutId) {
        if (layoutObj == null) {
            return;
        }
        TemplateLayout layout = new TemplateLayout();
        layout.thumbnail = String.format("%s/utd/%s/%s/%s", pathPrefix, templateObj.optString("id"), templateObj.optString("ver"), layoutObj.optString("thumbnail"));
        layout.overlay = layoutObj.optString("overlay");
        layout.layoutId = layoutId;
        layout.color = layoutObj.optString("color");

        JSONObject photoslots = layoutObj.optJSONObject("photoslots");
        ArrayList<DynamicPhotoSlot> slots = new ArrayList<>();
        JsonSupport.iteratorJSON(photoslots, (slotObj, key) -> parsePhotoSlot(slots, slotObj, key));
        layout.slots = slots;

        JSONObject textslots = layoutObj.optJSONObject("textslots");
        ArrayList<MaskCaption2> texts = new ArrayList<>();
        JsonSupport.iteratorJSON(textslots, (obj, key1) -> parseTextSlot(texts, obj, key1));
        layout.maskLayers = texts;

        JSONObject pngSlots = layoutObj.optJSONObject("pngslots");
        ArrayList<TemplateElement> elements = new ArrayList<>();
        JsonSupport.iteratorJSON(pngSlots, (obj, key) -> parsePngSlot(pathPrefix, item, templateObj, elements, obj, key));
        layout.elements = elements;
        // The z_order list is stored in extras only when it is present and not empty.
        JSONArray zOrder = layoutObj.optJSONArray("z_order");
        if (zOrder != null && zOrder.length() > 0) {
            ArrayList<String> z_order = new ArrayList<>();
            for (int i = 0; i < zOrder.length(); i++) {
                z_order.add(zOrder.optString(i));
            }
            layout.extras = z_order;
        }
        layout.blurExtents = layoutObj.optBoolean("blur_extents");
        layoutArray.add(layout);
    }

    /**
     * The slot name comes from the JSON key. Coordinates are already fractions and default to the
     * full frame: x 0, y 0, width 1, height 1.
     */
    private static void parsePhotoSlot(ArrayList<DynamicPhotoSlot> slots, JSONObject slotObj, String key) {
        if (slotObj == null) {
            return;
        }
        DynamicPhotoSlot slot = new DynamicPhotoSlot();
        slot.name = key;
        slot.x = (float) slotObj.optDouble("x", 0);
        slot.y = (float) slotObj.optDouble("y", 0);
        slot.width = (float) slotObj.optDouble("w", 1f);
        slot.height = (float) slotObj.optDouble("h", 1f);
        slot.needWidth = slotObj.optInt("need_width", 0);
        slot.needHeight = slotObj.optInt("need_height", 0);
        slot.addImageScale = (float) slotObj.optDouble("add_image_scale", 1.0f);
        slot.mirrorName = slotObj.optString("mirror_name");
        slot.isRequired = JsonSupport.optBoolean(slotObj, DynamicPhotoSlot.requiredKey, false);
        slot.isLocked = JsonSupport.optBoolean(slotObj, DynamicPhotoSlot.lockedKey, false);
        slot.defaultText = slotObj.optString(DynamicPhotoSlot.textKey);
        slots.add(slot);
    }

    private static void parseTextSlot(ArrayList<MaskCaption2> texts, JSONObject textObj, String id) {
        if (textObj == null) {
            return;
        }
        MaskCaption2 text = new MaskCaption2();
        text.x = (float) textObj.optDouble("x", 0);
        text.y = (float) textObj.optDouble("y", 0);
        text.w = (float) textObj.optDouble("w", 1);
        text.h = (float) textObj.optDouble("h", 1);
        text.id = id;
        text.text = textObj.optString("str");
        text.face = textObj.optString("face");
        text.faceUrl = textObj.optString("face_url");
        // max_h serves both as the maximum height and as the default line height below.
        text.maxHeight = (float) textObj.optDouble("max_h", 1.0f);
        text.ref = textObj.optString("ref");
        text.placeholder = textObj.optString("place_holder");
        if (textObj.has("align")) {
            text.align = textObj.optString("align");
        }
        String col = textObj.optString("color");
        text.color = DeviceUtils.colorWithHexString(col);
        text.hasColor = true;
        text.editable = true;
        // A missing max_count gives -1, unlike the FG path, where a missing max_char_length gives
        // 0.
        text.maxLength = textObj.optInt("max_count", -1);
        text.maxLineCount = textObj.optInt("max_line");
        // line_height and line_spacing, when present, override the max_h and leading values set
        // just before them.
        text.lineHeight = (float) textObj.optDouble("max_h", 1.0f);
        if (textObj.has("line_height")) {
            text.lineHeight = (float) textObj.optDouble("line_height", 1.0);
        }
        text.lineSpacing = (float) textObj.optDouble("leading", 0f);
        if (textObj.has("line_spacing")) {
            text.lineSpacing = (float) textObj.optDouble("line_spacing", 0f);
        }
        text.topSpacing = (float) textObj.optDouble("top_spacing", 0f);
        text.isFlexText = JsonSupport.optBoolean(textObj, "is_flex_text", false);
        // A missing value gives letter spacing 0.01.
        text.letterSpacing = (float) textObj.optDouble("text_spacing_android1", 0.01f);
        text.useSlotTextSpacing = JsonSupport.optBoolean(textObj, "use_slot_text_spacing", false);
        JSONObject maxobj = textObj.optJSONObject("max_area");
        if (maxobj != null) {
            MaskShadow maxarea = new MaskShadow();
            maxarea.x = (float) maxobj.optDouble("x", 0);
            maxarea.y = (float) maxobj.optDouble("y", 0);
            maxarea.width = (float) maxobj.optDouble("w", 1);
            maxarea.height = (float) maxobj.optDouble("h", 1);
            text.maxArea = maxarea;
        }
        texts.add(text);
    }

    /**
     * Builds one png element. An image URL is set only when "png" is non-empty, and it points at
     * the thumb_ file under the template's name and version.
     */
    private static void parsePngSlot(String pathPrefix, DynamicTemplate item, JSONObject templateObj, ArrayList<TemplateElement> elements, JSONObject pngObj, String key) {
        if (pngObj == null) {
            return;
        }
        TemplateElement element = new TemplateElement();
        element.x = (float) pngObj.optDouble("x", 0);
        element.y = (float) pngObj.optDouble("y", 0);
        element.w = (float) pngObj.optDouble("w", 1f);
        element.h = (float) pngObj.optDouble("h", 1f);

        element.id = key;
        element.viewType = pngObj.optString("view_type");
        if (!TextUtils.isEmpty(pngObj.optString("png"))) {
            element.imageUrl = String.format("%s/utd/%s/%s/thumb_%s", pathPrefix, item.getName(), templateObj.optString("ver"), pngObj.optString("png"));
        }
        JSONObject colors = pngObj.optJSONObject("candidates");
        ArrayList<TemplateElement.ColorCandidate> candidates = new ArrayList<>();
        JsonSupport.iteratorJSON(colors, (obj, key1) -> parseCandidate(pathPrefix, item, templateObj, candidates, obj, key1));

        // Candidates are sorted by ascending index; the comparator subtracts the two indexes.
        Collections.sort(candidates, (o1, o2) -> o1.index - o2.index);

        element.candidates = candidates;
        elements.add(element);
    }

    /**
     * Unlike parsePngSlot, the candidate's image URL is built even when "png" is empty, in which
     * case it ends with "thumb_".
     */
    private static void parseCandidate(String pathPrefix, DynamicTemplate item, JSONObject templateObj, ArrayList<TemplateElement.ColorCandidate> candidates, JSONObject colorObj, String key) {
        if (colorObj == null) {
            return;
        }
        TemplateElement.ColorCandidate candidate = new TemplateElement.ColorCandidate();
        candidate.key = key;
        candidate.imageUrl = String.format("%s/utd/%s/%s/thumb_%s", pathPrefix, item.getName(), templateObj.optString("ver"), colorObj.optString("png"));
        candidate.name = colorObj.optString("name");
        candidate.isDefault = colorObj.optBoolean("is_default");
        candidate.textColor = colorObj.optString("text_color");
        candidate.index = colorObj.optInt("index");

        candidates.add(candidate);
    }

    /**
     * Holds the size and ids of one FG variant. String fields start empty and dimensions start at
     * 0. When the size comes from a product, only the two dimensions are set.
     */
    public static class ProductVariant {
        public String photoUrl = "";
        public String id = "";
        public String sku = "";
        public String variantId = "";
        public String identifier = "";
        public int imageHeightPx;
        public int imageWidthPx;
    }
}
