package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.jallator.shippingaddress.entity.KnownFrom;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.List;

/**
 * "How did you hear of us", asked only for a new address. getData is the chosen id, or null when
 * the question is not shown or has no choices.
 */
public class KnowFromSpinner extends AppCompatSpinner {
    private final List<KnownFrom> knownFroms;

    public KnowFromSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        knownFroms = AddressRepository.getInstance().getKnownFromList();
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, knownFroms));
    }

    public void setNewAddress(boolean isNewAddress) {
        setVisibility(isNewAddress && !knownFroms.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public String getData() {
        if (getVisibility() != View.VISIBLE || getSelectedItemPosition() < 0) {
            return null;
        }
        return knownFroms.get(getSelectedItemPosition()).id;
    }
}
