/*
 * Extends the shared form with a state spinner. The spinner is hidden when the repository lists no
 * states. showAddress fills it after the shared fields, and readAddress takes the state only while
 * the spinner is shown.
 */
package com.jallator.shippingaddress.view.fragment.presenter;

import android.view.View;

import com.jallator.shippingaddress.databinding.UsAddressFormBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.addressview.StateSpinner;

/**
 * The address form of this region, on the shared form layout, with the state picked from the
 * configured states.
 */
public class UsAddressPresenter extends AddressFormPresenter {
    private final StateSpinner stateSpinner;

    public UsAddressPresenter(UsAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
        stateSpinner = binding.stateSpinner;
        // Visibility is decided once, here, so a state list that fills later does not show the
        // spinner.
        stateSpinner.setVisibility(AddressRepository.getInstance().getStateList().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showAddress(ShippingAddress shippingAddress) {
        super.showAddress(shippingAddress);
        stateSpinner.setData(shippingAddress.state);
    }

    @Override
    public void readAddress(ShippingAddress address) {
        super.readAddress(address);
        // With the spinner hidden, address.state stays as super.readAddress or the caller left it.
        if (stateSpinner.getVisibility() == View.VISIBLE) {
            address.state = stateSpinner.getData();
        }
    }
}
