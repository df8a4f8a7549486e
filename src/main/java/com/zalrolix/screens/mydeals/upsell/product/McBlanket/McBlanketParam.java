package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.mydeals.upsell.product.McProductParam;

/**
 * What a blanket campaign link asks for: which blanket activity matched, whether the link came from
 * a partner, whether the activity gives a free blanket, and the SKUs the link names.
 */
public class McBlanketParam extends McProductParam {
    public McBlanketParam(boolean expMatched, boolean newMatched, boolean fromPartner, boolean hasFree, boolean hasFreeNew, String skus) {
        super(expMatched || newMatched, hasFree || hasFreeNew, skus);
    }
}
