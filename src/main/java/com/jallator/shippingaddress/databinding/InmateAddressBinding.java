/*
 * Binds the views of the inmate_address layout to typed fields for its address step and its
 * check-point step. inflate inflates the layout and casts its root to LinearLayout. The
 * constructor then looks up each listed view by id through RequiredViews.find, which throws a
 * NullPointerException naming the missing id. So a layout lacking any listed view fails at inflate
 * time, before any caller touches a field. The two step containers are held only as plain Views.
 */
package com.jallator.shippingaddress.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.view.addressview.AddressEditView;

/**
 * Views of the inmate-address page: the address step and the check-point step.
 */
public final class InmateAddressBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final View addressLayout;
    @NonNull
    public final View checkPointsLayout;
    @NonNull
    public final TextView bannerText;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final AddressEditView firstName;
    @NonNull
    public final AddressEditView lastName;
    @NonNull
    public final AddressEditView address1;
    @NonNull
    public final AddressEditView address2;
    @NonNull
    public final AddressEditView city;
    @NonNull
    public final AddressEditView state;
    @NonNull
    public final AddressEditView zipCode;
    @NonNull
    public final AddressEditView inmateNumber;
    @NonNull
    public final Button submitButton;
    @NonNull
    public final RecyclerView checkPointList;
    @NonNull
    public final Button continueButton;

    /**
     * Each lookup searches the whole tree under rootView, so an id must not appear twice there if
     * the intended view is to be the one found.
     */
    private InmateAddressBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.addressLayout = RequiredViews.find(rootView, R.id.address_layout);
        this.checkPointsLayout = RequiredViews.find(rootView, R.id.check_points_layout);
        this.bannerText = RequiredViews.find(rootView, R.id.banner_text);
        this.titleText = RequiredViews.find(rootView, R.id.title_text);
        this.firstName = RequiredViews.find(rootView, R.id.first_name_field);
        this.lastName = RequiredViews.find(rootView, R.id.last_name_field);
        this.address1 = RequiredViews.find(rootView, R.id.address1_field);
        this.address2 = RequiredViews.find(rootView, R.id.address2_field);
        this.city = RequiredViews.find(rootView, R.id.city_field);
        this.state = RequiredViews.find(rootView, R.id.state_field);
        this.zipCode = RequiredViews.find(rootView, R.id.zip_field);
        // The name, address, city, state and zip ids here are the same ones the verify-address
        // binding looks up.
        this.inmateNumber = RequiredViews.find(rootView, R.id.inmate_number_field);
        this.submitButton = RequiredViews.find(rootView, R.id.submit_button);
        this.checkPointList = RequiredViews.find(rootView, R.id.check_point_list);
        this.continueButton = RequiredViews.find(rootView, R.id.continue_button);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InmateAddressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true and a parent given, inflate returns the parent rather than the
        // layout root, so the cast then needs the parent to be a LinearLayout, and the lookups
        // search the parent's whole tree.
        return new InmateAddressBinding((LinearLayout) inflater.inflate(R.layout.inmate_address, parent, attachToParent));
    }
}
