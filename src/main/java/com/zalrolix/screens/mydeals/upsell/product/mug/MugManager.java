/*
 * Singleton form of McProductManager for the shamrock mug campaign. It counts the campaign as
 * matching only when McActivityManager reports a shamrock activity, and it offers each upsell
 * product as a plain SelectableOption.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McProductManager;
import com.zalrolix.views.dialog.option.SelectableOption;

/**
 * The shamrock mug campaign flow (shamrock activities): its link parameters and the mugs offered.
 */
public class MugManager extends McProductManager<SelectableOption> {
    private static final MugManager INSTANCE = new MugManager();

    public static MugManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean matchesActivity() {
        return McActivityManager.isShamrock();
    }

    @Override
    protected SelectableOption createOption(MyDealsUpsellManager.UpsellProduct product) {
        // Each product becomes its own option, with nothing added to it.
        return new SelectableOption(product);
    }
}
