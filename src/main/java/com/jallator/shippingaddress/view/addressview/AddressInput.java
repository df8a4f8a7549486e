package com.jallator.shippingaddress.view.addressview;

/**
 * A text input of an address form: its trimmed value and its error style.
 */
public interface AddressInput extends FormField {
    Object getData();

    void applyErrorStyle();
}
