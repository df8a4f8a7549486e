package com.zalrolix.repository;

/**
 * One price tier of a print size: the unit price for quantities min to max, and how many of them
 * are free.
 */
public class PrintPriceEntry {
    public int min;
    public int max;
    public int free;
    public float price;
}
