package com.alnoro.wrenda.commonlibrary.base;

import java.io.Serializable;

/**
 * A cart of one product line, typed with the address it ships to.
 */
public class BaseShoppingCart<A extends BaseAddress> implements Serializable {
    private A shippingAddress;

    public A getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(A shippingAddress) {
        this.shippingAddress = shippingAddress;
    }
}
