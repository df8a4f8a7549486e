package com.zalrolix.screens.mydeals.upsell.holidaycard.data;

import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * Brings the holiday card templates up to date.
 */
public final class HolidayCardUpdater {

    private HolidayCardUpdater() {
    }

    public static void update() {
        MDHolidayCardTemplateManager.getInstance().updateFromServer();
    }
}
