package com.zalrolix.screens.mydeals.upsell.template;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The layout of one upsell page: its size in pixels, the area the photo goes in (bounds), the
 * frame and corners of the slot, the elements drawn on it, and the texts and colours a deal's
 * template data gives (size name, print size in pixels, bleed, button text and colours).
 */
public class UpsellTemplate {
    /**
     * Pixels per unit of a size description's aspect.
     */
    static final int UNIT_PIXELS = 512;

    public int width;
    public int height;
    public int templateWidth;
    public int templateHeight;
    public RectF bounds;
    public RectF templateBounds;
    public RectF frame;
    public float rotation;
    public float[] cornerRadii = new float[8];
    public int[] cropPoints;
    public List<Object> corners = new ArrayList<>();
    public List<Object> elements = new ArrayList<>();
    public String background;
    public ProductType productType;

    private JSONObject data = new JSONObject();

    public UpsellTemplate() {
    }

    /**
     * A template of the size description's shape (UNIT_PIXELS per unit), the whole page being the
     * photo area. The shape follows the size, not the photo.
     */
    public static UpsellTemplate createUpsellTemplate(Bitmap photo, UpsellSizeDescriptions.SizeDescription size, ProductType productType) {
        UpsellTemplate template = createUpsellTemplate(photo, size, (JSONObject) null);
        template.productType = productType;
        return template;
    }

    /**
     * As above, with the texts, colours and print sizes of the deal's template data.
     */
    public static UpsellTemplate createUpsellTemplate(Bitmap photo, UpsellSizeDescriptions.SizeDescription size, JSONObject templateData) {
        UpsellTemplate template = new UpsellTemplate();
        float w = size != null ? size.width : 1f;
        float h = size != null ? size.height : 1f;
        template.width = Math.round(w * UNIT_PIXELS);
        template.height = Math.round(h * UNIT_PIXELS);
        template.templateWidth = template.width;
        template.templateHeight = template.height;
        template.bounds = new RectF(0, 0, template.width, template.height);
        template.templateBounds = new RectF(template.bounds);
        template.frame = new RectF(template.bounds);
        if (templateData != null) {
            template.data = templateData;
        }
        return template;
    }

    /**
     * A template read from a deal's "templates" entry.
     */
    public static UpsellTemplate fromJson(JSONObject json) {
        UpsellTemplate template = new UpsellTemplate();
        if (json != null) {
            template.data = json;
            template.width = (int) json.optDouble("pixel_width", 0);
            template.height = (int) json.optDouble("pixel_height", 0);
            template.templateWidth = template.width;
            template.templateHeight = template.height;
            template.bounds = new RectF(0, 0, template.width, template.height);
            template.templateBounds = new RectF(template.bounds);
            template.frame = new RectF(template.bounds);
        }
        return template;
    }

    /**
     * The print width as the data gives it ("4"); empty without one.
     */
    public String getWidth() {
        return data.optString("width", "");
    }

    public String getHeight() {
        return data.optString("height", "");
    }

    public double getPixelWidth() {
        return data.optDouble("pixel_width", width);
    }

    public double getPixelHeight() {
        return data.optDouble("pixel_height", height);
    }

    public double getBleedWidth() {
        return data.optDouble("bleed_width", 0);
    }

    public double getBleedHeight() {
        return data.optDouble("bleed_height", 0);
    }

    public String getSizeName() {
        return data.optString("size_name", "");
    }

    public String getProductTitle() {
        return data.optString("product_title", "");
    }

    public String getButtonText() {
        return data.optString("button_text", "");
    }

    public String getButtonColor() {
        return data.optString("button_color", "");
    }

    public String getNoThanksColor() {
        return data.optString("no_thanks_color", "");
    }
}
