package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import java.util.ArrayList;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.TemplateListFragment;

/**
 * The page that holds the blanket designs to pick from.
 */
public class McBlanketViewPagerFragment extends TemplateListFragment {

    @Override
    protected ArrayList<String> templateIds() {
        return BlanketPriceCatalog.getInstance().getDesignIds();
    }
}
