package com.jallator.shippingaddress;

import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.HashMap;

/**
 * State shared by the address screens and the screens that open them: the callback registered for
 * each caller (keyed by the caller's contextTag), the address last being edited, the address
 * selected from outside, and where the flow was started from.
 */
public class AddressCache {
    public enum AddressSource {
        Unknown,
        ShoppingCart
    }

    private static final HashMap<String, ShippingAddressCallback> callbacks = new HashMap<>();
    private static ShippingAddress lastEditAddress;
    private static String outsideSelectAddressId;
    private static AddressSource startAddressSource = AddressSource.Unknown;

    public static void setCallback(String contextTag, ShippingAddressCallback callback) {
        callbacks.put(contextTag, callback);
    }

    public static ShippingAddressCallback getCallback(String contextTag) {
        return callbacks.get(contextTag);
    }

    public static void release(String contextTag) {
        callbacks.remove(contextTag);
    }

    /**
     * A saved address that does not close the flow is reported as a change.
     */
    public static void onAddressGot(String contextTag, ShippingAddress address) {
        ShippingAddressCallback callback = callbacks.get(contextTag);
        if (callback != null) {
            callback.onAddressChanged(address);
        }
    }

    /**
     * An address picked for a cart must pass the prison check before it is used.
     */
    public static boolean isNeedPrisonVerify(String contextTag) {
        return startAddressSource == AddressSource.ShoppingCart && callbacks.containsKey(contextTag);
    }

    public static ShippingAddress getLastEditAddress() {
        return lastEditAddress;
    }

    public static void setLastEditAddress(ShippingAddress address) {
        lastEditAddress = address;
    }

    public static String getOutsideSelectAddressId() {
        return outsideSelectAddressId;
    }

    public static void setOutsideSelectAddressId(String addressId) {
        outsideSelectAddressId = addressId;
    }

    public static void setStartAddressSourceName(AddressSource addressSource) {
        startAddressSource = addressSource;
    }
}
