/*
 * Provides a button that rewrites its label's letter case on every setText while capWords is on.
 * It uses title case when RegionUtils reports IE, UK or US, and sentence casing otherwise, both
 * through NumberUtils. The textCapWords XML attribute turns the behaviour on and defaults to true.
 */
package com.zalrolix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.convert.NumberUtils;
import com.zalrolix.mydeaslib.R;

public class TextCapWordsButton extends AppCompatButton {

    private boolean capWords;

    public TextCapWordsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextCapWordsButton, 0, 0);
        capWords = attributes.getBoolean(R.styleable.TextCapWordsButton_textCapWords, true);
        // The super constructor sets the XML text before capWords is read, so the text is set
        // again here to run it through the conversion.
        if (capWords) {
            CharSequence existingText = getText();
            setText(existingText);
        }
        attributes.recycle();
    }

    public void setTextCapWords(boolean capWords) {
        this.capWords = capWords;
        // Changing the flag only redraws; the current text is not converted again until the next
        // setText.
        invalidate();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (capWords) {
            String capsWords = null;
            if (usesTitleCase()) {
                capsWords = NumberUtils.titleCaseConversion((!TextUtils.isEmpty(text)) ? text.toString() : "");
            } else {
                capsWords = NumberUtils.sentenceCasingConversion((!TextUtils.isEmpty(text)) ? text.toString() : "");
            }
            // Empty or null text is passed to the converters as "", and a null conversion result
            // falls back to the original text.
            super.setText(((capsWords == null) ? text.toString() : capsWords), type);
        } else {
            super.setText(text, type);
        }
    }

    public boolean usesTitleCase() {
        return RegionUtils.isIE() || RegionUtils.isUK() || RegionUtils.isUS();
    }
}
