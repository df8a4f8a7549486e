package com.jallator.shippingaddress.entity;

/**
 * A "how did you hear of us" choice.
 */
public class KnownFrom {
    public final String id;
    public final String name;

    public KnownFrom(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
