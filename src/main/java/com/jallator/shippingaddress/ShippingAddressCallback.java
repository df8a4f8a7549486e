package com.jallator.shippingaddress;

import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * What a screen that opens the address book hears back. Each caller overrides the events it acts
 * on.
 */
public abstract class ShippingAddressCallback {
    public void onAddressSelected(ShippingAddress address) {
    }

    public void onAddressAdded(ShippingAddress address) {
    }

    public void onAddressChanged(ShippingAddress address) {
    }

    public void onAddressCancelled(ShippingAddress address) {
    }

    public ShippingAddressAction getAction() {
        return null;
    }

    /**
     * Callers name the same action getAction or getAddressAction; either one is used.
     */
    public ShippingAddressAction getAddressAction() {
        return getAction();
    }
}
