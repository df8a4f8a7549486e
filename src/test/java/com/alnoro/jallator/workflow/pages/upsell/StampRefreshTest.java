/*
 * Robolectric test that a selected ink-stamp item stays in the shared stamp cart while the
 * template manager's holiday id matches the season last clicked in the card cache, and is removed
 * by InkStampUpdater.update once the holiday changes. Cart, card cache and holiday id are set
 * before each update runs.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.data.InkStampUpdater;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampRefreshTest {

    @Test
    public void aStampOfAnEndedSeasonLeavesTheCartWhenPreferencesRefresh() {
        MDSelfInkStampCart cart = MDSelfInkStampCart.getInstance();
        cart.setSelectedCardItem(new MDSelfInkStampCart.StampItem("stamp_round", 1, "/tmp/stamp.png"));
        InkStampCardCache.getInstance().setLastClicked("xmas", 1);

        InkStampTemplateManager.setHolidayId("xmas");
        InkStampUpdater.update();
        assertNotNull(cart.getSelectedCardItem());

        // Switching to another holiday is enough to drop the item recorded under xmas.
        InkStampTemplateManager.setHolidayId("valentine");
        InkStampUpdater.update();
        assertNull(cart.getSelectedCardItem());
    }
}
