/*
 * Runs whole print orders under Robolectric, starting from the launcher's home page and going
 * against the test backend. Each test gets a new signed-in customer, a hosted gallery and an empty
 * cart, and uses the same activity-manager shadow as the size tests. Most tests reach the priced
 * cart through cartFromTheLauncher and place a free order. The deal the backend attaches to the
 * order reply then decides which offer page opens: the mug when none is set, or the poster, gift
 * box or holiday card set on the backend. Tests either design the offer into its deals cart or
 * decline it to reach the confirmation, and checks are made both on the screens and through
 * backend queries with the session key.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.GALLERY;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.cartFrom;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.hostGallery;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.idle;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.follow;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.homePage;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.payByCardAndSeeItRefused;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.declineOffer;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.submitFreeOrder;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.tap;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.text;
import static com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest.designWithAPhoto;
import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.Media;
import com.alnoro.jallator.workflow.pages.upsell.FPFullScreenImageActivity;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellActivity;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.SelfInkStampFlowTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;
import com.zalrolix.screens.mydeals.upsell.product.PosterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/**
 * A print order from the launcher against the backend stand-in: three gallery photos (one too
 * small for its print), sizes, the upload, the first shipping address and the cart, then a card
 * payment (refused) or a free order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class PrintOrderJobTest {
    /** Each test a new customer: the app keeps the addresses it saw by the customer's e-mail. */
    private static int customers;
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The gallery is hosted before the backend starts and the customer signs in.
        hostGallery();
        // The static counter is incremented before use, so within one run the first test's e-mail
        // carries 1 and each later test a new number; this keeps the addresses the app remembers
        // per e-mail from carrying over between tests.
        backend = SignedInBackend.start("ann" + ++customers + "@example.com");
        // The cart is a singleton, so it is emptied for each test.
        Cart.getInstance().resetCart();
    }

    @After
    public void tearDown() throws Exception {
        // The upsell session and the deals' cart are static: an offer taken stays open with its design.
        UpsellManager.getInstance().leaveUpsellMode();
        // The deals cart is cleared by its fully qualified name, since it outlives the test like
        // the upsell session.
        com.zalrolix.common.MDCart.getInstance().clearCart();
        // Stops the backend and clears the static account, so the next test's sign-in starts from
        // nothing.
        SignedInBackend.stop(backend);
    }

    /** The launcher's home page to the priced cart, through the steps of PrintOrderSteps.cartFrom. */
    private static ShoppingCartActivity cartFromTheLauncher() throws Exception {
        // The launched home screen and its home page are the starting point of the steps to the
        // priced cart.
        StartActivity home = StartActivityTest.launch();
        return cartFrom(home, homePage(home));
    }

    @Test
    public void galleryPhotosWithSizesUploadAndAFreeOrderIsPlacedWithThemAndTheNewAddress() throws Exception {
        ShoppingCartActivity cart = cartFromTheLauncher();
        // The three picked photos end up as two cart rows.
        ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        assertEquals(2, rows.getChildCount());
        // Each row must be shown and laid out with a height, not merely present in the view tree.
        for (int i = 0; i < 2; i++) {
            assertTrue(rows.getChildAt(i).isShown() && rows.getChildAt(i).getHeight() > 0);
        }
        assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.lbCommonCount)).getText().toString());
        assertEquals("$0.99", ((TextView) rows.getChildAt(1).findViewById(R.id.lblCommonAmount)).getText().toString());
        // The total is the same as in CheckoutJobsTest's pricing: 0.57 + 0.99 subtotal plus 1.99
        // shipping gives $3.55.
        assertEquals("$3.55", text(cart, R.id.lblGrandtotal));

        // The order's reply offers the stand-in's mug deal: its page lists the mug's templates.
        FPUpsellTemplateActivity offer = submitFreeOrder(cart);
        assertEquals(ProductType.MUG, offer.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
        ListView templates = offer.findViewById(R.id.template_list);
        assertTrue(templates.isShown() && templates.getHeight() > 0);
        // The template list must be laid out, holding two entries with "classic" first.
        assertEquals(2, templates.getCount());
        assertEquals("classic", ((TextView) templates.getChildAt(0)).getText().toString());
        // Declining leads to the confirmation, whose order id drives the backend queries below,
        // and a free order totals $0.00.
        OrderConfirmActivity confirm = declineOffer(offer);
        String orderId = text(confirm, R.id.lblOrderID);
        assertEquals("$0.00", text(confirm, R.id.orderconfirm_lblGrandtotal));

        // The stand-in holds the order, declined deal included, sent to the address the form
        // saved, with the photos' bytes.
        String session = "_sessionKey=" + AccountManager.getSessionKey();
        // The order is fetched by the id shown on the confirmation, so the screen and the backend
        // must agree.
        JsonObject order = post(backend, "customer.get_order", session + "&orderID=" + orderId).getAsJsonObject("order");
        assertTrue(order.get("upsell_declined").getAsBoolean());
        // The first saved address must hold the form's street, and its id must be the order's
        // address id.
        JsonObject saved = post(backend, "customer.get_address_list", session).getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("12 Main St", saved.get("addr1").getAsString());
        assertEquals(saved.get("id").getAsString(), order.get("address_id").getAsString());
        List<String> sent = new ArrayList<>();
        // Each album photo is downloaded from its URL, and its bytes are turned into a string for
        // comparison.
        for (JsonElement photo : post(backend, "albums.album", session + "&album_id=" + order.get("album_id").getAsString())
                .getAsJsonArray("photos")) {
            sent.add(Arrays.toString(new URL(photo.getAsJsonObject().get("url").getAsString()).openStream().readAllBytes()));
        }
        List<String> picked = new ArrayList<>();
        // The expected bytes are read from the gallery files named at index 1 of each Media.PHOTOS
        // entry.
        for (Object[] photo : Media.PHOTOS) {
            picked.add(Arrays.toString(Files.readAllBytes(new File(GALLERY, (String) photo[1]).toPath())));
        }
        // containsAll in both directions checks that the same contents were sent and picked,
        // regardless of order or repeats.
        assertTrue(sent.containsAll(picked) && picked.containsAll(sent));

        // Continue on the last confirmation finishes the page.
        tap(confirm.findViewById(R.id.orderconfirm_continue));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void aVisitorWhoContinuesFromTheSizesSignsUpWhenAskedAndLandsOnTheCartWithThePhotos() throws Exception {
        // Signing out makes the user a visitor. Passing true to cartFrom takes the sign-up path,
        // after which the account's e-mail is checked.
        AccountManager.logoutByUser(); // a visitor
        StartActivity home = StartActivityTest.launch();
        ShoppingCartActivity cart = cartFrom(home, homePage(home), true);
        assertEquals("bea@example.com", AccountManager.getEmail());
        ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        assertEquals(2, rows.getChildCount());
        assertTrue(rows.isShown() && rows.getHeight() > 0);
        assertEquals("$3.55", text(cart, R.id.lblGrandtotal));
    }

    @Test
    public void aPosterOfferedAfterTheOrderIsDesignedOnTheUpsellPageAndGoesOnToTheDealsCart() throws Exception {
        // setPostOrderDeal chooses the deal in the order reply; the poster opens FPUpsellActivity
        // with the poster product and title.
        backend.setPostOrderDeal("poster");
        FPUpsellActivity page = submitFreeOrder(cartFromTheLauncher(), FPUpsellActivity.class);
        assertEquals(ProductType.POSTER, page.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals("Poster", page.getTitle().toString());
        designOnTheOfferPage(page, PosterFragment.class);
    }

    @Test
    public void aGiftBoxOfferedAfterTheOrderIsDesignedOnItsUpsellPageAndGoesOnToTheDealsCart() throws Exception {
        backend.setPostOrderDeal("giftbox");
        FPUpsellActivity page = submitFreeOrder(cartFromTheLauncher(), FPUpsellActivity.class);
        assertEquals(ProductType.GIFTBOX, page.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
        // The page greets the customer with the order's completion; OK closes the greeting.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString().startsWith("Your prints will arrive in"));
        tap(done.getButton(DialogInterface.BUTTON_POSITIVE));
        designOnTheOfferPage(page, GiftBoxFragment.class);
    }

    /** The offer page's designer takes a gallery photo; its Add to cart opens the deal's cart. */
    private static void designOnTheOfferPage(FPUpsellActivity page, Class<? extends Fragment> type) throws Exception {
        // The designer fragment sits in layout_product, and the type check makes sure it is the
        // product the deal named.
        Fragment designer = page.getSupportFragmentManager().findFragmentById(R.id.layout_product);
        assertTrue(type.isInstance(designer));
        // Tapping the image opens the photo picker, where the gallery photo "beach" is chosen.
        DealsJobSupport.tap(page.findViewById(R.id.touch_image_view));
        DealsJobSupport.pickPhoto(page, "beach");
        // The test treats the second child of the designer's root view as Add to cart.
        tap(((ViewGroup) designer.requireView()).getChildAt(1));
        // The deals cart is started through the application, so the wait peeks at the
        // application's started activities rather than the page's.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(UpsellShoppingCartActivity.class.getName(), DealsJobSupport.next().getComponent().getClassName());
    }

    @Test
    public void aGiftBoxOfferedAfterTheOrderIsDeclinedOnItsUpsellPageWhichEndsOnTheConfirmation() throws Exception {
        backend.setPostOrderDeal("giftbox");
        // Declining on the gift box page also ends on the confirmation, and the backend order
        // records upsell_declined as true.
        OrderConfirmActivity confirm = declineOffer(submitFreeOrder(cartFromTheLauncher(), FPUpsellActivity.class));
        assertTrue(post(backend, "customer.get_order", "_sessionKey=" + AccountManager.getSessionKey() + "&orderID="
                + text(confirm, R.id.lblOrderID)).getAsJsonObject("order").get("upsell_declined").getAsBoolean());
    }

    @Test
    public void aHolidayCardOfferedAfterTheOrderOpensItsOfferPageWhoseNoThanksEndsOnTheConfirmation() throws Exception {
        backend.setPostOrderDeal("holidaycard");
        FPFullScreenImageActivity offer = submitFreeOrder(cartFromTheLauncher(), FPFullScreenImageActivity.class);
        // No thanks must lead to the confirmation; follow checks the next started activity's type.
        tap(offer.findViewById(R.id.txt_nothanks));
        follow(offer, OrderConfirmActivity.class);
    }

    @Test
    public void aHolidayCardOfferedAfterTheOrderShowsItsPictureAndContinueDesignsTheCardIntoItsCart() throws Exception {
        backend.setPostOrderDeal("holidaycard");
        FPFullScreenImageActivity offer = submitFreeOrder(cartFromTheLauncher(), FPFullScreenImageActivity.class);
        // The offer picture must be shown, laid out and holding a drawable.
        ImageView picture = offer.findViewById(R.id.image_full_screen);
        assertTrue(picture.isShown() && picture.getHeight() > 0 && picture.getDrawable() != null);
        tap(offer.findViewById(R.id.button_personalize));
        // Personalize opens the holiday card designer. designWithAPhoto designs the card, and next
        // returns the holiday card cart it leads to.
        designWithAPhoto(follow(offer, MDHolidayCardActivity.class));
        FPHolidayCardShoppingCartActivity cart = SelfInkStampFlowTest.next(FPHolidayCardShoppingCartActivity.class);
        assertEquals("Holiday cards x 1", text(cart, R.id.md_cart_item_name));
        // The item price is filled asynchronously, so the test waits for $1.49.
        waitFor(() -> "$1.49".equals(text(cart, R.id.md_cart_item_price)));
    }

    @Test
    public void aCardPaymentIsRefusedOnThePaymentPageAndNoOrderIsPlaced() throws Exception {
        ShoppingCartActivity cart = cartFromTheLauncher();
        // Continue opens the payment page, where the card is refused.
        tap(cart.findViewById(R.id.btnContinue));
        payByCardAndSeeItRefused(follow(cart, PaymentActivity.class));
        // The backend holds no orders for the account, so the refused payment placed nothing.
        assertEquals(0, post(backend, "customer.get_orders", "_sessionKey=" + AccountManager.getSessionKey())
                .getAsJsonArray("orders").size());
    }
}
