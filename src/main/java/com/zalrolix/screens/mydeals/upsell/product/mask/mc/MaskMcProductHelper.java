package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McProductManager;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

/**
 * The mask campaign flow (mcmask activities): its link parameters and the masks offered.
 */
public class MaskMcProductHelper extends McProductManager<DreamySelectableOption> {
    private static final MaskMcProductHelper INSTANCE = new MaskMcProductHelper();

    public static MaskMcProductHelper getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean matchesActivity() {
        return McActivityManager.isMcMask();
    }

    @Override
    protected DreamySelectableOption createOption(MyDealsUpsellManager.UpsellProduct product) {
        return new DreamySelectableOption(product);
    }

    /**
     * Outside the campaign flow the general mask notice is shown instead of the my-deals one.
     */
    public boolean useGeneralMaskNotice() {
        return !isActive();
    }
}
