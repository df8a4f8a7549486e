package com.jallator.shippingaddress.view.addressview;

/**
 * A field of an address form that checks its own input and can mark itself wrong.
 */
public interface FormField {
    boolean isValid();

    void showError();
}
