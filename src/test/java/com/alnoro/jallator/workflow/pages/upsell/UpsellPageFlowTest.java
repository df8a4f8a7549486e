package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.fpfr.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class UpsellPageFlowTest {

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
