/*
 * Drives the address entry form. It fills the form for a new or an existing address, copies the
 * fields back into a ShippingAddress and shows per-field errors. Save, cancel and country changes
 * are forwarded to the listener held by the base presenter. initViews wires the buttons and the
 * country listener, so the form responds only after it runs. readAddress writes into an object the
 * caller supplies and uses the country last chosen through selectCountry.
 */
package com.jallator.shippingaddress.view.fragment.presenter;

import android.text.Selection;
import android.view.View;

import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.data.KnownFromRepository;
import com.jallator.shippingaddress.databinding.AddressFormBinding;
import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.List;

public class AddressFormPresenter extends BasePresenter<AddressFormBinding> implements View.OnClickListener, CountrySpinner.OnCountrySelectedListener {

    /**
     * The country last chosen in the spinner; while it is null, readAddress leaves the address's
     * country unchanged.
     */
    private Country country;

    public AddressFormPresenter(AddressFormBinding binding, boolean isNewAddress) {
        super(binding, isNewAddress);
    }

    @Override
    public void onClick(View view) {
        if (view == binding.saveButton) {
            if (listener != null) {
                listener.onSubmitAddress();
            }
        } else if (view == binding.cancelButton) {
            if (listener != null) {
                listener.showFirstStep();
            }
        }
    }

    @Override
    public void initViews() {
        // New addresses are prefilled with the user's name; existing ones hide the phone field,
        // which readAddress checks so that the stored phone is kept.
        if (isNewAddress) {
            binding.firstNameField.setText(ShippingAddressUtils.getUserFirstName());
            binding.lastNameField.setText(ShippingAddressUtils.getUserLastName());
        } else {
            binding.phoneField.setVisibility(View.GONE);
        }
        binding.knowFromSpinner.setNewAddress(isNewAddress);
        List<Country> countries = AddressRepository.getInstance().getCountryList();
        if (countries != null && countries.size() > 0) {
            binding.countrySpinner.setVisibility(View.VISIBLE);
            if (RegionUtils.isAT()) {
                binding.countrySpinner.setData("at");
            }
            // The listener is attached only after a 200 ms delay, so selections the spinner
            // reports before then do not reach selectCountry or clear the zip field.
            binding.countrySpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.countrySpinner.setOnCountrySelectedListener(AddressFormPresenter.this);
                }
            }, 200);
        } else {
            binding.countrySpinner.setVisibility(View.GONE);
        }

        binding.saveButton.setOnClickListener(this);
        binding.cancelButton.setOnClickListener(this);
    }

    @Override
    public void showAddress(ShippingAddress shippingAddress) {
        binding.firstNameField.setText(shippingAddress.firstName);
        binding.lastNameField.setText(shippingAddress.lastName);
        binding.firstAddressField.setText(shippingAddress.address1);
        binding.secondAddressField.setText(shippingAddress.address2);
        binding.cityField.setText(shippingAddress.city);
        binding.countrySpinner.setData(shippingAddress.country);
        // Requires shippingAddress.country to be non-null, because it is lowercased here.
        binding.zipField.setCountryCode(shippingAddress.country.toLowerCase());
        binding.zipField.setText(shippingAddress.zipCode);
        binding.phoneField.setText(shippingAddress.phone);
        binding.knowFromSpinner.setNewAddress(isNewAddress);
    }

    @Override
    public void readAddress(ShippingAddress address) {
        address.firstName = binding.firstNameField.getData();
        address.lastName = binding.lastNameField.getData();
        address.address1 = binding.firstAddressField.getData();
        address.address2 = binding.secondAddressField.getData();
        address.city = binding.cityField.getData();
        address.zipCode = binding.zipField.getData();
        // The phone field is hidden while an address is edited: the address keeps its phone.
        if (binding.phoneField.getVisibility() == View.VISIBLE) {
            address.phone = binding.phoneField.getData();
        }
        if (binding.knowFromSpinner.getData() != null) {
            // The referral spinner's value is parsed with Integer.parseInt, so it must be a
            // decimal string.
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            if (address.referredFromId == 8) { // 8 means others
                address.referredOtherText = KnownFromRepository.getReferralOther();
            }
        }
        if (country != null) {
            // Country codes are stored in uppercase; for example, a spinner code "at" becomes
            // "AT".
            address.country = country.code.toUpperCase();
        }
    }

    @Override
    public void showFirstNameError() {
        binding.firstNameField.showError();
    }

    @Override
    public void showLastNameError() {
        binding.lastNameField.showError();
    }

    @Override
    public void showZipCodeError() {
        binding.zipField.showError();
    }

    @Override
    public void selectCountry(Country country) {
        this.country = country;
        // The listener is told before the null check, so clearing the country is reported as well.
        if (listener != null) {
            listener.onCountrySelected(this.country);
        }
        // A new country changes the zip rules and empties the zip field. In the FR region the code
        // "lu" instead prefills "LU-", and the cursor moves to the end so typing continues after
        // the prefix.
        if (country != null) {
            binding.zipField.setCountryCode(country.code);
            if (RegionUtils.isAT()) {
                binding.zipField.setBlockZips(country.blockZips);
            }
            if (RegionUtils.isFR() && country.code.equalsIgnoreCase("lu")) {
                binding.zipField.setText("LU-");
                Selection.setSelection(binding.zipField.getText(), binding.zipField.getText().length());
            } else {
                binding.zipField.setText("");
            }
        }
    }
}
