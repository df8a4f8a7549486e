package com.jallator.shippingaddress;

/**
 * What a caller wants done when the address screens finish or are left with back.
 */
public interface ShippingAddressAction {
    void onDone();

    void onBack();
}
