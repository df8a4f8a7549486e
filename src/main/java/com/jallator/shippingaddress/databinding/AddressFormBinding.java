/*
 * View binding for the address form layout: inflate builds the layout and bind collects its
 * required views into final fields. bind looks up each view by id in a fixed order and stops at
 * the first one not found. It then throws a NullPointerException that names that id's resource.
 * The root must itself be a ScrollView, because it is cast and stored both as the root and as
 * contentScroll.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.jallator.shippingaddress.view.addressview.KnowFromSpinner;
import com.jallator.shippingaddress.view.addressview.PhoneEditText;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * getRoot returns the same ScrollView that was passed to the constructor.
 */
public final class AddressFormBinding implements ViewBinding {
    @Override
    public View getRoot() {
        return getRootScrollView();
    }

    /**
     * Same object as contentScroll, since bind passes the root view for both.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ZipCodeAutoCompleteTextView zipField;

    @NonNull
    public final AppCompatButton saveButton;

    @NonNull
    public final AppCompatButton cancelButton;

    @NonNull
    public final AddressEditView firstAddressField;

    @NonNull
    public final AddressEditView secondAddressField;

    @NonNull
    public final AddressEditView cityField;

    @NonNull
    public final AddressEditView firstNameField;

    @NonNull
    public final AddressEditView lastNameField;

    @NonNull
    public final PhoneEditText phoneField;

    @NonNull
    public final LinearLayout fieldContainer;

    @NonNull
    public final ScrollView contentScroll;

    @NonNull
    public final CountrySpinner countrySpinner;

    @NonNull
    public final KnowFromSpinner knowFromSpinner;

    /**
     * The constructor is private, so instances come only from bind, after every view has been
     * found.
     */
    private AddressFormBinding(@NonNull ScrollView rootView,
                               @NonNull ZipCodeAutoCompleteTextView zipField,
                               @NonNull AppCompatButton saveButton,
                               @NonNull AppCompatButton cancelButton,
                               @NonNull AddressEditView firstAddressField,
                               @NonNull AddressEditView secondAddressField,
                               @NonNull AddressEditView cityField, @NonNull AddressEditView firstNameField,
                               @NonNull AddressEditView lastNameField, @NonNull PhoneEditText phoneField,
                               @NonNull LinearLayout fieldContainer, @NonNull ScrollView contentScroll,
                               @NonNull CountrySpinner countrySpinner,
                               @NonNull KnowFromSpinner knowFromSpinner) {
        this.rootView = rootView;
        this.zipField = zipField;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.firstAddressField = firstAddressField;
        this.secondAddressField = secondAddressField;
        this.cityField = cityField;
        this.firstNameField = firstNameField;
        this.lastNameField = lastNameField;
        this.phoneField = phoneField;
        this.fieldContainer = fieldContainer;
        this.contentScroll = contentScroll;
        this.countrySpinner = countrySpinner;
        this.knowFromSpinner = knowFromSpinner;
    }

    public ScrollView getRootScrollView() {
        return rootView;
    }

    /**
     * The layout is always inflated without attaching, then added by hand when attachToParent is
     * true, so bind receives the inflated root rather than the parent. A true flag needs a
     * non-null parent for addView.
     */
    @NonNull
    public static AddressFormBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppIds.LayoutIds.addressForm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AddressFormBinding bind(@NonNull View rootView) {
        // Holds the id being looked up. Each step assigns it before calling findViewById, so after
        // a break it is the id of the first missing view.
        int id;
        // Labeled block: a break jumps past the return to the throw below, and reaching the return
        // means every required view was found.
        missingId:
        {
            // Lookups run in this order, so when several views are missing only the first one in
            // this sequence is reported.
            id = AppIds.ViewIds.zipField;
            ZipCodeAutoCompleteTextView zipField = rootView.findViewById(id);
            if (zipField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.saveButton;
            AppCompatButton saveButton = rootView.findViewById(id);
            if (saveButton == null) {
                break missingId;
            }

            id = AppIds.ViewIds.cancelButton;
            AppCompatButton cancelButton = rootView.findViewById(id);
            if (cancelButton == null) {
                break missingId;
            }

            id = AppIds.ViewIds.firstAddressField;
            AddressEditView firstAddressField = rootView.findViewById(id);
            if (firstAddressField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.secondAddressField;
            AddressEditView secondAddressField = rootView.findViewById(id);
            if (secondAddressField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.cityField;
            AddressEditView cityField = rootView.findViewById(id);
            if (cityField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.firstNameField;
            AddressEditView firstNameField = rootView.findViewById(id);
            if (firstNameField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.lastNameField;
            AddressEditView lastNameField = rootView.findViewById(id);
            if (lastNameField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.phoneField;
            PhoneEditText phoneField = rootView.findViewById(id);
            if (phoneField == null) {
                break missingId;
            }

            id = AppIds.ViewIds.fieldContainer;
            LinearLayout fieldContainer = rootView.findViewById(id);
            if (fieldContainer == null) {
                break missingId;
            }

            // This view is not looked up by id; the root is reused as the content scroll, and the
            // cast throws ClassCastException if the root is not a ScrollView.
            ScrollView contentScroll = (ScrollView) rootView;

            id = AppIds.ViewIds.countrySpinner;
            CountrySpinner countrySpinner = rootView.findViewById(id);
            if (countrySpinner == null) {
                break missingId;
            }

            id = AppIds.ViewIds.knowFromSpinner;
            KnowFromSpinner knowFromSpinner = rootView.findViewById(id);
            if (knowFromSpinner == null) {
                break missingId;
            }

            // rootView is cast again here for the rootView field, giving the same object as
            // contentScroll.
            return new AddressFormBinding((ScrollView) rootView, zipField, saveButton,
                    cancelButton, firstAddressField, secondAddressField, cityField,
                    firstNameField, lastNameField, phoneField, fieldContainer, contentScroll,
                    countrySpinner, knowFromSpinner);
        }
        // getResourceName turns the missing numeric id into its full resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
