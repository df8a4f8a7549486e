package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import com.zalrolix.screens.mydeals.upsell.product.McProductParam;

/**
 * What a dreamy (fleece) campaign link asks for: which of its activities matched, whether the activity
 * gives a free product, whether the link carries a tag, and the SKUs it names.
 */
public class McDreamyParam extends McProductParam {
    public McDreamyParam(boolean activity1909, boolean activityNew1909, boolean activity1911, boolean hasFree, boolean fromTag, String skus) {
        super(activity1909 || activityNew1909 || activity1911, hasFree, skus);
    }
}
