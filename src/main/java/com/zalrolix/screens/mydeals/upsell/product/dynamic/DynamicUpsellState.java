/*
 * Holds process-wide enabled and active flags for the dynamic upsell flow and passes a chosen
 * product on to the McRibDeluxe state. enabled is a plain flag. active reads as stored only while
 * McActivityManager treats the session's flow type as a deeplink, and reads false otherwise
 * without clearing the stored value.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;

public class DynamicUpsellState {
    private static DynamicUpsellState instance;

    private boolean enabled = false;
    private boolean active = false;

    private DynamicUpsellState() { }

    public static DynamicUpsellState getInstance() {
        if (instance == null) {
            instance = new DynamicUpsellState();
        }

        return instance;
    }

    /**
     * Forwards the product only when McActivityManager.isMcRibDeluxe() is true; otherwise does
     * nothing.
     */
    public void notifyMcRibDeluxe(MyDealsUpsellManager.UpsellProduct product) {
        if (McActivityManager.isMcRibDeluxe()) {
            McRibDeluxeUpsellState.getInstance().setSelectedSku(product);

        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() { return enabled; }

    public boolean isActive() {
        if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            return active;
        } else {
            return false;
        }
    }

    public void setActive(boolean active) { this.active = active; }

}
