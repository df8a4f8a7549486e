package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import java.util.ArrayList;

/**
 * A photo bundle template: the canvas size in pixels and its prints, laid out once for a portrait
 * photo and once for a landscape one. Both layouts hold the same slot names.
 */
public class PhotoBundleSource {
    public enum PhotoBundleSourceType {
        Portrait, Landscape;

        public boolean isPortrait() {
            return this == Portrait;
        }
    }

    private final int width;
    private final int height;
    private final ArrayList<PhotoBundleTemplateSlot> portraitSlots;
    private final ArrayList<PhotoBundleTemplateSlot> landscapeSlots;

    public PhotoBundleSource(int width, int height, ArrayList<PhotoBundleTemplateSlot> portraitSlots, ArrayList<PhotoBundleTemplateSlot> landscapeSlots) {
        this.width = width;
        this.height = height;
        this.portraitSlots = portraitSlots;
        this.landscapeSlots = landscapeSlots;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<PhotoBundleTemplateSlot> getSlots(PhotoBundleSourceType type) {
        return type == PhotoBundleSourceType.Landscape ? landscapeSlots : portraitSlots;
    }

    /**
     * The name of the first slot printed at a size key ("8x10"), or null when no print has that
     * size.
     */
    public String getSlot(String sizeKey) {
        for (PhotoBundleTemplateSlot slot : portraitSlots) {
            if (slot.getSizeKey().equals(sizeKey)) {
                return slot.slotName;
            }
        }
        return null;
    }
}
