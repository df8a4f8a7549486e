package com.jallator.shippingaddress.view.fragment.presenter;

import com.jallator.shippingaddress.databinding.UkAddressFormBinding;

/**
 * The address form of this region, on the shared form layout.
 */
public class UkAddressPresenter extends AddressFormPresenter {
    public UkAddressPresenter(UkAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
    }
}
