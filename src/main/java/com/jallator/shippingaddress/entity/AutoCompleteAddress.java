package com.jallator.shippingaddress.entity;

/**
 * A street suggestion, read by Gson from the autocomplete reply's "suggestions". No caller reads
 * its fields yet.
 */
public class AutoCompleteAddress {
}
