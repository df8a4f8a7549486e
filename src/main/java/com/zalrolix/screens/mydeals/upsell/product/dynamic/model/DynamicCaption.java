/*
 * Holds one editable text caption of a dynamic product item, with its settings kept in the JSON
 * object of the base caption class. A caption is built from JSON, from a parcel, or by converting
 * a mask-layer caption of a template layout. Conversion maps the old font onto one of the
 * template's fonts. Parcelling writes only the JSON text, so copyCaption restores the owning item
 * after the parcel round trip.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCaption extends MDMultiBaseCaption implements Parcelable {

    public static final Creator<DynamicCaption> CREATOR = new Creator<DynamicCaption>() {
        @Override
        public DynamicCaption createFromParcel(Parcel source) {
            return new DynamicCaption(source);
        }

        @Override
        public DynamicCaption[] newArray(int size) {
            return new DynamicCaption[size];
        }
    };

    protected DynamicItem item;

    public DynamicCaption() {
    }

    public DynamicCaption(JSONObject jsonCaption) {
        super(jsonCaption);
    }

    /**
     * Converts a mask-layer caption into JSON-backed settings; with a null old caption the result
     * holds only an empty JSON object.
     */
    public DynamicCaption(MaskCaption2 oldCaption, DynamicTemplate dynamicTemplate) {
        json = new JSONObject();
        if (oldCaption != null) {
            try {
                setType(MDBaseCaption.CaptionType.fromString(oldCaption.type));
                List<BaseTemplateItem> fonts = DynamicProductManager.getInstance().getBaseTemplateItems(dynamicTemplate);
                if (fonts != null && fonts.size() > 0) {
                    BaseTemplateItem defaultFont = fonts.get(0);
                    for (BaseTemplateItem font : fonts) {
                        // Since && binds tighter than ||, each test null-checks its own value;
                        // e.g. old font name "Arial" matches file path "fonts/Arial.ttf" through
                        // the third test.
                        if (font.getName() != null && font.getName().equalsIgnoreCase(oldCaption.fontName)
                                || font.getFilePath() != null && font.getFilePath().equalsIgnoreCase(oldCaption.fontName) ||
                                font.getFilePath() != null && font.getFilePath().replace("fonts/", "").replace(".ttf", "").equalsIgnoreCase(oldCaption.fontName)) {
                            defaultFont = font;
                            break;
                        }
                    }
                    // When no font matched, the first template font is used, so the caption always
                    // gets a font the template offers.
                    setFontName(defaultFont.getName());
                    setFontFile(defaultFont.getFilePath());
                } else {
                    setFontName(oldCaption.fontName);
                    setFontFile(oldCaption.fontFile);
                }
                // Without a colour on the old caption, no colour is written and the JSON keeps
                // whatever default the base class applies.
                if (oldCaption.hasColor) {
                    setColor(DeviceUtils.hexStringForColor(oldCaption.color));
                }

                setId(oldCaption.id);
                setMaxLength(oldCaption.maxLength);
                setAlign(oldCaption.align); // align
                setVerticalAlign(oldCaption.verticalAlign); // valign
                setLineSpacing(oldCaption.lineSpacing);
                setFontSize(oldCaption.fontSize);
                // The maximum starts at the mask's own size, so text can shrink from there down to
                // MIN_FONT_SIZE but not grow.
                setMaxFontSize(oldCaption.fontSize);
                setEditable(oldCaption.editable);
                setMinFontSize((float) MIN_FONT_SIZE);
                setSingleLine(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDynamicItem(DynamicItem item) {
        this.item = item;
    }


    protected DynamicCaption(Parcel in) {
        super(in);

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text goes into the parcel; the owning item is not written.
        dest.writeString(json == null ? null : json.toString());
    }

    /**
     * Copies through a parcel round trip, then sets the owner again because it is not parcelled.
     * It also gives the copy its own JSONObject parsed from this caption's text.
     */
    public DynamicCaption copyCaption() {
        DynamicCaption copy = DeviceUtils.copy(this, CREATOR);
        copy.setDynamicItem(item);
        try {
            copy.json = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
