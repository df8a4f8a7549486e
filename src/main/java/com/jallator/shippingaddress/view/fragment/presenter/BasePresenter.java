package com.jallator.shippingaddress.view.fragment.presenter;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * Fills an address form from an address and reads it back. The views are set up as soon as the
 * presenter is made.
 */
public abstract class BasePresenter<B extends ViewBinding> {
    /**
     * What the form asks of the page that holds it.
     */
    public interface Callback {
        void showFirstStep();

        void onCountrySelected(Country country);

        void onSubmitAddress();
    }

    protected final B binding;
    protected final boolean isNewAddress;
    protected Callback listener;

    public BasePresenter(B binding, boolean isNewAddress) {
        this.binding = binding;
        this.isNewAddress = isNewAddress;
        initViews();
    }

    public abstract void initViews();

    public abstract void showAddress(ShippingAddress shippingAddress);

    public abstract void readAddress(ShippingAddress address);

    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    public View getRoot() {
        return binding.getRoot();
    }

    /**
     * A new address is the user's first when no address is saved for them yet.
     */
    public boolean isFirstAddress() {
        return isNewAddress && !ShippingAddressManager.getInstance().hasAddress(ShippingAddressUtils.getUserEmail());
    }

    public void showFirstNameError() {
    }

    public void showLastNameError() {
    }

    public void showZipCodeError() {
    }
}
