package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the state of an address from the configured states. The first entry asks for a state and
 * is no choice, so the field is valid once a state is picked.
 */
public class StateSpinner extends AppCompatSpinner implements FormField {
    private final List<State> states = new ArrayList<>();

    public StateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        states.add(new State("", context.getString(AppIds.StringIds.state_hint)));
        states.addAll(AddressRepository.getInstance().getStateList());
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, states));
    }

    /**
     * Selects the state with this code, compared ignoring case; an unknown code selects none.
     */
    public void setData(String code) {
        int position = 0;
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i).code.equalsIgnoreCase(code)) {
                position = i;
            }
        }
        setSelection(position);
    }

    public String getData() {
        return states.get(Math.max(getSelectedItemPosition(), 0)).code;
    }

    @Override
    public boolean isValid() {
        return !getData().isEmpty();
    }

    @Override
    public void showError() {
        View selected = getSelectedView();
        if (selected instanceof TextView) {
            ((TextView) selected).setTextColor(getResources().getColor(AppIds.ColorIds.errorText));
        }
    }
}
