/*
 * Drives the holiday-card upsell under Robolectric against a local BackendServer, with one account
 * signed in for each test. Two tests reach the card through the home drawer's row, the full-screen
 * offer and the designer. The first then follows the cart through shipping to the payment intent,
 * using the price the server returns. The second stops the server before the cart opens and checks
 * that payment is refused. The third opens the app's holiday-card link before and after the
 * account has an order. Sign-in, finding the next activity, designing with a photo and reading
 * text come from SelfInkStampFlowTest's static helpers.
 */
package com.alnoro.jallator.workflow.pages.holidaycard;

import static com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest.designWithAPhoto;
import static com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest.next;
import static com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest.signedInHome;
import static com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest.text;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

/** Holiday cards for a signed-in customer with an order, from the drawer and from a link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HolidayCardFlowTest {

    /** One second of frames: the drawer slides and its rows act as the screen is drawn. */
    private static void frames(StartActivity home) {
        // Each step runs 20 ms of main-looper time and then draws the decor view into a 1x1
        // bitmap, so work that only advances on a draw pass gets a frame. Fifty steps of 20 ms
        // give the one second.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void openTheDrawer(StartActivity home) {
        View menu = home.findViewById(R.id.welcome_drawer_button);
        // performClick fires the listener even on a hidden or unlaid view, so visibility and a
        // real width are checked first; otherwise a broken layout would pass unnoticed.
        assertTrue(menu.isShown() && menu.getWidth() > 0);
        menu.performClick();
        frames(home);
    }

    private static void openTheLink(StartActivity home) {
        // The link goes to a new StartActivity instance built with a VIEW intent, not to home;
        // setClass makes the intent explicit, so Robolectric does not have to resolve the link's
        // scheme.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("freeprintsapp://open?pcu=holidaycard")).setClass(home, StartActivity.class)).setup();
        // Runs the work the link handling posted, so any activity it starts is recorded before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDrawersHolidayCardsRowLeadsToACardDesignedWithAPhotoInItsCartAtTheServersPrice() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        // The order exists before sign-in, so the account already has one when the home loads.
        backend.addOrder("sam@example.com", "", 3, 0.57);
        StartActivity home = signedInHome(backend, "sam@example.com");

        openTheDrawer(home);
        View row = home.findViewById(R.id.sliding_menu_holidaycart_layout);
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        assertEquals("Holiday cards", ((TextView) row.findViewById(R.id.sliding_menu_holidaycart)).getText().toString());
        row.performClick();
        frames(home);
        MDFullScreenImageActivity offer = next(MDFullScreenImageActivity.class);
        assertEquals("Holiday cards", offer.getTitle().toString());
        // The offer's picture, with Continue below it.
        ViewGroup page = (ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
        ImageView picture = (ImageView) page.getChildAt(0);
        assertTrue(picture.isShown() && picture.getHeight() > 0 && picture.getDrawable() != null);
        Button proceed = (Button) page.getChildAt(1);
        assertEquals("Continue", proceed.getText().toString());
        // The button's top at or below the picture's bottom means Continue sits under the image
        // rather than over it.
        assertTrue(proceed.isShown() && proceed.getTop() >= picture.getBottom());
        proceed.performClick();

        designWithAPhoto(next(MDHolidayCardActivity.class));
        FPHolidayCardShoppingCartActivity cart = next(FPHolidayCardShoppingCartActivity.class);
        assertEquals("Holiday cards x 1", text(cart, R.id.md_cart_item_name));
        // The price arrives from the server after the cart opens, so the text is polled rather
        // than read once; the same 1.49 must reach the payment intent below.
        waitFor(() -> "$1.49".equals(text(cart, R.id.md_cart_item_price)));

        // Shipping: the address book brings the account's address, and Next sends the card there.
        cart.findViewById(R.id.md_cart_shipping).performClick();
        ShippingAddressActivity addresses = next(ShippingAddressActivity.class);
        // The Next action is polled for because the address screen does not have it at once;
        // reading it directly could give null.
        waitFor(() -> addresses.findViewById(com.jallator.shippingaddress.R.id.action_next) != null);
        View addressNext = addresses.findViewById(com.jallator.shippingaddress.R.id.action_next);
        assertTrue(addressNext.isShown() && addressNext.getWidth() > 0 && addressNext.getHeight() > 0);
        addressNext.performClick();
        // The address screen finishing is the sign that Next returned the chosen address to the
        // cart, whose address line must then contain the account's street.
        waitFor(addresses::isFinishing);
        assertTrue(text(cart, R.id.md_cart_address).contains("12 Main St"));

        cart.findViewById(R.id.md_cart_payment).performClick();
        // getNextStartedActivity hands back the intent without launching PaymentActivity, so only
        // its extras are checked. The price extra defaults to 0, which would fail the 1.49 check
        // within 0.001.
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(ProductType.HOLIDAY_CARD, pay.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals(CheckoutFactory.CheckoutType.HOLIDAY_CARD, pay.getSerializableExtra("INTENT_PARAM_CHECKOUT_WAY"));
        assertEquals(1.49, pay.getDoubleExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", 0), 0.001);
        backend.stop();
    }

    @Test
    public void withoutTheServersPriceTheCardIsNotPaidAtZero() throws Exception {
        // A device where no photo was picked yet (the pick of the other case outlives it).
        com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider.clearLatestSelectInfo();
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        // The same order as in the first test, so the only difference is the server stopping
        // before the cart.
        backend.addOrder("sam@example.com", "", 3, 0.57);
        StartActivity home = signedInHome(backend, "sam@example.com");
        openTheDrawer(home);
        home.findViewById(R.id.sliding_menu_holidaycart_layout).performClick();
        frames(home);
        ViewGroup page = (ViewGroup) ((ViewGroup) next(MDFullScreenImageActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(1).performClick();
        designWithAPhoto(next(MDHolidayCardActivity.class));

        // The network is down as the cart asks for the card's price: Payment says so and pays nothing.
        backend.stop();
        FPHolidayCardShoppingCartActivity cart = next(FPHolidayCardShoppingCartActivity.class);
        assertEquals("Price not available", text(cart, R.id.md_cart_item_price));
        cart.findViewById(R.id.md_cart_payment).performClick();
        // Drains every recorded start. Starts without a component are allowed; any start of
        // PaymentActivity fails, and so does a charge of zero.
        for (Intent started; (started = shadowOf(cart).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !PaymentActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        // The refusal reaches the user as a toast with the same text the price line shows.
        assertEquals("Price not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHolidayCardLinkOpensTheDesignerOnceTheCustomerHasAnOrder() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        StartActivity home = signedInHome(backend, "sam@example.com");

        // No order yet: the link must not open the designer.
        openTheLink(home);
        // Checks every start the link caused, not just the first, so a designer start later in the
        // queue is still caught.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !MDHolidayCardActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        // The order is placed; opening the drawer brings the account up to date.
        backend.addOrder("sam@example.com", "", 3, 0.57);
        openTheDrawer(home);
        // The drawer's refresh runs in the background, so the test waits until AccountManager has
        // an order number before using the link again.
        waitFor(() -> AccountManager.getLastOrderNo() != null);
        openTheLink(home);
        // The second link, once the account has an order, must start the designer.
        next(MDHolidayCardActivity.class);
        backend.stop();
    }
}
