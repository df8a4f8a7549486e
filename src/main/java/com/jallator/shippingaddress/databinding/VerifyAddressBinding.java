/*
 * Binds the verify_address layout to its message text, its seven address fields and the confirm
 * button. The layout root is a ScrollView. Each view is looked up by id through RequiredViews.find
 * as the binding is built, so a missing one throws a NullPointerException naming the id. getRoot
 * is typed as ScrollView, so callers need no cast.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.view.addressview.AddressEditView;

/**
 * Views of the verify-address page.
 */
public final class VerifyAddressBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final AddressEditView firstNameField;
    @NonNull
    public final AddressEditView lastNameField;
    @NonNull
    public final AddressEditView address1Field;
    @NonNull
    public final AddressEditView address2Field;
    @NonNull
    public final AddressEditView cityField;
    @NonNull
    public final AddressEditView stateField;
    @NonNull
    public final AddressEditView zipField;
    @NonNull
    public final Button confirmButton;

    /**
     * These field ids are the same ones the inmate-address binding uses for its name and address
     * fields.
     */
    private VerifyAddressBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        this.messageText = RequiredViews.find(rootView, R.id.message_text);
        this.firstNameField = RequiredViews.find(rootView, R.id.first_name_field);
        this.lastNameField = RequiredViews.find(rootView, R.id.last_name_field);
        this.address1Field = RequiredViews.find(rootView, R.id.address1_field);
        this.address2Field = RequiredViews.find(rootView, R.id.address2_field);
        this.cityField = RequiredViews.find(rootView, R.id.city_field);
        this.stateField = RequiredViews.find(rootView, R.id.state_field);
        this.zipField = RequiredViews.find(rootView, R.id.zip_field);
        this.confirmButton = RequiredViews.find(rootView, R.id.confirm_button);
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static VerifyAddressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The cast needs the layout root to be a ScrollView. If attachToParent is true and a
        // parent is given, the parent is returned instead and must itself be a ScrollView.
        return new VerifyAddressBinding((ScrollView) inflater.inflate(R.layout.verify_address, parent, attachToParent));
    }
}
