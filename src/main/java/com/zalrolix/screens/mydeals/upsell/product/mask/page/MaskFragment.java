package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCartModel;

/**
 * The mask designer.
 */
public class MaskFragment extends ProductDesignFragment {
    /**
     * The mask cart shows the designed size, one of each size (its count picker writes the count
     * to every size).
     */
    @Override
    protected void addToProductModel(MyDealsUpsellManager.UpsellProduct product) {
        MaskCartModel.getInstance().setSelectedProductId(product.getProductId());
        for (MyDealsUpsellManager.UpsellProduct size : MaskMcProductHelper.getInstance().getProducts()) {
            MaskCartModel.getInstance().setQuantity(size.getProductId(), 1);
        }
    }
}
