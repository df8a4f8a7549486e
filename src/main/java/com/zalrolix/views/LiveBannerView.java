/*
 * Builds the banner as a vertical, centred stack of TextViews from a JSON object. setBannerData
 * clears the old lines, applies the background colour and an 8 dp padding, then adds one
 * full-width TextView for each object in "lines". Colour, size and bold are set per line here.
 * decorateText then puts in the text; it is the hook a subclass overrides, and it gets the
 * difference-price colour as the raw string, unparsed.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A banner drawn from data rather than an image:
 * {"background_color": "#RRGGBB", "lines": [{"text": ..., "text_color": ..., "text_size": sp,
 * "bold": true, "difference_price_text_color": ...}]}. Each line is one centred text.
 */
public class LiveBannerView extends LinearLayout {
    public LiveBannerView(Context context) {
        this(context, null);
    }

    public LiveBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Replaces what the banner shows. A colour that does not parse is left out.
     */
    public void setBannerData(JSONObject data) {
        // Views are removed before the null check, so null empties the banner. The background and
        // padding from an earlier call stay as they were.
        removeAllViews();
        if (data == null) {
            return;
        }
        // The background changes only when the colour parses. A missing or bad value keeps
        // whatever background the view already had.
        Integer background = parseColor(data.optString("background_color"));
        if (background != null) {
            setBackgroundColor(background);
        }
        // At a density of 2.0 this is 16 px on every side.
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        JSONArray lines = data.optJSONArray("lines");
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Entries that are not JSON objects are skipped without leaving a gap.
            if (line == null) {
                continue;
            }
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            Integer color = parseColor(line.optString("text_color"));
            // Black is used when text_color is absent or does not parse.
            textView.setTextColor(color != null ? color : Color.BLACK);
            // A missing, zero or negative text_size keeps the TextView's default size; any other
            // value is read as sp.
            double size = line.optDouble("text_size", 0);
            if (size > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) size);
            }
            if (line.optBoolean("bold")) {
                textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);
            }
            // optString gives "" for absent keys, so decorateText receives empty strings, never
            // null.
            decorateText(textView, line.optString("text"), line.optString("difference_price_text_color"));
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Puts the line's text on its view; subclasses may style parts of it.
     */
    protected void decorateText(TextView textView, String text, String differencePriceTextColor) {
        textView.setText(text);
    }

    private static Integer parseColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // Prefixing "#" lets both "FF0000" and "#FF0000" parse. Any string Color.parseColor
            // rejects becomes null instead of an exception.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
