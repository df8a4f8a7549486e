/*
 * Picks a font size and line split for one caption: callers set text, bounds, multiLine and
 * optionally slot, then call measure, which rebuilds the lines at each candidate size and checks
 * them with fits until they fit or the size reaches the floor. Single-line results are then
 * trimmed character by character at the final size, while wrap supplies the multi-line split.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal;

import android.graphics.Paint;
import android.graphics.RectF;

import com.zalrolix.common.AssetDownloader;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;

import java.util.ArrayList;

/**
 * Fits a caption's text into its slot bounds. The font shrinks from fontSize in half-point steps
 * down to MIN_FONT_SIZE until the text fits; single-line text that still does not fit is cut at
 * the end. Multi-line text is wrapped at spaces.
 */
public class CaptionMeasurer {
    public static final float MIN_FONT_SIZE = 6f;

    public float fontSize;
    public String text = "";
    public RectF bounds = new RectF();
    public TemplateCaptionSlot slot;
    public JournalCaption caption;
    public boolean multiLine;

    public static class CaptionMetrics {
        public float fontSize;
        public String text;
        public ArrayList<String> lines = new ArrayList<>();
    }

    public CaptionMetrics measure() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (slot != null) {
            // Measurements use the slot's font; without a slot the paint keeps its default
            // typeface.
            paint.setTypeface(AssetDownloader.getInstance().loadTypeface(slot.fontName));
        }
        String value = text == null ? "" : text;
        // A fontSize under 6, including 0, starts at 6 and gets a single pass.
        float size = Math.max(fontSize, MIN_FONT_SIZE);
        ArrayList<String> lines;
        while (true) {
            paint.setTextSize(size);
            lines = multiLine ? wrap(paint, value) : single(value);
            // The floor check ends the loop even when nothing fits, so it always terminates.
            if (fits(paint, lines) || size <= MIN_FONT_SIZE) {
                break;
            }
            // Clamping makes the last try land exactly on 6: 7.2 goes to 6.7, 6.2, then 6.0.
            size = Math.max(MIN_FONT_SIZE, size - 0.5f);
        }
        if (!multiLine) {
            // Only width is checked here, at the size the loop ended on; text too wide even at one
            // character ends as an empty line.
            while (value.length() > 0 && paint.measureText(value) > bounds.width()) {
                value = value.substring(0, value.length() - 1);
            }
            lines = single(value);
        }
        CaptionMetrics metrics = new CaptionMetrics();
        metrics.fontSize = size;
        metrics.text = multiLine ? value : lines.get(0);
        metrics.lines = lines;
        return metrics;
    }

    private static ArrayList<String> single(String value) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(value);
        return lines;
    }

    private ArrayList<String> wrap(Paint paint, String value) {
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always kept, so a word wider than the bounds stays
            // whole, fits fails and the font shrinks.
            if (line.length() > 0 && paint.measureText(candidate) > bounds.width()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    private boolean fits(Paint paint, ArrayList<String> lines) {
        // Needed height is the font spacing times the number of lines.
        if (paint.getFontSpacing() * lines.size() > bounds.height()) {
            return false;
        }
        for (String line : lines) {
            if (paint.measureText(line) > bounds.width()) {
                return false;
            }
        }
        return true;
    }
}
