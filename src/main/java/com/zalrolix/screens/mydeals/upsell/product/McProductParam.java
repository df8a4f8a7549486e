package com.zalrolix.screens.mydeals.upsell.product;

/**
 * What a product campaign (McActivity) link asks for: whether one of its activities matched,
 * whether the activity gives the product free, and the SKUs the link names ("sku1|sku2").
 */
public abstract class McProductParam {
    private final boolean activityMatched;
    private final boolean hasFree;
    private final String skus;

    protected McProductParam(boolean activityMatched, boolean hasFree, String skus) {
        this.activityMatched = activityMatched;
        this.hasFree = hasFree;
        this.skus = skus;
    }

    /**
     * Usable for a matched activity.
     */
    public boolean isValid() {
        return activityMatched;
    }

    public boolean hasFree() {
        return hasFree;
    }

    /**
     * The SKUs the link names, "" when it names none.
     */
    public String getSkus() {
        return skus == null ? "" : skus;
    }
}
