package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.zalrolix.screens.mydeals.upsell.product.McProductParam;

/**
 * What a mask campaign link asks for: whether a mask activity matched, whether it gives a free mask,
 * whether the link has an origin, and the SKUs it names.
 */
public class McMaskParam extends McProductParam {
    private final boolean fromOrigin;

    public McMaskParam(boolean activityMatched, boolean hasFree, boolean fromOrigin, String skus) {
        super(activityMatched, hasFree, skus);
        this.fromOrigin = fromOrigin;
    }

    public boolean isFromOrigin() {
        return fromOrigin;
    }
}
