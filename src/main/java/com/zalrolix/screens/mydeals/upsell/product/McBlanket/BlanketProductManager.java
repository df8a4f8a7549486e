/*
 * Serves the blanket campaign as one shared instance of the generic McProductManager. Its two
 * hooks tell the base when the campaign applies, that is when McActivityManager reports a blanket
 * activity, and how to turn each upsell product into a selectable option for the size sheet.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McProductManager;
import com.zalrolix.views.dialog.option.SelectableOption;

/**
 * The blanket campaign flow (mcblanket activities): its link parameters and the blankets offered.
 */
public class BlanketProductManager extends McProductManager<SelectableOption> {
    private static final BlanketProductManager INSTANCE = new BlanketProductManager();

    public static BlanketProductManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean matchesActivity() {
        return McActivityManager.isMcBlanket();
    }

    @Override
    protected SelectableOption createOption(MyDealsUpsellManager.UpsellProduct product) {
        // Each product becomes one option wrapped around it, with no filtering here.
        return new SelectableOption(product);
    }
}
