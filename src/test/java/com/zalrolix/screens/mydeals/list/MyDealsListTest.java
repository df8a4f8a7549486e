package com.zalrolix.screens.mydeals.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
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
        BackendServer backend = BackendTestSupport.startBackend("deals@example.com");
        try {
            AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            MyDealsUpsellManager.getInstance().openMyDeals(home, new MyDealsStatus.StatusListener() {
            });
            Intent loading = shadowOf(home).getNextStartedActivity();
            assertEquals(MDLoadingActivity.class.getName(), loading.getComponent().getClassName());

            MDLoadingActivity loader = Robolectric.buildActivity(MDLoadingActivity.class, loading).setup().get();
            BackendTestSupport.waitFor(loader::isFinishing);
            Intent listIntent = shadowOf(loader).getNextStartedActivity();
            MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup().get();

            RecyclerView rows = list.findViewById(R.id.md_mydeals_list);
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 4000);
            assertEquals(2, rows.getAdapter().getItemCount());
            TextView title = rows.getChildAt(1).findViewById(R.id.md_mydeals_item_title);
            assertEquals("Poster", title.getText().toString());

            rows.getChildAt(1).performClick();
            Intent deal = shadowOf(list).getNextStartedActivity();
            assertEquals(MDUpsellActivity.class.getName(), deal.getComponent().getClassName());
            assertTrue(deal.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
            assertEquals(ProductType.POSTER, UpsellSession.getInstance().getProductType());
            assertEquals("deal_poster", UpsellSession.getInstance().getCurrentOrder().getId());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theOrderConfirmPromoShowsOnceOverTheDealsAfterCheckout() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("promo@example.com");
        try {
            boolean[] fetched = {false};
            MyDealsRepository.getInstance().getMyDealsListFromService(new ApiCallback<JSONObject>() {
                public void onSuccess(JSONObject data) { fetched[0] = true; }
                public void onFailure(String msg) { }
                public void onFinish() { }
            });
            BackendTestSupport.waitFor(() -> fetched[0]);
            UpsellSession.getInstance().loadDrawerDeals();
            MyDealsFacade.getInstance().selectUpsell("http://127.0.0.1:" + backend.port() + "/promo");
            AppCompatActivity cart = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            MyDealsFacade.getInstance().openUpsellWithReset(cart);
            Intent listIntent = shadowOf(cart).getNextStartedActivity();

            Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup();
            assertTrue(ShadowDialog.getLatestDialog() instanceof WebPromoDialog);
            ShadowDialog.reset();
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
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject("{\"mydeals\":["
                + "{\"id\":\"d1\",\"type\":\"poster\",\"title\":\"Poster\",\"products\":[{\"sku\":\"poster_16x20\"}]},"
                + "{\"id\":\"d2\",\"type\":\"tote\",\"title\":\"Tote\",\"products\":[{\"sku\":\"tote_bag\"}]}]}"));
        final List<Boolean> closed = new ArrayList<>();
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

        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.md_mydeals_dialog_button).performClick();
        assertFalse(intro.isShowing());

        RecyclerView rows = list.findViewById(R.id.md_mydeals_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        assertTrue(shadowOf(list).getNextStartedActivity() != null);
        assertEquals("d1", UpsellSession.getInstance().getCurrentOrder().getId());
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        shadowOf(list).clickMenuItem(R.id.md_mydeals_menu_nothanks);
        assertEquals(Arrays.asList(false), closed);
    }
}
