/*
 * Runs the cart's jobs against the test backend, each starting from the base class's signed-in
 * account, empty cart and shipping address. The tests cover the cart screen's prices, adding and
 * removing a promo code, pricing failures, a card checkout the billing side refuses, the payment
 * page's saved state, the confirmation chain of two placed orders, and the empty cart. Heard
 * records what OrderSubmitter reports, and price() runs one pricing submit and blocks until a
 * result is shown. openCart blocks until the grand total label is filled, so the row and total
 * reads after it see the priced screen.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.OrderSubmitter;
import com.alnoro.jallator.utilities.networking.UpsellHandler;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


/**
 * The cart's jobs against the backend stand-in: pricing the cart, a promo code, checking out a
 * paid order (never approved here), and the confirmations of a checkout that placed two orders
 * (PrintOrderJobTest places a free order from the launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest extends CartTestBase {
    /** An OrderListener that keeps the priced response, the error codes and the results shown. */
    static class Heard implements OrderSubmitter.OrderListener {
        /**
         * Set only by onOrderResponse; it stays null when no priced response arrives, as the
         * pricing failure test checks.
         */
        JSONObject response;
        /**
         * Starts true, so a false value proves that submitOrder(false) was passed back to the
         * listener.
         */
        boolean promoItemAdded = true;
        /**
         * Filled from the submitter's callbacks; price() polls results to know the submit has
         * finished.
         */
        final List<Integer> errors = new ArrayList<>();
        final List<String> results = new ArrayList<>();

        /**
         * The progress and lifecycle callbacks do nothing; only responses, error codes, results
         * and the promo flag are kept.
         */
        public void hideProgress() {
        }

        public void submitOrder(boolean isPromoItemAdded) {
            promoItemAdded = isPromoItemAdded;
        }

        public void onDone() {
        }

        public void setLoading(boolean loading) {
        }

        public void onFinish() {
        }

        /**
         * No upsell handler is offered to the submitter.
         */
        public UpsellHandler getUpsell() {
            return null;
        }

        public void onOrderResponse(JSONObject response) {
            this.response = response;
        }

        public void onOrderError(int code) {
            errors.add(code);
        }

        /**
         * Each result is flattened to "success errorCode message", for example "false 20 The promo
         * code NOPE is not valid.", the exact string the promo test compares; the error text and
         * the upsell flag are dropped.
         */
        public void showResult(boolean success, int errorCode, String error, String message, boolean upsellOrder) {
            results.add(success + " " + errorCode + " " + message);
        }
    }

    /**
     * Submits the current cart with false and waits for the first shown result. A failed pricing
     * must also show a result, as aPricingFailureIsShownAsOne checks, or the wait never ends.
     */
    private Heard price() throws InterruptedException {
        Heard heard = new Heard();
        OrderSubmitter submitter = new OrderSubmitter();
        submitter.setListener(heard);
        submitter.submitOrder(false);
        waitFor(() -> !heard.results.isEmpty());
        return heard;
    }

    /**
     * The id must name a TextView, or the cast throws.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The grand total label stays empty until pricing fills it, so waiting on it makes the
     * screen's rows and totals readable.
     */
    private static ShoppingCartActivity openCart() throws InterruptedException {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        waitFor(() -> !text(cart, R.id.lblGrandtotal).isEmpty());
        return cart;
    }

    @Test
    public void cartScreenShowsTheBackendsPriceForEachSize() throws Exception {
        // Three 4x6 prints and one 5x7 print go into two cart rows, one per photo.
        addUploadedPhoto("p1", "4x6", 3);
        addUploadedPhoto("p2", "5x7", 1);
        ShoppingCartActivity cart = openCart();
        android.view.ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        assertEquals(2, rows.getChildCount());
        // The rows show $0.57 and $0.99, so the subtotal is 0.57 + 0.99 = 1.56, and adding $1.99
        // shipping gives the $3.55 grand total.
        assertEquals("$0.57", ((TextView) rows.getChildAt(0).findViewById(R.id.lblCommonAmount)).getText());
        assertEquals("$0.99", ((TextView) rows.getChildAt(1).findViewById(R.id.lblCommonAmount)).getText());
        assertEquals("$1.56", text(cart, R.id.lblSubtotal));
        assertEquals("$1.99", text(cart, R.id.lblShipping));
        assertEquals("$3.55", text(cart, R.id.lblGrandtotal));
        assertEquals("Arrives in 5-9 days", text(cart, R.id.payment_txtUpgrade));
    }

    @Test
    public void aPromoCodeEnteredOnTheCartIsTakenOffAndAnUnknownOneIsRefused() throws Exception {
        // Two 8x10 prints cost $5.98 and total $7.97 without a code, which is 1.99 shipping. With
        // the code the subtotal halves to $2.99, and the total becomes 2.99 + 1.99 = $4.98.
        addUploadedPhoto("p1", "8x10", 2);
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.text_promo_code).performClick();
        // Idling lets the promo dialog fragment be added before the tag lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PromoCodeDialog dialog = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        ((EditText) dialog.getView().findViewById(R.id.text_promo_code)).setText("halfoff");
        dialog.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        // Repricing with the code is asynchronous, so the test waits for the new total instead of
        // reading it at once.
        waitFor(() -> "$4.98".equals(text(cart, R.id.lblGrandtotal)));
        assertEquals("$2.99", text(cart, R.id.lblSubtotal));
        // The promo line again: the dialog offers to take the code off, and Remove does.
        PrintOrderSteps.tap(cart.findViewById(R.id.text_promo_code));
        PromoCodeDialog remove = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        assertEquals("Remove the promo code halfoff from this order?", ((TextView) remove.requireView().findViewById(R.id.editText1)).getText().toString());
        PrintOrderSteps.tap(remove.requireView().findViewById(R.id.btnEnterPromoCode));
        waitFor(() -> "$7.97".equals(text(cart, R.id.lblGrandtotal)));
        assertEquals("$5.98", text(cart, R.id.lblSubtotal));

        // The unknown code is set straight on the cart and priced through OrderSubmitter, so the
        // listener sees result code 20, an onOrderError of -1 and submitOrder(false).
        Cart.getInstance().setPromoCode("NOPE");
        Heard heard = price();
        assertEquals("false 20 The promo code NOPE is not valid.", heard.results.get(0));
        assertEquals(-1, (int) heard.errors.get(0));
        assertFalse(heard.promoItemAdded);
    }

    @Test
    public void aPricingFailureIsShownAsOne() throws Exception {
        // The photo is not uploaded and the backend is stopped before pricing, so the request
        // fails. The whole result is the assertion message if it does not start with "false ".
        addPhoto("p1", "4x6", 1);
        backend.stop();
        Heard heard = price();
        assertTrue(heard.results.get(0), heard.results.get(0).startsWith("false "));
        assertEquals(null, heard.response);
    }

    /**
     * Counts the account's orders through the session key; the checkout test uses it to show that
     * nothing was placed.
     */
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
        // The payment intent carries the OrderSummary, whose float total is compared to 2.18
        // within 0.001.
        assertEquals(2.18f, ((OrderSummary) payment.getSerializableExtra("OrderSummary")).total, 0.001f);
        // The payment page must build from that intent without finishing at once.
        assertFalse(Robolectric.buildActivity(PaymentActivity.class, payment).setup().get().isFinishing());

        // Charging the card on file: the billing stand-in answers unpaid, so no order is placed.
        cart.startCreditCardCheckout();
        // The card checkout reports asynchronously, so the test waits for a showing AlertDialog.
        // It then checks the dialog's message, that submitting has ended, that the cart kept its
        // item, and that no order or new screen exists.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The payment was not approved.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(cart.isSubmitting());
        assertEquals(1, Cart.getInstance().getItems().size());
        assertEquals(0, ordersOnServer());
        assertEquals(null, shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void aCardTypedOnThePaymentPageIsNotKeptInItsSavedState() throws Exception {
        addUploadedPhoto("p1", "4x6", 1);
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.btnContinue).performClick();
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(cart).getNextStartedActivity()).setup();
        EditText number = payment.get().findViewById(R.id.edtCreditCartNumber);
        // A card number and a CVV are typed into the payment form before its state is saved.
        number.setText("4111111111111111");
        ((EditText) payment.get().findViewById(R.id.payment_cvv_edt)).setText("4821");
        // Pausing and then saving the state fills the bundle the way a system stop would. Its
        // string form is searched for the typed number and for the key=value form "=4821" that a
        // stored CVV would take.
        Bundle state = new Bundle();
        payment.pause().saveInstanceState(state);
        String saved = state.toString();
        assertFalse(saved, saved.contains(number.getText().toString()) || saved.contains("=4821"));
    }

    @Test
    public void aCheckoutThatPlacedTwoOrdersConfirmsEachInTurn() throws Exception {
        // Two order entries are put in the cart the way a checkout that placed two orders leaves
        // them. Each has an orderInfo JSON holding its orderID and an OrderSummary with the same
        // id.
        for (String id : new String[]{"1001", "1002"}) {
            OrderSummary summary = new OrderSummary();
            summary.orderId = id;
            Cart.OrderEntry entry = new Cart.OrderEntry();
            entry.setOrderInfo(new JSONObject().put("orderInfo", new JSONObject().put("orderID", id)).toString());
            entry.setShoppingCart(summary);
            Cart.getInstance().addOrderEntry(entry);
        }
        // The cart activity is only built, not set up, and serves as the context that starts the
        // confirmation for entry 0.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).get();
        OrderConfirmActivity.actionStart(cart, 0);
        OrderConfirmActivity first = Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        assertEquals("1001", text(first, R.id.lblOrderID));
        // Continue on the first confirmation starts the one for 1002. On the last entry it starts
        // nothing and the page finishes.
        first.findViewById(R.id.orderconfirm_continue).performClick();
        OrderConfirmActivity second = Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        assertEquals("1002", text(second, R.id.lblOrderID));
        second.findViewById(R.id.orderconfirm_continue).performClick();
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }

    @Test
    public void anEmptyCartIsShownAsEmptyAndTheCartScreenGoesHome() {
        // The empty-cart screen shows its own label.
        EmptyShoppingCartActivity empty = Robolectric.buildActivity(EmptyShoppingCartActivity.class).setup().get();
        assertEquals("Empty shopping cart", text(empty, R.id.no_products_subtotal));

        // With no items, the cart screen starts the home screen and finishes.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }
}
