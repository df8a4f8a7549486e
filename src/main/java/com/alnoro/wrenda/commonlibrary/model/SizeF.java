package com.alnoro.wrenda.commonlibrary.model;

import java.io.Serializable;

/**
 * A width and height in floats (pixels or inches, as the caller uses them).
 */
public class SizeF implements Serializable {
    private float width;
    private float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
