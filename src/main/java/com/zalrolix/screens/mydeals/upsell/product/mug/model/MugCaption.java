/*
 * Wraps a caption's JSON object and reads each field with a fallback, so a missing or empty object
 * still gives a usable caption; the enums turn stored names into fonts and alignments.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import org.json.JSONObject;

/**
 * A caption on a mug or pillow: its text, colour, font and alignment, kept as JSON.
 */
public class MugCaption {
    public enum Font {
        Arial("Arial");

        private final String value;

        Font(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return value;
        }

        /**
         * Compares without regard to case, so "arial" matches; an unknown, empty or null name
         * falls back to Arial.
         */
        public static Font fromName(String name) {
            for (Font font : values()) {
                if (font.value.equalsIgnoreCase(name)) {
                    return font;
                }
            }
            return Arial;
        }
    }

    public enum Align {
        LEFT("left"), CENTER("center"), RIGHT("right");

        private final String name;

        Align(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Same lookup as Font: "Right" gives RIGHT, while "", null or "justify" gives CENTER.
         */
        public static Align fromName(String name) {
            for (Align align : values()) {
                if (align.name.equalsIgnoreCase(name)) {
                    return align;
                }
            }
            return CENTER;
        }
    }

    protected JSONObject json;

    public MugCaption() {
        json = new JSONObject();
    }

    public MugCaption(JSONObject json) {
        // A null object becomes an empty one, so the getters never read from null.
        this.json = json == null ? new JSONObject() : json;
    }

    public String getText() {
        return json.optString("text");
    }


    /**
     * The caption's slot name on the template.
     */
    public String getName() {
        return json.optString("name");
    }

    public boolean isEdited() {
        return json.optBoolean("edited", false);
    }

    public String getColor() {
        // Black when the key is absent.
        return json.optString("color", "#000000");
    }

    public Font getFont() {
        return Font.fromName(json.optString("font"));
    }

    public Align getAlign() {
        return Align.fromName(json.optString("align"));
    }

    /**
     * Returns the held object itself, so changes made to it show in this caption.
     */
    public JSONObject toJson() {
        return json;
    }
}
