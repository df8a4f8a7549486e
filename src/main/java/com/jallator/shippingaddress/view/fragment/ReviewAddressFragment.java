/*
 * Shows the flow's current address in a text view and keeps it in step with the view model's
 * address LiveData, while refresh redraws it from getCurrentAddress. The change button sets the
 * view model's page index to the manage page. Next hands the current address to the workflow
 * inherited from the base fragment.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * Shows the address the flow holds. Next takes it; the button opens the manage page to pick
 * another.
 */
public class ReviewAddressFragment extends BaseAddressFragment {
    private TextView addressText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.review_address, container, false);
        addressText = root.findViewById(R.id.address_text);
        root.findViewById(R.id.change_address_button).setOnClickListener(v -> viewModel.setIndex(R.id.manage_address_fragment));
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // addressText is not written after its view is gone.
        viewModel.getAddressLiveData().observe(getViewLifecycleOwner(), this::showAddress);
        return root;
    }

    private void showAddress(ShippingAddress address) {
        // A null address clears the text instead of failing.
        addressText.setText(address == null ? "" : address.toAddressString());
    }

    @Override
    public void refresh() {
        showAddress(viewModel.getCurrentAddress());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Next with no current address is not consumed here and falls through to the superclass.
        if (item.getItemId() == R.id.action_next && viewModel.getCurrentAddress() != null) {
            workflow.onAddressSelected(viewModel.getCurrentAddress());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
