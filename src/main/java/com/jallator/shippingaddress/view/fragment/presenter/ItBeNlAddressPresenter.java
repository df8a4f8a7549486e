package com.jallator.shippingaddress.view.fragment.presenter;

import com.jallator.shippingaddress.databinding.ItBeNlAddressFormBinding;

/**
 * The address form of this region, on the shared form layout.
 */
public class ItBeNlAddressPresenter extends AddressFormPresenter {
    public ItBeNlAddressPresenter(ItBeNlAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
    }
}
