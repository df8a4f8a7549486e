/*
 * Adds a line limit, read from the caption's JSON, to the base caption.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * A caption that may run over several lines.
 */
public class MDMultiBaseCaption extends MDBaseCaption {

    public MDMultiBaseCaption() {
        super();
    }

    public MDMultiBaseCaption(JSONObject json) {
        super(json);
    }

    protected MDMultiBaseCaption(Parcel in) {
        super(in);
    }

    /**
     * One when the caption is single-line; otherwise the JSON's "max_lines", or 0 when that key is
     * absent or not a number.
     */
    public int getMaxLines() {
        return isSingleLine() ? 1 : json.optInt("max_lines", 0);
    }
}
