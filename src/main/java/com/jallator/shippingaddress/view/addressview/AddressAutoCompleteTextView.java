/*
 * An address text field on TextInputLayout that adds its own AppCompatAutoCompleteTextView child
 * once inflation finishes and listens to that child's text. Values are read trimmed and count as
 * empty while the field is not visible. Error style paints the text and hint in the error color
 * and makes the text bold. Normal style restores the text color, the plain weight and the hint
 * color captured at setup.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.jallator.shippingaddress.AppIds;

/**
 * An address field whose edit text can offer suggestions. Like AddressEditView it creates its
 * edit text at inflate time and is valid when visible and non-empty.
 */
public class AddressAutoCompleteTextView extends AddressTextInputLayout implements TextWatcher, AddressInput {
    protected AppCompatAutoCompleteTextView editText;
    /**
     * Captured in onFinishInflate before any error style is applied, so applyNormalStyle can put
     * the original hint color back.
     */
    private int defaultHintColor;

    public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getData() {
        return getTrimmedData();
    }

    @Override
    public boolean isValid() {
        return getVisibility() == VISIBLE && !editText.getText().toString().trim().isEmpty();
    }

    public String getTrimmedData() {
        // A hidden field reads as "" whatever text it holds; visible text has its surrounding
        // spaces removed.
        return getVisibility() == VISIBLE ? editText.getText().toString().trim() : "";
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public void applyNormalStyle() {
        editText.setTextColor(getResources().getColor(AppIds.ColorIds.normalText));
        editText.setTypeface(null, Typeface.NORMAL);
        editText.setHintTextColor(defaultHintColor);
    }

    @Override
    public void applyErrorStyle() {
        editText.setTextColor(getResources().getColor(AppIds.ColorIds.errorText));
        editText.setTypeface(null, Typeface.BOLD);
        editText.setHintTextColor(getResources().getColor(AppIds.ColorIds.errorText));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing any character clears the error style. Deleting all text keeps whatever style was
        // showing.
        if (s.length() > 0) {
            applyNormalStyle();
        }
    }

    @Override
    protected void onFinishInflate() {
        // editText is null until this runs, so every accessor above throws a NullPointerException
        // on a field that was not built by layout inflation.
        editText = new AppCompatAutoCompleteTextView(getContext());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(editText);
        setHintEnabled(false);
        defaultHintColor = editText.getCurrentHintTextColor();
        editText.addTextChangedListener(this);
        super.onFinishInflate();
    }
}
