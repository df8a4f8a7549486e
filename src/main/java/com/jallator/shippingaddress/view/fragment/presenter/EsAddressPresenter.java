package com.jallator.shippingaddress.view.fragment.presenter;

import com.jallator.shippingaddress.databinding.EsAddressFormBinding;

/**
 * The address form of this region, on the shared form layout.
 */
public class EsAddressPresenter extends AddressFormPresenter {
    public EsAddressPresenter(EsAddressFormBinding binding, boolean isNewAddress) {
        super(binding.form, isNewAddress);
    }
}
