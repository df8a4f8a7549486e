/*
 * Shows a verified address in an editable form, marks the fields the store reports as invalid, and
 * resubmits the edited address. The fragment observes the view model's verified address. Each
 * emission replaces the address field, fills the form and recomputes the error marks and the
 * message. Confirming, from the button or the menu item, copies the form back into that same
 * object and passes it to the inherited submitAddress. The overridden hooks at the end clear
 * rejected names or move on to the save page.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.databinding.VerifyAddressBinding;
import com.jallator.shippingaddress.entity.AddressError.ValidationOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.pages.Navigator;

import java.util.HashSet;

public class VerifyAddressFragment extends BaseAddressFragment implements View.OnClickListener, Observer<ShippingAddress> {
    private VerifyAddressBinding binding;

    private ShippingAddress address;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view model's selection is the starting value until a verified address arrives.
        // Observing before the binding is inflated works because LiveData only delivers to an
        // owner that is at least started, and by then binding is set.
        address = viewModel.getSelectedAddress();
        viewModel.getVerifiedAddress().observe(getViewLifecycleOwner(), this);
        binding = VerifyAddressBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.confirmButton.setOnClickListener(this);
        // The highlight is applied here to the message as inflated. markInvalidFields applies it
        // again after replacing the text, because setText with a plain string drops the span.
        highlightMessage();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The menu action reuses the button's click handler, so both paths read the form and
        // submit in the same way.
        if (item.getItemId() == AppIds.ViewIds.menu_confirm) {
            binding.confirmButton.performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChanged(ShippingAddress shippingAddress) {
        showAddress(shippingAddress);
    }

    public void showAddress(ShippingAddress shippingAddress) {
        // The delivered object is kept, so a later confirm writes the user's edits into it.
        this.address = shippingAddress;
        binding.firstNameField.setText(this.address.firstName);
        binding.lastNameField.setText(this.address.lastName);
        binding.address1Field.setText(this.address.address1);
        binding.address2Field.setText(this.address.address2);
        binding.cityField.setText(this.address.city);
        binding.stateField.setData(this.address.state);
        binding.zipField.setText(this.address.zipCode);
        markInvalidFields();
    }

    /** Resets the field error states and marks the fields reported as invalid. */
    private void markInvalidFields() {
        // Every error mark is cleared first, so marks from an earlier verification do not remain
        // when the store reports a different set.
        binding.address1Field.clearError();
        binding.address2Field.clearError();
        binding.cityField.clearError();
        binding.stateField.clearError();
        binding.zipField.clearError();
        HashSet<ValidationOption> optionEnums = ShippingAddressStore.getErrorOptionEnums();

        // City, state or zip errors switch to the error message and reapply the highlight. Errors
        // in the address lines alone keep the normal message and only mark those fields.
        if (optionEnums.contains(ValidationOption.OPTION_INDEX_CITY)
                || optionEnums.contains(ValidationOption.OPTION_INDEX_STATE)
                || optionEnums.contains(ValidationOption.OPTION_INDEX_ZIPCODE)) {
            binding.messageText.setText(getString(AppIds.StringIds.verify_address_error_message));
            highlightMessage();
        } else {
            binding.messageText.setText(getString(AppIds.StringIds.verify_address_message));
        }

        if (optionEnums != null) {
            for (ValidationOption option : optionEnums) {
                if (option == ValidationOption.OPTION_INDEX_ADDRESS1) {
                    binding.address1Field.showError();
                } else if (option == ValidationOption.OPTION_INDEX_ADDRESS2) {
                    // The second address line gets a hint as well as the error mark.
                    binding.address2Field.setHint(getString(AppIds.StringIds.address2_hint));
                    binding.address2Field.showError();
                } else if (option == ValidationOption.OPTION_INDEX_CITY) {
                    binding.cityField.showError();
                } else if (option == ValidationOption.OPTION_INDEX_STATE) {
                    binding.stateField.showError();
                } else if (option == ValidationOption.OPTION_INDEX_ZIPCODE) {
                    binding.zipField.showError();
                }
            }
        }
    }

    @Override
    public void onAddressFormReset() {
        super.onAddressFormReset();
        // The error marks are recomputed from the store after the base reset, so a reset keeps
        // them visible.
        markInvalidFields();
    }

    /** Colors the highlighted part of the message text, if it is present. */
    private void highlightMessage() {
        String message = binding.messageText.getText().toString();
        SpannableString span = new SpannableString(message);
        String townMessage = getString(AppIds.StringIds.verify_address_highlight);
        // Only the first occurrence is colored. Example: a highlight of 6 characters found at
        // index 10 gives an end of 16, so characters 10 to 15 are colored. If the string is
        // absent, the message stays plain.
        int townStart = message.indexOf(townMessage);
        if (townStart != -1) {
            int townEnd = townStart + townMessage.length();
            int color = getResources().getColor(AppIds.ColorIds.highlight_color);
            span.setSpan(new ForegroundColorSpan(color), townStart, townEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            binding.messageText.setText(span);
        }
    }


    public void fillAddressFromForm(ShippingAddress address) {
        address.firstName = binding.firstNameField.getData();
        address.lastName = binding.lastNameField.getData();
        address.address1 = binding.address1Field.getData();
        address.address2 = binding.address2Field.getData();
        address.state = binding.stateField.getData();
        address.city = binding.cityField.getData();
        address.zipCode = binding.zipField.getData();
    }

    @Override
    public void onClick(View v) {
        fillAddressFromForm(address);
        submitAddress(binding.getRoot(), address);
    }

    @Override
    protected void onFirstNameBadWord() {
        super.onFirstNameBadWord();
        // A name rejected by the word check is cleared and marked, so a new one must be typed; the
        // last-name hook below does the same.
        binding.firstNameField.setText("");
        binding.firstNameField.showError();
    }

    @Override
    protected void onLastNameBadWord() {
        super.onLastNameBadWord();
        binding.lastNameField.setText("");
        binding.lastNameField.showError();
    }

    @Override
    protected void onAddressError() {
        super.onAddressError();
        // An address error moves on to the save page instead of keeping the user on this form.
        workflow.navigate(Navigator.Page.VerifyPage_SaveAddress);
    }
}
