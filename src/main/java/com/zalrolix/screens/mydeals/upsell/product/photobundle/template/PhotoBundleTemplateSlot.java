package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.graphics.RectF;

/**
 * One print of a photo bundle. width and height are the print size in inches (8 by 10 gives the
 * size key "8x10"); the ratios and offsets place it on the bundle canvas as fractions of the
 * canvas, and bounds and cornerRatios in canvas pixels.
 */
public class PhotoBundleTemplateSlot {
    public String slotName;
    public float width;
    public float height;
    public float widthRatio;
    public float heightRatio;
    public float offsetX;
    public float offsetY;
    public float pointX;
    public float pointY;
    public RectF bounds = new RectF();
    public float[] cornerRatios = new float[8];

    public PhotoBundleTemplateSlot(String slotName, float width, float height, float offsetX, float offsetY, float widthRatio, float heightRatio, int canvasWidth, int canvasHeight) {
        this.slotName = slotName;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.pointX = width;
        this.pointY = height;
        float left = offsetX * canvasWidth;
        float top = offsetY * canvasHeight;
        float right = left + widthRatio * canvasWidth;
        float bottom = top + heightRatio * canvasHeight;
        bounds = new RectF(left, top, right, bottom);
        cornerRatios = new float[]{left, top, right, top, right, bottom, left, bottom};
    }

    /**
     * The print size as a size key: "8x10" for 8 by 10 inches, "2.5x3.5" for a wallet.
     */
    public String getSizeKey() {
        return inches(width) + "x" + inches(height);
    }

    private static String inches(float size) {
        return size == (int) size ? String.valueOf((int) size) : String.valueOf(size);
    }
}
