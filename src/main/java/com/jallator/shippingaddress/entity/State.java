package com.jallator.shippingaddress.entity;

/**
 * A state or province of the outside-state list.
 */
public class State {
    public final String code;
    public final String name;

    public State(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
