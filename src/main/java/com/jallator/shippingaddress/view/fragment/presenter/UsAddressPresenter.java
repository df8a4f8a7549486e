package com.jallator.shippingaddress.view.fragment.presenter;

import com.jallator.shippingaddress.databinding.UsAddressFormBinding;

/**
 * The address form of this region, on the shared form layout.
 */
public class UsAddressPresenter extends AddressFormPresenter {
    public UsAddressPresenter(UsAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
    }
}
