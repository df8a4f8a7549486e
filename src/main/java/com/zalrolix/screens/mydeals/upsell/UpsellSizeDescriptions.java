package com.zalrolix.screens.mydeals.upsell;

import java.util.Locale;

/**
 * Sizes of upsell templates: a name ("2*1"), the number of unit cells, the columns and rows of
 * the grid, the aspect (width and height) and the lowest resolution a photo needs for it.
 */
public final class UpsellSizeDescriptions {

    private UpsellSizeDescriptions() {
    }

    public static class SizeDescription implements java.io.Serializable {
        public final String name;
        public final int units;
        public final int columns;
        public final int rows;
        public final float width;
        public final float height;
        public final int minResolution;

        SizeDescription(String name, int units, int columns, int rows, float width, float height, int minResolution) {
            this.name = name;
            this.units = units;
            this.columns = columns;
            this.rows = rows;
            this.width = width;
            this.height = height;
            this.minResolution = minResolution;
        }

        public boolean isSquare() {
            return width == height;
        }

        public boolean isLandscape() {
            return width > height;
        }

        public float getAspectRatio() {
            return height == 0 ? 0 : width / height;
        }
    }

    public static SizeDescription createSizeDescription(String name, int units, int columns, int rows,
                                                        float width, float height, int minResolution) {
        return new SizeDescription(name, units, columns, rows, width, height, minResolution);
    }

    /**
     * The size key of a price response in the form the app keys its sizes by: trimmed and lower
     * case ("4X6 " is "4x6").
     */
    public static String convertFromResponseSizeKey(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.US);
    }
}
