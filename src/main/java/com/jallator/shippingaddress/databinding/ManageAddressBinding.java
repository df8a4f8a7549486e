/*
 * Binds the manage_address layout's address list and add-address button to typed fields. The
 * constructor fetches both through RequiredViews.find, so a layout without either id throws at
 * inflate, naming the id.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.R;

/**
 * Views of the manage-address page.
 */
public final class ManageAddressBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final RecyclerView addressList;
    @NonNull
    public final Button addAddressButton;

    private ManageAddressBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.addressList = RequiredViews.find(rootView, R.id.address_list);
        this.addAddressButton = RequiredViews.find(rootView, R.id.add_address_button);
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ManageAddressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // No cast is made, so any root view type is accepted. With attachToParent true the
        // returned view is the parent, and both lookups then search the parent's tree.
        return new ManageAddressBinding(inflater.inflate(R.layout.manage_address, parent, attachToParent));
    }
}
