package com.alnoro.wrenda.commonlibrary.model;

/**
 * How an account was created, as reported to the analytics services.
 */
public class Registration {
    public enum Method {
        Manual,
        Facebook
    }
}
