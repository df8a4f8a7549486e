/*
 * Wraps the shared address form binding and adds a typed StateSpinner field for this region. The
 * spinner is looked up by id under the form's root. A form layout without state_spinner therefore
 * fails at inflate with a NullPointerException naming that id.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.view.addressview.StateSpinner;

/**
 * The address form as this region shows it: the shared form layout and its views, with the state.
 */
public final class UsAddressFormBinding implements ViewBinding {
    @NonNull
    public final AddressFormBinding form;

    @NonNull
    public final StateSpinner stateSpinner;

    private UsAddressFormBinding(@NonNull AddressFormBinding form) {
        this.form = form;
        // Must come after form is assigned, because the lookup searches form.getRoot().
        this.stateSpinner = RequiredViews.find(form.getRoot(), R.id.state_spinner);
    }

    @NonNull
    @Override
    public View getRoot() {
        return form.getRoot();
    }

    @NonNull
    public static UsAddressFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return new UsAddressFormBinding(AddressFormBinding.inflate(inflater, parent, attachToParent));
    }
}
