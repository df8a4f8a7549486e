/*
 * Wraps the shared address form binding for this region with no extra views, so its root and
 * fields all come from form. inflate forwards parent and attachToParent unchanged to
 * AddressFormBinding.inflate.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * The address form as this region shows it: the shared form layout and its views.
 */
public final class ItBeNlAddressFormBinding implements ViewBinding {
    @NonNull
    public final AddressFormBinding form;

    private ItBeNlAddressFormBinding(@NonNull AddressFormBinding form) {
        this.form = form;
    }

    @NonNull
    @Override
    public View getRoot() {
        // The shared form's root stands as this binding's root; nothing else is inflated.
        return form.getRoot();
    }

    @NonNull
    public static ItBeNlAddressFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return new ItBeNlAddressFormBinding(AddressFormBinding.inflate(inflater, parent, attachToParent));
    }
}
