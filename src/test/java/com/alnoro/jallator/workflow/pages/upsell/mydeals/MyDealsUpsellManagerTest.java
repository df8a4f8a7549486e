package com.alnoro.jallator.workflow.pages.upsell.mydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellParams;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDealsUpsellManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void noDealsLoadedAndSignedOut() {
        // test classes run before this one leave deals and a signed-in account in the singletons
        UpsellSession.getInstance().clearUpsellData();
        if (AccountManager.hasLogin()) {
            AccountManager.logoutByUser();
        }
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void anOrderWithAPendingDealOpensThatDealsPageForTheOrder() throws Exception {
        UpsellManager.getInstance().setOrderId("O-12");
        JSONObject order = new JSONObject().put("result", true)
                .put("orderInfo", new JSONObject().put("orderID", "O-12"))
                .put("post_upsell", new JSONObject().put("id", "deal_tiles").put("type", "phototiles")
                        .put("products", new JSONArray().put(new JSONObject().put("sku", "phototiles_8x8"))));

        MyDealsUpsellManager.getInstance().startUpsell(activity, order, new UpsellParams(ProductType.NORMAL_PRINT,
                CheckoutFactory.CheckoutType.NORMAL, CheckoutFactory.PaymentMethod.CREDIT_CARD, "O-12"));

        Intent page = next();
        assertEquals(TilesPCUActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("O-12", page.getStringExtra("INTENT_PARAM_ORDER_ID"));
        assertEquals(ProductType.PHOTOTILE, MyDealsFacade.getInstance().getUpsellDetail());
        assertEquals(UpsellSource.NORMAL_POST_PCU, MyDealsFacade.getInstance().getDealSource());
        assertTrue(MyDealsFacade.getInstance().hasActiveUpsell());
    }

    @Test
    public void theDrawerWaitsOnTheLoadingScreenWhileNoDealsAreLoaded() {
        MyDealsUpsellManager.getInstance().openMyDealsFromDrawer(activity, null);

        Intent loading = next();
        assertEquals(MDLoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(UpsellSource.DEALS_FROM_DRAWER, loading.getSerializableExtra("PARAM_FROM"));
        assertEquals(Cart.getInstance().getCartId(), loading.getStringExtra("PARAM_NORMAL_CART_ID"));
    }

    @Test
    public void aBoughtDealOfANewOrderAsksForSignInWhenItHasNoAddress() {
        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DEEPLINK);
        assertEquals(UpsellOrderType.NEW_ORDER, UpsellManager.getInstance().getOrderType());

        MyDealsUpsellManager.getInstance().proceedAfterCheckout(activity, true);

        Intent signIn = next();
        assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity", signIn.getStringExtra("ForwardPage"));
    }
}
