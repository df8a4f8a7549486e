package com.alnoro.jallator.workflow.pages.upsell.ink_stamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SelfInkStampFlowTest {

    @Test
    public void aStampDealIsDesignedThenItsCartPaysAsAStampAndThePaidOrderIsConfirmed() throws Exception {
        // The platform creates the manifest's providers; Robolectric leaves this one out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        AccountManager.updateAccountInfo(new JSONObject(BackendTestSupport.post(backend, "account.login",
                "email=sam@example.com&password=secret1").toString()));
        Activity deals = Robolectric.buildActivity(Activity.class).setup().get();

        MyDealsUpsellManager.gotoFPUpsell(deals, ProductType.STAMP, MyDealsSource.pcu, true, UpsellSource.LEFT_DRAWER);
        Intent design = shadowOf(deals).getNextStartedActivity();
        Robolectric.buildActivity(MDSelfInkStampActivity.class, design).setup();
        assertEquals(UpsellSource.LEFT_DRAWER, MDSelfInkStampActivity.getComeFrom());
        assertEquals(MyDealsSource.pcu, InkStampCardCache.getInstance().getSource());

        MyDealsUpsellManager.getInstance().openUpsellCart(deals, ProductType.STAMP, "O-5", true, CheckoutFactory.PaymentMethod.CREDIT_CARD);
        Intent cartIntent = shadowOf(deals).getNextStartedActivity();
        assertEquals(FPSelfInkShoppingCartActivity.class.getName(), cartIntent.getComponent().getClassName());
        FPSelfInkShoppingCartActivity cart = Robolectric.buildActivity(FPSelfInkShoppingCartActivity.class, cartIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup page = (ViewGroup) ((ViewGroup) cart.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(2).performClick();
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(ProductType.STAMP, pay.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals(CheckoutFactory.CheckoutType.SELF_INK_STAMP, pay.getSerializableExtra("INTENT_PARAM_CHECKOUT_WAY"));

        JSONObject paid = new JSONObject().put("result", true)
                .put("orderInfo", new JSONObject().put("orderID", "S-9").put("total", 12.99).put("quantity", 1));
        FPSelfInkOrderConfirmActivity.actionStart(deals, paid.toString());
        Intent confirmIntent = shadowOf(deals).getNextStartedActivity();
        ActivityController<FPSelfInkOrderConfirmActivity> confirm = Robolectric.buildActivity(FPSelfInkOrderConfirmActivity.class, confirmIntent).setup();
        TextView shown = (TextView) ((ViewGroup) confirm.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("S-9", shown.getText().toString());

        shadowOf(confirm.get()).clickMenuItem(com.zalrolix.fpfr.R.id.navigate_next);
        assertEquals(StartActivity.class.getName(), shadowOf(confirm.get()).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }
}
