/*
 * A template caption is held as one JSON object: each getter reads one key with a default and each
 * setter writes that key back, so getJson, toJson and toString all show the same live object the
 * setters change. The nested Alignment and CaptionType enums turn stored strings back into values
 * and fall back to CENTER and TEXT, and getTextStyle falls back to NORMAL. Several getters default
 * to another key's value, such as max_font_size to font_size. The Parcel constructor parses a
 * single string and keeps an empty object when that string is null or not valid JSON.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.os.Parcel;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caption of a template, kept as its JSON: id, type, text, font, colour, alignment, sizes and
 * edit flags. Subclasses add their own state to the same JSON.
 */
public class MDBaseCaption {
    /**
     * Used as the default of getMinFontSize when the JSON has no min_font_size.
     */
    public static final int MIN_FONT_SIZE = 6;

    public enum Alignment {
        /**
         * Each alignment carries the Gravity constant for the text; START and END follow the
         * layout direction rather than fixed left and right.
         */
        LEFT(Gravity.START), CENTER(Gravity.CENTER_HORIZONTAL), RIGHT(Gravity.END);

        private final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }

        /**
         * Gives the lower-case name ("left"), while setAlignment stores the upper-case name
         * ("LEFT"); fromString reads both because it ignores case.
         */
        public String getValue() {
            return name().toLowerCase(java.util.Locale.US);
        }

