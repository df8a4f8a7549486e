package com.jallator.shippingaddress.view.fragment.presenter;

import com.jallator.shippingaddress.databinding.IeAddressFormBinding;

/**
 * The address form of this region, on the shared form layout.
 */
public class IeAddressPresenter extends AddressFormPresenter {
    public IeAddressPresenter(IeAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
    }
}
