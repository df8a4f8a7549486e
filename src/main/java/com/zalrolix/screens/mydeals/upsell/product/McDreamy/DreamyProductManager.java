/*
 * Ties the shared campaign state of McProductManager to the dreamy activity check and to
 * DreamySelectableOption, so the product list, selection and size options are dreamy ones.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McProductManager;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

/**
 * The dreamy (fleece pillow) campaign flow (mcdreamy activities): its link parameters and the products
 * offered.
 */
public class DreamyProductManager extends McProductManager<DreamySelectableOption> {
    /**
     * One shared instance holds the link parameters and products for every caller.
     */
    private static final DreamyProductManager INSTANCE = new DreamyProductManager();

    public static DreamyProductManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean matchesActivity() {
        // isActive and isMcUiEnabled both rest on this check.
        return McActivityManager.isMcDreamy();
    }

    @Override
    protected DreamySelectableOption createOption(MyDealsUpsellManager.UpsellProduct product) {
        // getSizeOptions calls this once per product, in product order.
        return new DreamySelectableOption(product);
    }
}
