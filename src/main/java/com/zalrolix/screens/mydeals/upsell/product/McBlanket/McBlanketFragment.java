package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;

/**
 * The blanket designer.
 */
public class McBlanketFragment extends BaseDesignBlanketFragment {
    /**
     * The blanket cart orders the blanket of this design in the designed size.
     */
    @Override
    protected void addToProductModel(MyDealsUpsellManager.UpsellProduct product) {
        BlanketCartModel.getInstance().getItem(templateId).setProductId(product.getId());
    }
}
