package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * A country the address form offers: its code, the name shown, and the zip patterns it refuses.
 */
public class Country {
    public final String code;
    public final String displayName;
    public final ArrayList<String> blockZips;

    public Country(String code, String displayName, ArrayList<String> blockZips) {
        this.code = code;
        this.displayName = displayName;
        this.blockZips = blockZips;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
