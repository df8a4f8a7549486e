package com.zalrolix.screens.mydeals.upsell.product.mug.page;

import java.util.ArrayList;

import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.product.TemplateListFragment;

/**
 * The page that holds the mug templates to pick from.
 */
public class MugViewPagerFragment extends TemplateListFragment {

    @Override
    protected ArrayList<String> templateIds() {
        return new ArrayList<>(PreferencesRepository.getInstance().getMugTemplates().keySet());
    }
}
