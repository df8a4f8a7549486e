/*
 * Reads and writes the stamp holiday id under one DataCache key; with nothing stored the getter
 * returns an empty string, which InkStampManager.refresh reads as no holiday to compare.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

/**
 * The self-inking stamp templates' holiday id, kept in the DataCache.
 */
public final class InkStampTemplateManager {
    static final String KEY_HOLIDAY_ID = "stamp_holiday_id";

    private InkStampTemplateManager() {
    }

    public static String getHolidayId() {
        return DataCache.instance().getString(KEY_HOLIDAY_ID, "");
    }

    public static void setHolidayId(String holidayId) {
        DataCache.instance().putString(KEY_HOLIDAY_ID, holidayId);
    }
}
