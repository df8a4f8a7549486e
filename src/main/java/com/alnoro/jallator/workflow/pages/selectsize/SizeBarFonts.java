package com.alnoro.jallator.workflow.pages.selectsize;

import android.graphics.Typeface;

/**
 * Typefaces the size bars use when set; while they are null the bars load Roboto themselves.
 */
public class SizeBarFonts {
    public static Typeface medium;
    public static Typeface regular;
}
