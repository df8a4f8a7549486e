/*
 * Robolectric tests that start LoadingActivity from a deep link, let it run until it finishes
 * itself, and then check which page it started next. The first test passes a one-product tiles
 * deal with a PCU deep-link source; it expects prices to be ready and the tiles designer to open,
 * flagged as coming from My Deals. The second test passes only a deals deep-link source and
 * expects the deals list. Each test sets the US English locale and starts a test backend before
 * building the activity, and stops that backend at its end.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Price;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void aDeepLinkedDealWaitsForPricesAndProductsThenOpensItsPage() throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("lee@example.com");
        // A minimal deal of type phototiles with a single product whose sku is phototiles_8x8,
        // passed to the activity as a JSON string extra.
        JSONObject deal = new JSONObject().put("id", "deal_tiles").put("type", "phototiles")
                .put("products", new JSONArray().put(new JSONObject().put("sku", "phototiles_8x8")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("PARAM_UPSELL_OBJ", deal.toString())
                .putExtra("PARAM_FROM", UpsellSource.PCU_FROM_DEEPLINK);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // waitFor polls until the activity finishes itself. By then it has started its next page,
        // so the checks below read a settled result.
        BackendTestSupport.waitFor(loading::isFinishing);

        assertTrue(Price.isReady());
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(TilesPCUActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
        backend.stop();
    }

    /** The deals are fetched first; the list then opens and the loading page, whose Back does nothing, closes. */
    @Test
    public void aDealsLinkLoadsTheDealsThenOpensTheirListAndCloses() throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("lee@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("PARAM_FROM", UpsellSource.DEALS_FROM_DEEPLINK);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        BackendTestSupport.waitFor(loading::isFinishing);

        // getNextStartedActivity returns the first intent the loading page started, and that
        // intent must be the deals list.
        assertEquals(MyDealsListActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }
}
