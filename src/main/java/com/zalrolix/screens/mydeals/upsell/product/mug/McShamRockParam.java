package com.zalrolix.screens.mydeals.upsell.product.mug;

import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.McProductParam;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugLimit;

/**
 * What a shamrock (mug) campaign link asks for: which shamrock activity matched, the activity model
 * (whether it gives a free mug) and the mug limit of the link, which the mug flow does not read.
 */
public class McShamRockParam extends McProductParam {
    public McShamRockParam(boolean expMatched, boolean newMatched, boolean enabled, McActivityModel model,
                           MugLimit limit) {
        super((expMatched || newMatched) && enabled, model != null && model.isHasFree(), "");
    }
}
