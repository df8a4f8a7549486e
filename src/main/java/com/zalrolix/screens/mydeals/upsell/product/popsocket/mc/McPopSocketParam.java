package com.zalrolix.screens.mydeals.upsell.product.popsocket.mc;

import com.zalrolix.screens.mydeals.upsell.product.McProductParam;

/**
 * What a pop socket campaign link asks for: whether the pop socket activity did not match (callers
 * pass the negation), whether it gives a free pop socket, whether the link came from a sender, and
 * the SKUs it names.
 */
public class McPopSocketParam extends McProductParam {
    public McPopSocketParam(boolean activityMissing, boolean hasFree, boolean fromSender, String skus) {
        super(!activityMissing, hasFree, skus);
    }
}
