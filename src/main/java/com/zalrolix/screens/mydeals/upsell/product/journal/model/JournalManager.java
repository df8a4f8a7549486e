/*
 * Tracks journal items for the upsell flow in a singleton created on first use. It keeps a
 * uid-keyed map updated through updateCurrentItem, a separate list filled by addJournalItem, the
 * current item, a suppression flag, and a last-display timestamp stored in DataCache. clearJournal
 * empties the collections, clears the journal templates and, for deep-link or drawer flows, resets
 * the stored timestamp to zero.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalManager {

    private static final String TAG = "a";

    private static JournalManager INSTANCE;

    /**
     * A second item with the same uid replaces the first.
     */
    protected HashMap<String, JournalItem> itemsByUid = new HashMap<String, JournalItem>();
    protected long lastDisplayTimeStamp = 0; // for Deeplink Case
    private JournalItem currentItem;
    private boolean suppressed = false;

    /**
     * List of JournalItems added through addJournalItem
     */
    protected List<JournalItem> journalItems = new ArrayList<>();


    public static JournalManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JournalManager();
        }
        return INSTANCE;
    }

    protected JournalManager() {
        // Reads the stored timestamp, defaulting to 0 when the key is absent.
        lastDisplayTimeStamp = DataCache.instance().getLong("journal_lastDisplayTimeStamp", (long)0);
    }

    public void setLastDisplayTimeStamp(long value) {
        lastDisplayTimeStamp = value;
        // Writes through under the same key the constructor reads, so the value outlives this
        // instance.
        DataCache.instance().putLong("journal_lastDisplayTimeStamp", lastDisplayTimeStamp);
    }

    public void addJournalItem(JournalItem item) {
        // contains uses equals in a linear scan, so an equal item is added only once.
        if (!journalItems.contains(item)) {
            journalItems.add(item);
            Logger.i(TAG, "addJournalItem  uid: " + item.getUid());
        }
    }

    public boolean hasActiveItem() {
        // Returns true on the first active item found; an empty map gives false.
        if (itemsByUid.isEmpty()) {
            return false;
        }
        for ( Map.Entry<String, JournalItem> entry: itemsByUid.entrySet() ) {
            if (entry.getValue().isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public JournalItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Changes only the field and leaves the uid map untouched, unlike updateCurrentItem.
     */
    public void setCurrentItem(JournalItem currentItem) {
        this.currentItem = currentItem;
    }

    /**
     * Returns the live list, so changes made by callers alter this manager's state.
     */
    public List<JournalItem> getJournalItems() {
        return journalItems;
    }

    public int getCartJournalCount() {
        // Counts journal-category items in the cart, independent of this manager's collections.
        return MDCart.getInstance().getItemsByCategory(ProductType.JOURNAL).size();
    }

    public void updateCurrentItem(JournalItem newItem) {
        if (newItem != null) {
            // A non-null item is added without removing the previous current item, so the map can
            // hold several entries.
            itemsByUid.put(newItem.getUid(), newItem);
        } else if (currentItem != null) {
            // With null, the old current uid is removed; for example, with current "u1",
            // updateCurrentItem(null) removes "u1" and leaves current null.
            itemsByUid.remove(currentItem.getUid());
        }
        currentItem = newItem;
        Logger.i(TAG, "getCurrentJournalItem  uid: " + (currentItem == null ? "null" : currentItem.getUid()));
    }

    public JournalItem getItemByUid(String uid) {
        return itemsByUid.get(uid);
    }

    public void clearJournal() {
        itemsByUid.clear();
        journalItems.clear();
        currentItem = null;

        BaseTemplateManager baseTemplateManager = BaseTemplateManager.getInstance();
        String productUid = ProductType.JOURNAL.getUid();
        baseTemplateManager.clearTemplates(productUid);

        // Only deep-link and drawer flows reset the timestamp; other flows keep it.
        if ( ( UpsellSession.getInstance().getFlowType() != null && UpsellSession.getInstance().getFlowType() == UpsellSource.PCU_FROM_DEEPLINK )
                || UpsellSession.getInstance().getFlowType() == UpsellSource.PCU_FROM_DRAWER ) {
            setLastDisplayTimeStamp(0);
        }
    }

    public HashMap<String, JournalItem> getItemsByUid() {
        return itemsByUid;
    }
}
