package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.utilities.networking.OrderSubmitter;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.utilities.networking.UpsellHandler;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * The cart's jobs against the backend stand-in: pricing the cart, a promo code, checking out a
 * paid order (never approved here) and a free one, and its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
    private BackendServer backend;

    @Before
    public void signIn() throws Exception {
        backend = BackendTestSupport.startBackend("ann@example.com");
        // The region first, as at launch: a region change signs the user out.
        LocaleManager.sharedManager().detectRegion();
        waitFor(() -> "US".equals(LocaleManager.sharedManager().getCountry()));
        // As after a sign-in: the app keeps the server's account reply, and the preferences of the
        // launch data give it the price table.
        JsonObject login = post(backend, "account.login", "email=ann@example.com&password=secret1");
        AccountManager.updateAccountInfo(new JSONObject(login.toString()));
        JsonObject launch = post(backend, "app.launch", "multiple_data={\"preferences\":{}}");
        Price.onUpdateSuccess(new JSONObject(launch.getAsJsonObject("preferences").toString()));
        Cart.getInstance().resetCart();
        Cart.getInstance().setPromoCode("");
        Cart.getInstance().setShippingAddress(address());
    }

    @After
    public void stop() {
        backend.stop();
        ServerConfig.saveServer(ServerKind.LIVE, null);
    }

    static ShippingAddress address() {
        ShippingAddress address = new ShippingAddress();
        address.id = "1";
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = "12 Main St";
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "62701";
        address.country = "US";
        return address;
    }

    /** A photo file in the cart with count prints of size (and no other), not yet uploaded. */
    static Cart.CartItem addPhoto(String id, String size, int count) throws Exception {
        File file = File.createTempFile("photo" + id, ".jpg");
        Files.write(file.toPath(), ("photo " + id).getBytes("UTF-8"));
        Photo photo = new Photo();
        photo.id = id;
        photo.path = file.getPath();
        photo.from = Source.Local;
        photo.width = 3000;
        photo.height = 2000;
        Cart.CartItem item = Cart.getInstance().addPrintPhoto("file://" + file.getPath(), null, file.getPath(), photo);
        item.setSizeCount("4x6", 0);
        item.setSizeCount(size, count);
        return item;
    }

    /** As addPhoto, uploaded as the upload screen does before the cart opens. */
    static Cart.CartItem addUploadedPhoto(String id, String size, int count) throws Exception {
        Cart.CartItem item = addPhoto(id, size, count);
        UploadQueue.sharedController().queueUpload(item.getItemId());
        waitFor(() -> item.getSyncInfo().uploadCompleted);
        return item;
    }

    /** An OrderListener that keeps the priced response, the error codes and the results shown. */
    static class Heard implements OrderSubmitter.OrderListener {
        JSONObject response;
        boolean enabled = true;
        final List<Integer> errors = new ArrayList<>();
        final List<String> results = new ArrayList<>();

        public void hideProgress() {
        }

        public void setEnabled2(boolean enabled) {
            this.enabled = enabled;
        }

        public void onDone() {
        }

        public void setLoading(boolean loading) {
        }

        public void onFinish() {
        }

        public UpsellHandler getUpsell() {
            return null;
        }

        public void onResponse2(JSONObject response) {
            this.response = response;
        }

        public void onError2(int code) {
            errors.add(code);
        }

        public void showResult(boolean success, int errorCode, String error, String message, boolean upsellOrder) {
            results.add(success + " " + errorCode + " " + message);
        }
    }

    private Heard price() throws InterruptedException {
        Heard heard = new Heard();
        OrderSubmitter submitter = new OrderSubmitter();
        submitter.setListener(heard);
        submitter.submitOrder(false);
        waitFor(() -> !heard.results.isEmpty());
        return heard;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShoppingCartActivity openCart() throws InterruptedException {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        waitFor(() -> !text(cart, R.id.lblGrandtotal).isEmpty());
        return cart;
    }

    @Test
    public void cartScreenShowsTheBackendsPriceForEachSize() throws Exception {
        addUploadedPhoto("p1", "4x6", 3);
        addUploadedPhoto("p2", "5x7", 1);
        ShoppingCartActivity cart = openCart();
        android.view.ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        assertEquals(2, rows.getChildCount());
        assertEquals("$0.57", ((TextView) rows.getChildAt(0).findViewById(R.id.lblCommonAmount)).getText());
        assertEquals("$0.99", ((TextView) rows.getChildAt(1).findViewById(R.id.lblCommonAmount)).getText());
        assertEquals("$1.56", text(cart, R.id.lblSubtotal));
        assertEquals("$1.99", text(cart, R.id.lblShipping));
        assertEquals("$3.55", text(cart, R.id.lblGrandtotal));
    }

    @Test
    public void aPromoCodeEnteredOnTheCartIsTakenOffAndAnUnknownOneIsRefused() throws Exception {
        addUploadedPhoto("p1", "8x10", 2);
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.text_promo_code).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PromoCodeDialog dialog = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        ((EditText) dialog.getView().findViewById(R.id.text_promo_code)).setText("halfoff");
        dialog.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        waitFor(() -> "$4.98".equals(text(cart, R.id.lblGrandtotal)));
        assertEquals("$2.99", text(cart, R.id.lblSubtotal));

        Cart.getInstance().setPromoCode("NOPE");
        Heard heard = price();
        assertEquals("false 20 The promo code NOPE is not valid.", heard.results.get(0));
        assertEquals(-1, (int) heard.errors.get(0));
        assertFalse(heard.enabled);
    }

    @Test
    public void aPricingFailureIsShownAsOne() throws Exception {
        addPhoto("p1", "4x6", 1);
        backend.stop();
        Heard heard = price();
        assertTrue(heard.results.get(0), heard.results.get(0).startsWith("false "));
        assertEquals(null, heard.response);
    }

    private int ordersOnServer() throws Exception {
        return post(backend, "customer.get_orders", "_sessionKey=" + AccountManager.getSessionKey()).getAsJsonArray("orders").size();
    }

    @Test
    public void aPaidOrderGoesToPaymentAndIsNeverApproved() throws Exception {
        addUploadedPhoto("p1", "4x6", 1);
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.btnContinue).performClick();
        Intent payment = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(2.18f, ((OrderSummary) payment.getSerializableExtra("OrderSummary")).total, 0.001f);

        // Charging the card on file: the billing stand-in answers unpaid, so no order is placed.
        cart.startCreditCardCheckout();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The payment was not approved.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(cart.isSubmitting());
        assertEquals(1, Cart.getInstance().getItems().size());
        assertEquals(0, ordersOnServer());
        assertEquals(null, shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void aFreeOrderIsPlacedWithoutPaymentAndConfirmed() throws Exception {
        addUploadedPhoto("p1", "4x6", 2);
        Cart.getInstance().setPromoCode("FREEPRINTS");
        ShoppingCartActivity cart = openCart();
        assertEquals("$0.00", text(cart, R.id.lblGrandtotal));
        cart.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(1, ordersOnServer());

        OrderConfirmActivity page = Robolectric.buildActivity(OrderConfirmActivity.class, confirm).setup().get();
        String orderId = new JSONObject(confirm.getStringExtra("orderInfo")).getJSONObject("orderInfo").getString("orderID");
        assertEquals(orderId, text(page, R.id.lblOrderID));
        assertEquals("$0.00", text(page, R.id.orderconfirm_lblGrandtotal));
        page.findViewById(R.id.orderconfirm_continue).performClick();
        assertTrue(page.isFinishing());
    }
}
