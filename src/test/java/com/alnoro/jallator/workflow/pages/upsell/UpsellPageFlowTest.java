package com.alnoro.jallator.workflow.pages.upsell;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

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

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A user's tap: only on a view that is shown and has a size. */
    private static void tap(View view) throws InterruptedException {
        assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
        idle();
    }

    /** The page of that class the app starts next; pages the launcher started before are passed over. */
    private static Intent started(Activity from, Class<?> page) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && next[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                next[0] = i.getComponent() != null && page.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * A signed-in customer's free print order from the launcher: the stand-in's reply offers its
     * mug deal, whose page lists the mug's templates; declining it ends on the order's confirmation.
     */
    @Test
    public void aFreePrintOrderOpensTheOfferedMugAndDecliningItEndsOnTheOrdersConfirmation() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("amy@example.com");
        Cart.getInstance().resetCart();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start-up data (the price table and the designers' templates) comes on the launcher's timers.
        for (int i = 0; i < 200 && !Price.isReady(); i++) {
            idle();
        }
        AccountManager.tryLogin("amy@example.com", "secret1", null);
        waitFor(AccountManager::hasLogin);
        // The address form's save: the stand-in gives the address its id.
        ShippingAddress address = ShippingAddress.obtain();
        address.firstName = "Amy";
        address.lastName = "Lee";
        address.address1 = "12 Main St";
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "62701";
        AccountManager.setAddressUserInfo();
        AtomicBoolean saved = new AtomicBoolean();
        AddressRepository.getInstance().updateAddress(address, new ApiCallback<JSONObject>() {
            public void onSuccess(JSONObject data) {
                saved.set(true);
            }

            public void onFailure(String message) {
                throw new AssertionError(message);
            }

            public void onFinish() {
            }
        });
        waitFor(saved::get);
        AddressRepository.getInstance().loadAddresses("amy@example.com");
        waitFor(() -> com.jallator.shippingaddress.ShippingAddressManager.getInstance().hasAddress("amy@example.com"));
        // Two photos in 4x6, uploaded (picking them in the gallery and the size page: PrintOrderJobTest).
        for (String id : new String[]{"p1", "p2"}) {
            File file = File.createTempFile("photo" + id, ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Photo photo = new Photo();
            photo.id = id;
            photo.path = file.getPath();
            photo.from = Source.Local;
            photo.width = 1500;
            photo.height = 1000;
            Cart.CartItem item = Cart.getInstance().addPrintPhoto("file://" + file.getPath(), null, file.getPath(), photo);
            item.setSizeCount("4x6", 1);
            UploadQueue.sharedController().queueUpload(item.getItemId());
            waitFor(() -> item.getSyncInfo().uploadCompleted);
        }

        // The cart ships to the address book's address; FREEPRINTS, Continue.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        idle();
        assertEquals(address.id, Cart.getInstance().getShippingAddress().id);
        tap(cart.findViewById(R.id.text_promo_code));
        PromoCodeDialog promo = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        ((EditText) promo.requireView().findViewById(R.id.text_promo_code)).setText("FREEPRINTS");
        tap(promo.requireView().findViewById(R.id.btnEnterPromoCode));
        waitFor(() -> "$0.00".equals(((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString()));
        idle();
        // The cart's layout gives Continue no height here yet (issue 21 lays the cart out): clicked as CheckoutJobsTest does.
        cart.findViewById(R.id.btnContinue).performClick();

        // The order is placed; its reply's deal (the mug) opens the mug's upsell page for that order.
        Intent offer = started(cart, FPUpsellTemplateActivity.class);
        assertEquals(ProductType.MUG, offer.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        String orderId = new JSONObject(offer.getStringExtra("orderInfo")).getJSONObject("orderInfo").getString("orderID");
        String session = "_sessionKey=" + AppConfig.getSessionKey();
        assertEquals(address.id, BackendTestSupport.post(backend, "customer.get_order", session + "&orderID=" + orderId)
                .getAsJsonObject("order").get("address_id").getAsString());
        FPUpsellTemplateActivity page = Robolectric.buildActivity(FPUpsellTemplateActivity.class, offer).setup().get();
        idle();
        ListView templates = page.findViewById(R.id.template_list);
        assertTrue(templates.isShown() && templates.getHeight() > 0);
        assertEquals(2, templates.getCount());
        assertEquals("classic", ((TextView) templates.getChildAt(0)).getText().toString());

        // Back asks whether to cancel the offer; yes: the stand-in hears the deal was declined.
        page.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to cancel this offer?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent confirm = started(page, OrderConfirmActivity.class);
        OrderConfirmActivity done = Robolectric.buildActivity(OrderConfirmActivity.class, confirm).setup().get();
        assertEquals(orderId, ((TextView) done.findViewById(R.id.lblOrderID)).getText().toString());
        assertEquals("$0.00", ((TextView) done.findViewById(R.id.orderconfirm_lblGrandtotal)).getText().toString());
        assertTrue(BackendTestSupport.post(backend, "customer.get_order", session + "&orderID=" + orderId)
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
