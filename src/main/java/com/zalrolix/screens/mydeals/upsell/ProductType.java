package com.zalrolix.screens.mydeals.upsell;

/**
 * The upsell products of My Deals. The key is the product code prefix the deals data and the
 * templates use ("mask", "mug_11oz"...); getTypeName gives the constant name, which valueOf reads
 * back.
 */
public enum ProductType {
    NORMAL_PRINT("print"),
    ALL("all"),
    MASK("mask"),
    MUG("mug"),
    PILLOW("pillow"),
    BLANKET("blanket"),
    CANVAS_SHIP("canvas"),
    POPSOCKET("popsocket"),
    MAGNET("magnet"),
    DYNAMIC("dynamic"),
    JOURNAL("journal"),
    HOLIDAY_CARD("holidaycard"),
    PHOTOBUNDLE("photobundle"),
    STAMP("stamp"),
    TSHIRT("tshirt"),
    TILE("tile"),
    PLATE("plate"),
    WOODENHEART("woodenheart"),
    TOTE("tote"),
    ORNAMENT("ornament"),
    GROCERY("grocery"),
    EASEL("easel"),
    WALLFRAME("wallframe"),
    PUZZLE("puzzle"),
    POSTER("poster"),
    GIFTBOX("giftbox"),
    ACRYLIC("acrylic"),
    FRAME("frame"),
    PHOTOBOOK("photobook"),
    PHOTOBOOK_GIF("photobook_gif"),
    PHOTOTILE("phototiles"),
    PHOTOTILES_GIF("phototiles_gif"),
    INK("inkcards"),
    FC("fc"),
    GIFT("gift"),
    GIFT_GIF("gift_gif"),
    GIFT_VIDEO("gift_video"),
    ANIMATION_GIF("animation_gif"),
    COMBO_PB_PT_PCA("combo_pb_pt_pca"),
    PCA("pca");

    private final String key;

    ProductType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return key;
    }

    public String getName() {
        return key;
    }

    public String getUid() {
        return key;
    }

    public String getTypeName() {
        return name();
    }

    /**
     * The type whose key equals the code ignoring case or is a prefix of it, the longest key
     * winning ("phototiles_gif_x" is PHOTOTILES_GIF, not PHOTOTILE); null when none fits.
     */
    public static ProductType fromKey(String code) {
        if (code == null) {
            return null;
        }
        String lower = code.toLowerCase(java.util.Locale.US);
        ProductType found = null;
        for (ProductType type : values()) {
            if (lower.equals(type.key) || lower.startsWith(type.key)) {
                if (found == null || type.key.length() > found.key.length()) {
                    found = type;
                }
            }
        }
        return found;
    }
}
