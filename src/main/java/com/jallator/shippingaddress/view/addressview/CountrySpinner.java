/*
 * A spinner over the country list from AddressRepository. The list is fetched once at construction
 * and shared with the adapter, so adapter positions index the same list. setData moves the
 * selection by country code. Each selection the spinner reports is passed to the registered
 * listener as a Country.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.List;

/**
 * Picks one of the configured countries; the listener hears each pick the user makes.
 */
public class CountrySpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {
    public interface OnCountrySelectedListener {
        void selectCountry(Country country);
    }

    private final List<Country> countries;
    private OnCountrySelectedListener listener;

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        countries = AddressRepository.getInstance().getCountryList();
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, countries));
        setOnItemSelectedListener(this);
    }

    /**
     * Selects the country with this code, compared ignoring case; an unknown code leaves the
     * selection as it is.
     */
    public void setData(String code) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).code.equalsIgnoreCase(code)) {
                // Stops at the first match, so if two countries share a code ignoring case, the
                // earlier one is selected.
                setSelection(i);
                return;
            }
        }
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // This also runs for the spinner's first selection after layout and for changes made
            // through setData, not only for user taps. A listener set later misses picks made
            // before it.
            listener.selectCountry(countries.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
