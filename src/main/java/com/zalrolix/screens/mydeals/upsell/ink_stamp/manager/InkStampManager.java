package com.zalrolix.screens.mydeals.upsell.ink_stamp.manager;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

/**
 * Keeps the stamp flow in step with fresh preferences: a stamp in the cart whose template is no
 * longer the season's is dropped.
 */
public class InkStampManager {
    private static InkStampManager instance;

    public static synchronized InkStampManager getInstance() {
        if (instance == null) {
            instance = new InkStampManager();
        }
        return instance;
    }

    private InkStampManager() {
    }

    public void refresh() {
        String lastClicked = InkStampCardCache.getInstance().getLastClickedId();
        String holidayId = com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager.getHolidayId();
        if (lastClicked != null && !holidayId.isEmpty() && !lastClicked.equals(holidayId)) {
            MDSelfInkStampCart.getInstance().clear();
        }
    }
}
