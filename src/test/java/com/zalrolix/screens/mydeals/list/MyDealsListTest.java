/*
 * Drives the My Deals list screen under Robolectric from each way it opens: the drawer through the
 * loading screen, a deep link through the launcher's loading page, and a reset after checkout.
 * Each test moves from screen to screen by reading the intent the last activity recorded with
 * shadowOf(...).getNextStartedActivity() and building the next activity from it, so the order of
 * builds follows the navigation under test. The server-backed tests start a local BackendServer
 * and stop it in a finally block. Shared singletons such as UpsellSession, MyDealsFacade,
 * MyDealsUpsellManager and ShadowDialog carry state from one step to the next within a test.
 */
package com.zalrolix.screens.mydeals.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.views.WebPromoDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyDealsListTest {

    /** The server setting is read again from this run's (fresh) preferences, as at an app start. */
    @Before
    public void readServerSetting() {
        ServerConfig.setServerInfo();
    }

    @Test
    public void theDrawerListsTheServersDealsAndATapOpensThatDeal() throws Exception {
        // The backend is stopped in the finally block, so a failed assertion does not leave it
        // running for the next test.
        BackendServer backend = BackendTestSupport.startBackend("deals@example.com");
        try {
            AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            // A list is used because the anonymous listener can only reach effectively final
            // locals; each close appends the back flag it was given.
            final List<Boolean> closed = new ArrayList<>();
            MyDealsUpsellManager.getInstance().openMyDeals(home, new MyDealsStatus.StatusListener() {
                @Override
                public void onMyDealsClosed(boolean back) {
                    closed.add(back);
                }
            });
            // openMyDeals is expected to start the loading screen, not the list directly.
            Intent loading = shadowOf(home).getNextStartedActivity();
            assertEquals(MDLoadingActivity.class.getName(), loading.getComponent().getClassName());

            MDLoadingActivity loader = Robolectric.buildActivity(MDLoadingActivity.class, loading).setup().get();
            // The loading screen fetches the deals in the background, and it is finishing once it
            // has started the list, so the list intent is read only after this wait.
            BackendTestSupport.waitFor(loader::isFinishing);
            Intent listIntent = shadowOf(loader).getNextStartedActivity();
            MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup().get();

            RecyclerView rows = list.findViewById(R.id.md_mydeals_list);
            // RecyclerView binds its rows only on layout, and Robolectric does not lay views out
            // by itself. Measuring with zero specs (UNSPECIFIED) and laying out at 1080 by 4000
            // gives room for the rows read below; without this, getChildAt would return null.
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 4000);
            // The deals this backend serves for the account fill 14 rows, with the Poster deal at
            // position 1.
            assertEquals(14, rows.getAdapter().getItemCount());
            TextView title = rows.getChildAt(1).findViewById(R.id.md_mydeals_item_title);
            assertEquals("Poster", title.getText().toString());

            // Tapping the row is expected to start the deal's page with the from-My-Deals flag set
            // and to make that deal the session's current product and order.
            rows.getChildAt(1).performClick();
            Intent deal = shadowOf(list).getNextStartedActivity();
            assertEquals(MDUpsellActivity.class.getName(), deal.getComponent().getClassName());
            assertTrue(deal.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
            assertEquals(ProductType.POSTER, UpsellSession.getInstance().getProductType());
            assertEquals("deal_poster", UpsellSession.getInstance().getCurrentOrder().getId());

            // A deep link naming a deal ("ui") opens it over the list at once.
            MyDealsListActivity linked = Robolectric.buildActivity(MyDealsListActivity.class,
                    new Intent(listIntent).putExtra("ui", "DEAL_MUG")).setup().get();
            // The copy of listIntent keeps the list's own extras, so only the added ui value
            // differs. For the mug deal the started page is MDUpsellTemplateActivity, while the
            // poster tap above gave MDUpsellActivity.
            assertEquals(MDUpsellTemplateActivity.class.getName(),
                    shadowOf(linked).getNextStartedActivity().getComponent().getClassName());
            assertEquals(ProductType.MUG, UpsellSession.getInstance().getProductType());

            // Opened from the drawer for no order, the list is a new order: back declines the deals.
            assertTrue((list.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Back on the list is expected to report exactly one close, with false, to the
            // listener passed to openMyDeals.
            list.onBackPressed();
            assertEquals(Arrays.asList(false), closed);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aSignedInCustomerOpensMyDealsFromTheDrawerRowAndSeesEachDealWithItsPrice() throws Exception {
        try {
            // The helper opens the list through the drawer for a signed-in account, and
            // DealsJobSupport.stop in the finally block undoes its setup.
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("drawer@example.com");
            RecyclerView rows = DealsJobSupport.rows(list);
            assertEquals(14, rows.getAdapter().getItemCount());
            // Row 0 is the fallback. If no bound row reads Photo Mug, the title assertion below
            // fails on row 0's title instead of on a null row. The loop sees only rows the layout
            // bound, so the mug must be among them.
            View mug = rows.getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if ("Photo Mug".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.md_mydeals_item_title)).getText())) {
                    mug = rows.getChildAt(i);
                }
            }
            TextView title = mug.findViewById(R.id.md_mydeals_item_title);
            assertEquals("Photo Mug", title.getText().toString());
            assertEquals("$9.99", ((TextView) mug.findViewById(R.id.md_mydeals_item_price)).getText().toString());
            // The deal's texts stand beside its picture, each with room of its own.
            View picture = mug.findViewById(R.id.md_mydeals_photo_preview);
            assertTrue(title.isShown() && title.getHeight() > 0 && picture.getWidth() > 0);
            // Adding the parent's left to the title's left gives the title's offset inside the row
            // when the title's parent is a direct child of the row. An offset of at least the
            // picture's width means the text begins past the picture.
            assertTrue(title.getLeft() + ((View) title.getParent()).getLeft() >= picture.getWidth());
        } finally {
            DealsJobSupport.stop();
        }
    }

    @Test
    public void theOrderConfirmPromoShowsOnceOverTheDealsAfterCheckout() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("promo@example.com");
        try {
            // A one-element array is used because the anonymous callback cannot assign to a local;
            // waitFor polls it until onSuccess has run.
            boolean[] fetched = {false};
            MyDealsRepository.getInstance().getMyDealsListFromService(new ApiCallback<JSONObject>() {
                public void onSuccess(JSONObject data) { fetched[0] = true; }
                public void onFailure(String msg) { }
                public void onFinish() { }
            });
            // The fetch is awaited first, so that loadDrawerDeals and the later get(0) work on the
            // fetched deals; the promo URL points at this backend's own port.
            BackendTestSupport.waitFor(() -> fetched[0]);
            UpsellSession.getInstance().loadDrawerDeals();
            MyDealsFacade.getInstance().selectUpsell("http://127.0.0.1:" + backend.port() + "/promo");
            AppCompatActivity cart = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            MyDealsFacade.getInstance().openUpsellWithReset(cart);
            Intent listIntent = shadowOf(cart).getNextStartedActivity();

            // The first list built from this intent is expected to show the promo dialog.
            Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup();
            assertTrue(ShadowDialog.getLatestDialog() instanceof WebPromoDialog);
            // Clearing ShadowDialog's record means the next check sees only dialogs shown by the
            // second list, not the first list's promo.
            ShadowDialog.reset();
            // With a deal now chosen in the session, a second list built from the same intent is
            // expected to show no promo.
            UpsellSession.getInstance().setProductAndOrderWithSource(ProductType.MUG,
                    UpsellSession.getInstance().getUpsellOrders().get(0), "mug_11oz");
            Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup();
            assertFalse(ShadowDialog.getLatestDialog() instanceof WebPromoDialog);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void afterCheckoutTheIntroOffersTheDealsAndNoThanksClosesThem() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("intro@example.com");
        // Two deals are stored directly, so the list's rows come from this JSON and not from a
        // fetch.
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject("{\"mydeals\":["
                + "{\"id\":\"d1\",\"type\":\"poster\",\"title\":\"Poster\",\"products\":[{\"sku\":\"poster_16x20\"}]},"
                + "{\"id\":\"d2\",\"type\":\"tote\",\"title\":\"Tote\",\"products\":[{\"sku\":\"tote_bag\"}]}]}"));
        final List<Boolean> closed = new ArrayList<>();
        // The listener is set statically and receives the close reported by the no-thanks menu
        // item at the end.
        MyDealsStatus.setMyDealsStatusListener(new MyDealsStatus.StatusListener() {
            @Override
            public void onMyDealsClosed(boolean back) {
                closed.add(back);
            }
        });
        AppCompatActivity cart = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyDealsFacade.getInstance().openUpsellWithReset(cart);
        MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class,
                shadowOf(cart).getNextStartedActivity()).setup().get();

        // Opening after a checkout reset shows an intro dialog first, and its button is expected
        // to dismiss it.
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.md_mydeals_dialog_button).performClick();
        assertFalse(intro.isShowing());

        RecyclerView rows = list.findViewById(R.id.md_mydeals_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Two taps in a row record only one started activity, and the current order stays d1, so
        // the test expects the tap on d2 to start nothing.
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        assertTrue(shadowOf(list).getNextStartedActivity() != null);
        assertEquals("d1", UpsellSession.getInstance().getCurrentOrder().getId());
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // The no-thanks item is expected to report one close, with back false.
        shadowOf(list).clickMenuItem(R.id.md_mydeals_menu_nothanks);
        assertEquals(Arrays.asList(false), closed);
        backend.stop();
    }

    @Test
    public void aMyDealsDeepLinkLoadsTheDealsAndOpensTheNamedOne() throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("link@example.com");
        try {
            // The deep link enters through the launcher's LoadingActivity, with the
            // deals-deep-link source and ui set to the deal's id.
            Intent link = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                    .putExtra("PARAM_FROM", UpsellSource.DEALS_FROM_DEEPLINK).putExtra("ui", "deal_poster");
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
            // peekNextStartedActivity leaves the intent in place, so the wait does not consume the
            // intent that getNextStartedActivity reads next.
            BackendTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
            Intent listIntent = shadowOf(loading).getNextStartedActivity();
            assertEquals(MyDealsListActivity.class.getName(), listIntent.getComponent().getClassName());
            MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup().get();
            // The list is expected to open the named deal at once and make it the session's
            // current order.
            assertEquals(MDUpsellActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            assertEquals("deal_poster", UpsellSession.getInstance().getCurrentOrder().getId());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void withoutDealsFromTheServerTheListHandsBackToTheLauncher() throws Exception {
        // The session is reset so that deals stored by earlier tests do not fill the list. The
        // backend is stopped right after it starts, so nothing answers the loading screen's fetch.
        MyDealsFacade.getInstance().resetSession();
        BackendServer backend = BackendTestSupport.startBackend("nodeals@example.com");
        backend.stop();
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With a null second argument, the cart id cart-1 passed here is still expected on the
        // facade after the loading screen finishes.
        MyDealsFacade.getInstance().openLoadingScreen(home, null, "cart-1");
        MDLoadingActivity loader = Robolectric.buildActivity(MDLoadingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        BackendTestSupport.waitFor(loader::isFinishing);
        assertEquals("cart-1", MyDealsFacade.getInstance().getCartId());

        // Only create() runs; the list is expected to finish there and to start a screen other
        // than itself.
        MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class,
                shadowOf(loader).getNextStartedActivity()).create().get();
        assertTrue(list.isFinishing());
        assertFalse(MyDealsListActivity.class.getName().equals(
                shadowOf(list).getNextStartedActivity().getComponent().getClassName()));
    }
}
