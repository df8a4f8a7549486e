package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;

/**
 * The pillow designer of the dreamy (fleece) campaign.
 */
public class McDreamyFragment extends PillowFragment {
    /**
     * The dreamy cart orders the pillow of this template in the designed size, one of each size
     * (its count picker writes the count to every size).
     */
    @Override
    protected void addToProductModel(MyDealsUpsellManager.UpsellProduct product) {
        DreamyItem item = DreamyCartModel.getInstance().getItem(templateId);
        item.setProductId(product.getId());
        for (MyDealsUpsellManager.UpsellProduct size : DreamyProductManager.getInstance().getProducts()) {
            item.setQuantity(size.getId(), 1);
        }
    }
}
