package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.fpfr.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;

import server.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class UpsellPageFlowTest {

    @Test
    public void aPostOrderDealOpensItsPageForThatOrderAndSkippingEndsTheFlow() throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("ann@example.com");
        AccountManager.updateAccountInfo(new JSONObject(BackendTestSupport.post(backend, "account.login",
                "email=ann@example.com&password=secret1").toString()));
        String orderId = backend.addOrder("ann@example.com", "", 3, 0.57);
        Activity payment = Robolectric.buildActivity(Activity.class).setup().get();
        UpsellManager.getInstance().setOrderId(orderId);
        JSONObject order = new JSONObject().put("result", true)
                .put("orderInfo", new JSONObject().put("orderID", orderId))
                .put("post_upsell", new JSONObject().put("id", "deal1").put("type", "giftbox")
                        .put("products", new JSONArray().put(new JSONObject().put("sku", "giftbox_std").put("type", "giftbox"))));

        MyDealsUpsellManager.getInstance().startUpsell(payment, order, new UpsellParams(ProductType.NORMAL_PRINT,
                CheckoutFactory.CheckoutType.NORMAL, CheckoutFactory.PaymentMethod.CREDIT_CARD, orderId));

        // The deal the order's reply offers becomes the session's deal; its own page opens.
        assertEquals(ProductType.GIFTBOX, UpsellSession.getInstance().getProductType());
        assertEquals(UpsellSource.NORMAL_POST_PCU, UpsellManager.getInstance().getUpsellSource());
        Intent next = shadowOf(payment).getNextStartedActivity();
        assertEquals(FPUpsellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ProductType.GIFTBOX, next.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        FPUpsellActivity page = Robolectric.buildActivity(FPUpsellActivity.class, next).setup().get();

        page.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackendTestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(OrderConfirmActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BackendTestSupport.post(backend, "customer.get_order", "_sessionKey=" + AppConfig.getSessionKey() + "&orderID=" + orderId)
                .getAsJsonObject("order").get("upsell_declined").getAsBoolean());
        backend.stop();
    }

    @Test
    public void theHolidayCardOfferHandsAddToTheCardEditorAndNoThanksToTheOrdersConfirmation() throws Exception {
        Activity deals = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject paid = new JSONObject().put("result", true).put("orderInfo", new JSONObject().put("orderID", "O-8"));
        OrderSummary summary = new OrderSummary();
        OrderSummary.convertPayResponseToOrderInfo(paid, summary);
        Cart.OrderEntry order = new Cart.OrderEntry();
        order.setOrderInfo(paid.toString());
        order.setShoppingCart(summary);
        Cart.getInstance().clearOrders(); // the order history is static: earlier test classes leave orders in it
        Cart.getInstance().addOrderEntry(order);

        MyDealsUpsellManager.gotoFPUpsell(deals, ProductType.HOLIDAY_CARD, MyDealsSource.pcu, false, UpsellSource.CHECKOUT);
        Intent offer = shadowOf(deals).getNextStartedActivity();
        assertEquals(FPFullScreenImageActivity.class.getName(), offer.getComponent().getClassName());

        FPFullScreenImageActivity add = Robolectric.buildActivity(FPFullScreenImageActivity.class, offer).setup().get();
        add.findViewById(R.id.button_personalize).performClick();
        Intent editor = shadowOf(add).getNextStartedActivity();
        assertEquals(MDHolidayCardActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(UpsellSource.CHECKOUT, editor.getSerializableExtra("INTENT_PARAM_FROM"));
        assertTrue(add.isFinishing());

        FPFullScreenImageActivity skip = Robolectric.buildActivity(FPFullScreenImageActivity.class, offer).setup().get();
        skip.findViewById(R.id.txt_nothanks).performClick();
        Intent confirm = shadowOf(skip).getNextStartedActivity();
        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(order.getOrderInfo(), confirm.getStringExtra("orderInfo"));
    }
}
