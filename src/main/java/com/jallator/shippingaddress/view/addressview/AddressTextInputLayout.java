package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Base of the address text fields: showing and clearing an error is a change of style.
 */
public abstract class AddressTextInputLayout extends TextInputLayout implements FormField {
    public AddressTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void applyErrorStyle();

    public abstract void applyNormalStyle();

    @Override
    public void showError() {
        applyErrorStyle();
    }

    public void clearError() {
        applyNormalStyle();
    }
}