        /**
         * Null or unknown text matches no constant, because equalsIgnoreCase(null) is false, so it
         * falls through to CENTER.
         */
        public static Alignment fromString(String value) {
            for (Alignment a : values()) {
                if (a.name().equalsIgnoreCase(value)) {
                    return a;
                }
            }
            return CENTER;
        }
    }

    public enum TextStyle {
        NORMAL, BOLD, ITALIC, BOLD_ITALIC
    }

    public enum CaptionType {
        TEXT("text"), DATE("date"), NAME("name");

        private final String value;

        CaptionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * TEXT for null or an unknown value.
         */
        public static CaptionType fromString(String value) {
            for (CaptionType t : values()) {
                // Both the stored value and the constant name are accepted, so "date" and "DATE"
                // both give DATE.
                if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return TEXT;
        }
    }

    protected JSONObject json;

    public MDBaseCaption() {
        json = new JSONObject();
    }

    public MDBaseCaption(JSONObject json) {
        // A null object is replaced by an empty one, so no getter ever works on a null json.
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * Any parse failure leaves an empty caption instead of throwing, and every getter then returns
     * its default.
     */
    protected MDBaseCaption(Parcel in) {
        String text = in.readString();
        try {
            json = text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * All setters go through here; org.json removes the key when the value is null, so setId(null)
     * makes getId return its null default again.
     */
    protected void put(String key, Object value) throws JSONException {
        json.put(key, value);
    }

    public String getId() { return json.optString("id", null); }
    public void setId(String id) throws JSONException { put("id", id); }

    public CaptionType getType() { return CaptionType.fromString(json.optString("type", null)); }
    public void setType(CaptionType type) throws JSONException { put("type", type.getValue()); }

    /**
     * Defaults to an empty string, so isBlank and isFilled work on a caption with no text.
     */
    public String getText() { return json.optString("text", ""); }
    public void setText(String text) throws JSONException { put("text", text); }

    public String getFontName() { return json.optString("font_name", null); }
    public void setFontName(String fontName) throws JSONException { put("font_name", fontName); }

    public String getFontFile() { return json.optString("font_file", null); }
    public void setFontFile(String fontFile) throws JSONException { put("font_file", fontFile); }

    public String getColor() { return json.optString("color", null); }
    public void setColor(String color) throws JSONException { put("color", color); }

    public Alignment getAlign() { return Alignment.fromString(json.optString("align", null)); }
    public void setAlign(String align) throws JSONException { put("align", align); }
    /**
     * Stores the constant name, while setAlign stores whatever string it is given; getAlign reads
     * either form.
     */
    public void setAlignment(Alignment align) throws JSONException { put("align", align.name()); }

    public String getVerticalAlign() { return json.optString("valign", null); }
    public void setVerticalAlign(String align) throws JSONException { put("valign", align); }

    public TextStyle getTextStyle() {
        try {
            // valueOf is case sensitive: a stored "bold" throws and gives NORMAL, while "BOLD"
            // gives BOLD.
            return TextStyle.valueOf(json.optString("style", TextStyle.NORMAL.name()));
        } catch (IllegalArgumentException e) {
            return TextStyle.NORMAL;
        }
    }

    public void setTextStyle(TextStyle style) throws JSONException { put("style", style.name()); }

    public float getLineSpacing() { return (float) json.optDouble("line_spacing", 0); }
    public void setLineSpacing(float spacing) throws JSONException { put("line_spacing", spacing); }

    public float getFontSize() { return (float) json.optDouble("font_size", 0); }
    public void setFontSize(float size) throws JSONException { put("font_size", size); }

    /**
     * With only font_size 14 stored, the maximum is 14 and the minimum is MIN_FONT_SIZE, 6.
     */
    public float getMaxFontSize() { return (float) json.optDouble("max_font_size", getFontSize()); }
    public void setMaxFontSize(float size) throws JSONException { put("max_font_size", size); }

    public float getMinFontSize() { return (float) json.optDouble("min_font_size", MIN_FONT_SIZE); }
    public void setMinFontSize(float size) throws JSONException { put("min_font_size", size); }

    public int getMaxLength() { return json.optInt("max_length", 0); }
    public void setMaxLength(int maxLength) throws JSONException { put("max_length", maxLength); }

    public boolean isEditable() { return json.optBoolean("editable", true); }
    public void setEditable(boolean editable) throws JSONException { put("editable", editable); }

    public boolean isSingleLine() { return json.optBoolean("single_line", false); }
    public void setSingleLine(boolean singleLine) throws JSONException { put("single_line", singleLine); }

    public boolean isEdited() { return json.optBoolean("edited", false); }
    public void setEdited(boolean edited) throws JSONException { put("edited", edited); }

    public String getSlot() { return json.optString("slot", null); }
    public void setSlot(String slot) throws JSONException { put("slot", slot); }

    /**
     * Falls back to font_name when there is no "font" key.
     */
    public String getFont() { return json.optString("font", getFontName()); }
    public String getFontKey() { return json.optString("font_key", null); }
    public void setFontKey(String fontKey) throws JSONException { put("font_key", fontKey); }

    public Alignment getAlignment() { return getAlign(); }

    public float getX() { return (float) json.optDouble("x", 0); }
    public float getY() { return (float) json.optDouble("y", 0); }
    public float getWidth() { return (float) json.optDouble("w", 0); }
    public float getHeight() { return (float) json.optDouble("h", 0); }
    /**
     * Falls back to the current height when default_h is absent.
     */
    public float getDefaultHeight() { return (float) json.optDouble("default_h", getHeight()); }
    public float getTopSpacing() { return (float) json.optDouble("top_spacing", 0); }
    public float getLineHeight() { return (float) json.optDouble("line_height", 0); }
    /**
     * Defaults to 1.0, so a caption without a scale keeps its size.
     */
    public float getScale() { return (float) json.optDouble("scale", 1.0); }
    public float getRotate() { return (float) json.optDouble("rotate", 0); }

    /**
     * Position and size as fractions of the page.
     */
    public float getRelativeX() { return (float) json.optDouble("relative_x", 0); }
    public float getRelativeY() { return (float) json.optDouble("relative_y", 0); }
    public float getRelativeWidth() { return (float) json.optDouble("relative_w", 0); }
    public float getRelativeHeight() { return (float) json.optDouble("relative_h", 0); }

    /**
     * The customer's edit: the same flag as isEdited, which the caption editor sets.
     */
    public boolean isUserEdited() { return isEdited(); }
    /**
     * Writes the same "edited" key that isEdited reads.
     */
    public void setUserEdited(boolean edited) throws JSONException { setEdited(edited); }

    /**
     * Since editable defaults to true, a caption without the key is not locked.
     */
    public boolean isLocked() { return !isEditable(); }

    /**
     * Trims first, so text of only spaces counts as blank.
     */
    public boolean isBlank() { return getText().trim().isEmpty(); }

    public boolean isFilled() { return !isBlank(); }

    /**
     * Returns the live object rather than a copy, so any change made through it changes this
     * caption.
     */
    public JSONObject toJson() { return json; }

    @Override
    public String toString() {
        return json.toString();
    }
}
