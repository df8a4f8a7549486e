package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.zalrolix.mydeaslib.MyDealsSource;

/**
 * What the app remembers about the self-inking stamp: whether its PCU page was shown, the
 * template and place the user last picked it from, and where the current stamp flow came from.
 */
public class InkStampCardCache {
    static final String KEY_PCU_SHOWN = "stamp_pcu_shown";
    static final String KEY_LAST_CLICKED_ID = "stamp_last_clicked_id";
    static final String KEY_LAST_CLICKED_FROM = "stamp_last_clicked_from";

    private static InkStampCardCache instance;

    private MyDealsSource source = MyDealsSource.mydeals;

    public static synchronized InkStampCardCache getInstance() {
        if (instance == null) {
            instance = new InkStampCardCache();
        }
        return instance;
    }

    private InkStampCardCache() {
    }

    /**
     * Empties the stamp cart.
     */
    public static void clearCardItems() {
        MDSelfInkStampCart.getInstance().clear();
    }

    public boolean hasPCUShown() {
        return DataCache.instance().getBoolean(KEY_PCU_SHOWN, false);
    }

    public void setPCUShown(boolean shown) {
        DataCache.instance().putBoolean(KEY_PCU_SHOWN, shown);
    }

    public void setLastClicked(String templateId, int from) {
        DataCache.instance().putString(KEY_LAST_CLICKED_ID, templateId);
        DataCache.instance().putInt(KEY_LAST_CLICKED_FROM, from);
    }

    public String getLastClickedId() {
        return DataCache.instance().getString(KEY_LAST_CLICKED_ID, null);
    }

    public MyDealsSource getSource() {
        return source;
    }

    public void setSource(MyDealsSource source) {
        this.source = source;
    }
}
