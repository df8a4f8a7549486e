package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.graphics.Color;

/**
 * A text slot of a template layout, as parsed from the template JSON. Position and size are
 * fractions of the canvas; maxArea, when set, is the area the text may grow into.
 */
public class MaskCaption2 {
    public String id;
    public String type;
    public String ref;
    public float x;
    public float y;
    public float w = 1.0f;
    public float h = 1.0f;
    public float scale = 1.0f;
    public MaskShadow maxArea;

    public String text;
    public String placeholder;
    public String defaultText = "";
    public String defaultTextKey;
    public String requiredText;
    public String pictureUrl;

    public String face;
    public String faceUrl;
    public String fontId;
    public String fontName;
    public String fontFile;
    public float fontSize;

    public int color = Color.BLACK;
    public boolean hasColor;
    public String align = "center";
    public String verticalAlign;
    public boolean centered;

    public boolean editable;
    public boolean isFlexText;
    public boolean useSlotTextSpacing;
    public int maxLength = -1;
    public int maxLineCount;
    public float maxHeight = 1.0f;
    public float lineHeight = 1.0f;
    public float lineSpacing;
    public float letterSpacing;
    public float topSpacing;
    public float textScale = 1.0f;
    public float textSpacing;
    public float textTopOffset;

    /**
     * A caption may wrap when its slot allows more than one line.
     */
    public boolean isMultiline() {
        return maxLineCount > 1;
    }
}
