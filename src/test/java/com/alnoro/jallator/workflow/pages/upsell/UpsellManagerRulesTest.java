/*
 * Robolectric tests of UpsellManager's rules. They check which order screen type follows from the
 * My Deals flag, the deal source and whether an order id is set, and when an order counts as
 * waiting for its deal. They also check how link data is saved, loaded and consumed per product
 * type into a stored link history, and how a mug link's limit is read. Each test first sets the
 * manager state it relies on, such as clearing the order id.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugLimit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpsellManagerRulesTest {
    private final UpsellManager manager = UpsellManager.getInstance();

    @Test
    public void theDealSourceAndTheOrderDecideWhetherTheUpsellIsANewSplitOrNormalOrder() {
        // The order id is cleared first so that no id left by another test changes the results
        // below.
        manager.setOrderId(null);
        manager.setMyDealsEnabled(true);
        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DEEPLINK);
        // With no order id, both the deep-link and drawer PCU sources give NEW_ORDER.
        assertEquals(UpsellOrderType.NEW_ORDER, manager.getUpsellScreenType());
        assertFalse(manager.isSplitFirstOrder());

        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DRAWER);
        assertEquals(UpsellOrderType.NEW_ORDER, manager.getUpsellScreenType());
        manager.setOrderId("O-1");
        // Once O-1 is set, the drawer source gives SPLIT_FIRST_ORDER.
        assertEquals(UpsellOrderType.SPLIT_FIRST_ORDER, manager.getUpsellScreenType());
        assertTrue(manager.isSplitFirstOrder());

        MyDealsFacade.getInstance().setDealSource(UpsellSource.NORMAL_POST_PCU);
        // With NORMAL_POST_PCU and the order still set, the screen type stays SPLIT_FIRST_ORDER
        // while isSplitFirstOrder is false, so the two answers differ for this source.
        assertEquals(UpsellOrderType.SPLIT_FIRST_ORDER, manager.getUpsellScreenType());
        assertFalse(manager.isSplitFirstOrder());
        manager.setMyDealsEnabled(false);
        // With My Deals off, the same state gives NORMAL_ORDER.
        assertEquals(UpsellOrderType.NORMAL_ORDER, manager.getUpsellScreenType());
    }

    @Test
    public void anOrderWaitsForItsDealOnlyWithBothItsIdAndThePendingMarkUntilUpsellModeIsLeft() {
        manager.setOrderId(null);
        manager.markPendingUpsell();
        // The pending mark alone is not enough: the order counts as waiting only once an order id
        // is set as well.
        assertFalse(manager.hasPendingUpsellOrder());
        manager.setOrderId("O-2");
        assertTrue(manager.hasPendingUpsellOrder());

        // Leaving upsell mode clears the wait, sets the order id to an empty string rather than
        // null, and resets the last product type to NORMAL_PRINT.
        manager.leaveUpsellMode();
        assertFalse(manager.hasPendingUpsellOrder());
        assertEquals("", manager.getOrderId());
        assertEquals(ProductType.NORMAL_PRINT, manager.getLastProductType());
    }

    @Test
    public void linkedDealDataIsKeptPerProductAndConsumedIntoTheHistoryUnlessADeepLinkBroughtIt() {
        manager.saveUpsellData(ProductType.MUG, "fp://mug?limit=one");
        manager.saveUpsellData(ProductType.POSTER, "fp://poster");
        // The mug's data is stored under the bare upsellData preference key.
        assertEquals("fp://mug?limit=one", PreferenceStore.instance().get("upsellData", ""));
        assertEquals("fp://poster", manager.loadUpsellData(ProductType.POSTER));

        manager.setUpsellSource(UpsellSource.PCU_FROM_DEEPLINK);
        manager.consumeUpsellData(ProductType.MUG);
        manager.consumeUpsellData(ProductType.POSTER);
        assertEquals("", manager.loadUpsellData(ProductType.MUG));
        assertEquals("", manager.loadUpsellData(ProductType.POSTER));
        // Consuming resets the poster's timestamp preference, which reads back as 0.
        assertEquals(0L, (long) PreferenceStore.instance().get("upsellData_ts_POSTER", 0L));
        java.util.Set<String> history = PreferenceStore.instance().getStringSet("historyDeeplinkUrls", null);
        // With a deep-link source, both links are consumed and load as empty, but only the
        // poster's link joins the history.
        assertTrue(history.contains("fp://poster"));
        assertFalse(history.contains("fp://mug?limit=one"));
    }

    @Test
    public void consumedLinkDataJoinsTheHistoryAnEarlierStartOfTheAppStored() {
        PreferenceStore.instance().putStringSet("historyDeeplinkUrls", new java.util.HashSet<>(java.util.Arrays.asList("fp://pillow")));
        manager.setUpsellSource(UpsellSource.NORMAL);
        manager.saveUpsellData(ProductType.POSTER, "fp://poster?again");
        manager.consumeUpsellData(ProductType.POSTER);
        java.util.Set<String> history = PreferenceStore.instance().getStringSet("historyDeeplinkUrls", null);
        assertTrue(history.contains("fp://pillow"));
        assertTrue(history.contains("fp://poster?again"));
    }

    @Test
    public void aMugLinkWithALimitTheAppDoesNotKnowOffersAllMugs() {
        LocaleManager.sharedManager().setLocale("US", "en");
        // The link is opened first so that getCurrentDeepLink holds it when the limit is read.
        DeepLinkManager.sharedController().openDeepLink("fp://open?pcu=mug&limit=one", DeepLinkManager.DeepLinkSource.OTHERS);
        assertEquals("fp://open?pcu=mug&limit=one", DeepLinkManager.sharedController().getCurrentDeepLink().url);
        manager.setUpsellSource(UpsellSource.PCU_FROM_DEEPLINK);
        try {
            // A limit of one is not a limit the app knows, so the expected answer is MugLimit.all.
            assertEquals(MugLimit.all, manager.getMugLimit(ProductType.MUG));
        } finally {
            // Cleared in finally so the opened link does not stay in the shared deep link manager,
            // even when the assertion fails.
            DeepLinkManager.sharedController().clearAll();
        }
    }
}
