/*
 * Singleton for the pop socket campaign flow that overrides two McProductManager hooks:
 * matchesActivity says whether the current activity is the pop socket one, and createOption turns
 * each upsell product into an option.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.mc;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McProductManager;
import com.zalrolix.views.dialog.option.SelectableOption;

/**
 * The pop socket campaign flow (mcpopsocket activity): its link parameters and the pop sockets offered.
 */
public class McPopSocketManager extends McProductManager<SelectableOption> {
    /**
     * Built eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static final McPopSocketManager INSTANCE = new McPopSocketManager();

    public static McPopSocketManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean matchesActivity() {
        // True only while McActivityManager reports the pop socket activity.
        return McActivityManager.isMcPopSocket();
    }

    @Override
    protected SelectableOption createOption(MyDealsUpsellManager.UpsellProduct product) {
        // Each product is wrapped in a plain SelectableOption.
        return new SelectableOption(product);
    }
}
