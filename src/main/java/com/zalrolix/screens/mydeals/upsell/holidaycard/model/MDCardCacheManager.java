package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.zalrolix.mydeaslib.MyDealsSource;

/**
 * What the app remembers about the holiday card: whether its PCU page was shown, the template and
 * place the user last picked it from, and where the current holiday card flow came from. The
 * first two are kept in the DataCache.
 */
public class MDCardCacheManager {
    static final String KEY_PCU_SHOWN = "holidaycard_pcu_shown";
    static final String KEY_LAST_CLICKED_ID = "holidaycard_last_clicked_id";
    static final String KEY_LAST_CLICKED_FROM = "holidaycard_last_clicked_from";

    private static MDCardCacheManager instance;

    private MyDealsSource holidaySource = MyDealsSource.mydeals;

    public static synchronized MDCardCacheManager getInstance() {
        if (instance == null) {
            instance = new MDCardCacheManager();
        }
        return instance;
    }

    private MDCardCacheManager() {
    }

    /**
     * Empties the holiday card cart.
     */
    public static void clearCardItems() {
        MDHolidayCardCart.getInstance().clear();
    }

    public boolean hasPCUShown() {
        return DataCache.instance().getBoolean(KEY_PCU_SHOWN, false);
    }

    public void setPCUShown(boolean shown) {
        DataCache.instance().putBoolean(KEY_PCU_SHOWN, shown);
    }

    /**
     * The template last picked and where from (1 PCU, 3 payment, 4 welcome page...).
     */
    public void setLastClicked(String templateId, int from) {
        DataCache.instance().putString(KEY_LAST_CLICKED_ID, templateId);
        DataCache.instance().putInt(KEY_LAST_CLICKED_FROM, from);
    }

    public String getLastClickedId() {
        return DataCache.instance().getString(KEY_LAST_CLICKED_ID, null);
    }

    public int getLastClickedFrom() {
        return DataCache.instance().getInt(KEY_LAST_CLICKED_FROM, 0);
    }

    public void clearLastClicked() {
        DataCache.instance().remove(KEY_LAST_CLICKED_ID);
        DataCache.instance().remove(KEY_LAST_CLICKED_FROM);
    }

    public MyDealsSource getHolidaySource() {
        return holidaySource;
    }

    public void setHolidaySource(MyDealsSource source) {
        this.holidaySource = source;
    }
}
