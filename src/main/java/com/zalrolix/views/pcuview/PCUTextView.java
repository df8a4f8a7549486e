/*
 * Places one TextTouchView inside a FrameLayout for a preview of width by height pixels. The
 * public width and height must be set before bind, because bind scales the mask caption's
 * fractional box and font size by them. setFonts must also come before bind for the caption's font
 * to be found. bind takes the text, colour, alignment and font from the DynamicCaption, falling
 * back to the MaskCaption2 layer.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.MaskHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.views.TextTouchView;

import java.util.ArrayList;
import java.util.List;

/**
 * One caption of a product preview, width by height, with its text box placed where the template
 * layer says (x, y, w, h as fractions of the preview).
 */
public class PCUTextView extends FrameLayout {
    /**
     * Preview size in pixels. bind multiplies the layer's fractions by these, so leaving them at 0
     * gives a zero-sized text box.
     */
    public int width;
    public int height;
    /**
     * Read only when setTouchListeners is called; changing it afterwards neither adds nor removes
     * listeners.
     */
    public boolean editable;
    public DynamicCaption caption;
    public MaskCaption2 maskCaption;

    private final TextTouchView captionView;
    /**
     * Copies the list, so later changes to the caller's list do not affect lookup. Order matters
     * because findFont returns the first match.
     */
    private final List<BaseTemplateItem> fonts = new ArrayList<>();
    private String slotName;

    public PCUTextView(Context context) {
        super(context);
        captionView = new TextTouchView(context);
        captionView.setGravity(Gravity.CENTER);
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFonts(List<BaseTemplateItem> fonts) {
        this.fonts.clear();
        if (fonts != null) {
            this.fonts.addAll(fonts);
        }
    }

    /**
     * Shows the item's caption in the layer's box, in the caption's font, colour and alignment
     * (the layer's when the caption has none).
     */
    public void bind(DynamicCaption caption, MaskCaption2 maskCaption, String slotName) {
        // caption and maskCaption must be non-null, since both are dereferenced below.
        this.caption = caption;
        this.maskCaption = maskCaption;
        this.slotName = slotName;
        // For example, w 0.5 with width 800 gives a 400 px box, and x 0.1 gives an 80 px left
        // margin.
        LayoutParams params = new LayoutParams(Math.round(maskCaption.w * width), Math.round(maskCaption.h * height));
        params.leftMargin = Math.round(maskCaption.x * width);
        params.topMargin = Math.round(maskCaption.y * height);
        captionView.setLayoutParams(params);
        if (maskCaption.fontSize > 0) {
            // fontSize is a fraction of the preview height: 0.05 at height 1000 gives 50 px. A
            // value of 0 or below keeps the current size.
            captionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, maskCaption.fontSize * height);
        }
        String text = caption.getText();
        // The layer's placeholder shows when the caption's text is null or empty.
        captionView.setText(!TextUtils.isEmpty(text) ? text : maskCaption.placeholder);
        int color = maskCaption.color;
        if (!TextUtils.isEmpty(caption.getColor())) {
            try {
                String hex = caption.getColor();
                // Accepts hex with or without "#". A value that fails to parse leaves the layer's
                // colour in place.
                color = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            } catch (IllegalArgumentException e) {
                // keeps the layer's colour
            }
        }
        setCaptionColor(color);
        // The layer's centered flag overrides any alignment set on the caption.
        setCaptionAlign(maskCaption.centered || caption.getAlignment() == null ? MDBaseCaption.Alignment.CENTER : caption.getAlignment());
        // When no font matches, the typeface from an earlier bind or setCaptionFont stays.
        BaseTemplateItem font = findFont(caption.getFontKey(), caption.getFontName());
        if (font != null) {
            setCaptionFont(font);
        }
    }

    private BaseTemplateItem findFont(String key, String name) {
        for (BaseTemplateItem font : fonts) {
            // A font matches by id, or by name ignoring case. An earlier font matching by name
            // wins over a later one matching by id.
            if ((key != null && key.equals(font.getId())) || (name != null && name.equalsIgnoreCase(font.getName()))) {
                return font;
            }
        }
        return null;
    }

    /**
     * Shows the caption as edited: the text is the part that fitting (result) kept.
     */
    public void updateText(String text, MaskHelper.MaskResult result) {
        // result is not read; the given text is shown as it is.
        captionView.setText(text);
    }

    public String getSlotName() {
        return slotName;
    }

    public DynamicCaption getDynamicCaption() {
        return caption;
    }

    public TextTouchView getCaptionView() {
        return captionView;
    }

    /**
     * Taps reach the listeners only on an editable caption.
     */
    public void setTouchListeners(TextTouchView.OnTextClickListener clickListener, TextTouchView.OnTextVibrateListener vibrateListener) {
        // A caption that is not editable gets no new listeners, but any set while it was editable
        // remain.
        if (editable) {
            captionView.setTouchListeners(clickListener, vibrateListener);
        }
    }

    public void setCaptionColor(int color) {
        captionView.setTextColor(color);
    }

    public void setCaptionAlign(MDBaseCaption.Alignment align) {
        // The alignment sets only horizontal gravity; the text is always centred vertically, and a
        // null alignment centres it horizontally.
        captionView.setGravity((align != null ? align.getGravity() : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
    }

    public void setCaptionFont(BaseTemplateItem font) {
        // A font without a typeface is ignored and the current typeface is kept.
        if (font != null && font.getTypeface() != null) {
            captionView.setTypeface(font.getTypeface());
        }
    }
}
