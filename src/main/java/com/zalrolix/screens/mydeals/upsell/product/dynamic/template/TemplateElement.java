package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture element (png slot) of a layout. Position and size are fractions of the canvas; the
 * candidates are the images the user may choose for it, ordered by index.
 */
public class TemplateElement {
    public String id;
    public String viewType;
    public float x;
    public float y;
    public float w = 1.0f;
    public float h = 1.0f;
    public String imageUrl;
    public List<ColorCandidate> candidates = new ArrayList<>();

    public static class ColorCandidate {
        public String key;
        public String name;
        public String imageUrl;
        public String textColor;
        public boolean isDefault;
        public int index;
    }
}
