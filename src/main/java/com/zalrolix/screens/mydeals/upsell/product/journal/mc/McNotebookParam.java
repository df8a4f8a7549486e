package com.zalrolix.screens.mydeals.upsell.product.journal.mc;

/**
 * What a notebook campaign link asks for: whether the notebook activity matched, whether the
 * activity gives a free notebook, whether the link came from a campaign, and the SKUs it names
 * ("sku1|sku2").
 */
public class McNotebookParam {
    private final boolean activityMatched;
    private final boolean hasFree;
    private final boolean fromCampaign;
    private final String skus;

    public McNotebookParam(boolean activityMatched, boolean hasFree, boolean fromCampaign, String skus) {
        this.activityMatched = activityMatched;
        this.hasFree = hasFree;
        this.fromCampaign = fromCampaign;
        this.skus = skus;
    }

    /**
     * Usable only for a matched activity whose link names SKUs.
     */
    public boolean isValid() {
        return activityMatched && skus != null && !skus.isEmpty();
    }

    public String getSkus() {
        return skus;
    }
}
