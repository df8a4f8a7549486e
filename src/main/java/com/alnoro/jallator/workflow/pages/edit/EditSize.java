package com.alnoro.jallator.workflow.pages.edit;

import java.io.Serializable;

/**
 * A width and height, in whatever unit the caller works in: view pixels or print inches.
 */
public class EditSize implements Serializable {
    private static final long serialVersionUID = 1L;
    public float width;
    public float height;

    public EditSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
