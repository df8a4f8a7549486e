package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

import java.util.ArrayList;

import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.product.TemplateListFragment;

/**
 * The page that holds the pillow templates to pick from.
 */
public class PillowViewPagerFragment extends TemplateListFragment {

    @Override
    protected ArrayList<String> templateIds() {
        return new ArrayList<>(PreferencesRepository.getInstance().getPillowTemplates().keySet());
    }
}
