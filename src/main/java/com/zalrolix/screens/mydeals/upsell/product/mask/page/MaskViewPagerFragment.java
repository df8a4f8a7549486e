package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import java.util.ArrayList;

import com.zalrolix.screens.mydeals.upsell.product.TemplateListFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateManager;

/**
 * The page that holds the mask templates to pick from.
 */
public class MaskViewPagerFragment extends TemplateListFragment {

    @Override
    protected ArrayList<String> templateIds() {
        return MaskTemplateManager.getTemplateIds();
    }
}
