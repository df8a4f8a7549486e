/*
 * Drives the self-inking stamp purchase under Robolectric against a local BackendServer, then
 * checks a paid order's confirmation page on its own. The purchase runs from a signed-in home
 * screen through a deep link into My Deals, the stamp designer fed a photo from the picker, the
 * address book and the cart, and ends at the intent handed to payment. The shared static helpers
 * open each screen from the application's queue of started intents. That queue is consumed as it
 * is read, so screens must be awaited in the order the app starts them. Server replies and photo
 * loading arrive asynchronously, so several steps poll with BackendTestSupport.waitFor before
 * asserting.
 */
package com.alnoro.jallator.workflow.pages.upsell.ink_stamp;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.edit.EditorJobsTest;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfInkStampFlowTest {

    /**
     * The launcher past its welcome, the customer signed in through the log-in page's request; the
     * server holds the account's address. A photo of the device to design with.
     */
    public static StartActivity signedInHome(BackendServer backend, String email) throws Exception {
        // Done before any screen starts, so the photo the designer step relies on is already in
        // place.
        EditorJobsTest.servePhoto();
        // Stores the address on the server under the current session key before sign-in, so the
        // address book can later bring it back; the body is name=value pairs joined by &.
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                + "&first_name=Sam&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        StartActivity home = StartActivityTest.launch();
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // reads, since captured locals must be effectively final.
        boolean[] signedIn = {false};
        AccountManager.tryLogin(email, "secret1", new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Only success sets the flag; a failed login leaves it false and nothing here
                // reports the failure.
                signedIn[0] = true;
            }

            @Override
            public void onFailure(JSONObject json) {
            }
        });
        // Returns only once the login callback has fired, so every later screen sees a signed-in
        // account.
        waitFor(() -> signedIn[0]);
        return home;
    }

    /** The next screen of that class that the app started, opened (other starts before it are passed over). */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        // getNextStartedActivity removes each intent as it is read, so intents for other classes
        // are dropped. For example, if LoadingActivity and MyDealsListActivity are queued and
        // MyDealsListActivity is asked for first, a later request for LoadingActivity throws.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents with no explicit component are passed over, as are those naming a different
            // class.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                // setup() takes the activity through create, start and resume, so its views exist
                // when the caller looks them up.
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        // Reached when the queue runs dry without a match.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static void tap(View view) {
        // performClick fires even on a hidden or unmeasured view, so this check makes a tap the
        // user could not make fail the test.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    /** The designer's photo button, the picker's first photo; the designer shows it, then Add to cart. */
    public static void designWithAPhoto(Activity designer) throws Exception {
        tap(designer.findViewById(R.id.md_card_choose_photo));
        // The photo button's start of the picker is taken from the queue here.
        SelectPhotoActivity picker = next(SelectPhotoActivity.class);
        // Assumes the grid is the picker's first fragment; a different fragment order would make
        // this cast fail.
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // Photos load asynchronously, and the first row has no view holder until the list is
        // filled.
        waitFor(() -> !grid.getPhotos().isEmpty());
        ((RecyclerView) grid.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a photo should close the picker and hand the photo back to the designer.
        assertTrue(picker.isFinishing());
        View add = designer.findViewById(R.id.md_card_add_to_cart);
        // The button is polled until enabled, which it becomes only after the chosen photo reaches
        // the designer.
        waitFor(add::isEnabled);
        tap(add);
    }

    /** The texts shown under the view, in order, each followed by "|". */
    static String texts(View view) {
        // A visible TextView, buttons included, gives its text plus "|"; a hidden one gives
        // nothing, because isShown also checks every ancestor.
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder shown = new StringBuilder();
        // The instanceof test is part of the loop condition, so a view that is neither a TextView
        // nor a ViewGroup yields "". A group holding visible "Total" and "$12.99" yields
        // "Total|$12.99|".
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            shown.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }

    public static String text(Activity activity, int id) {
        // Throws if the id is absent from the layout or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCustomerPicksTheStampFromMyDealsDesignsItWithAPhotoAndFindsItInItsCartAtTheServersPrice() throws Exception {
        // The backend knows the account by this email, and the same email signs in below.
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        // Gives the account an order on the server before the app starts.
        backend.addOrder("sam@example.com", "", 3, 0.57);
        StartActivity home = signedInHome(backend, "sam@example.com");

        // A link to the customer's deals opens the app on its My Deals list.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("freeprintsapp://open?jump=mydeals")).setClass(home, StartActivity.class)).setup();
        // The deep link is routed through LoadingActivity before the deals list.
        LoadingActivity loading = next(LoadingActivity.class);
        // peekNextStartedActivity leaves the intent queued, so this wait does not consume the
        // list's start, which is opened next.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        MyDealsListActivity list = next(MyDealsListActivity.class);
        RecyclerView rows = list.findViewById(com.zalrolix.mydeaslib.R.id.md_mydeals_list);
        // Scrolling alone does not bind the row; idling the main looper runs the layout pass,
        // otherwise findViewHolderForAdapterPosition returns null.
        rows.scrollToPosition(9);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View stampRow = rows.findViewHolderForAdapterPosition(9).itemView;
        // Checking the title first means a change in the order of deals fails here instead of
        // tapping the wrong deal.
        assertEquals("Self-Inking Stamp", ((TextView) stampRow.findViewById(com.zalrolix.mydeaslib.R.id.md_mydeals_item_title)).getText().toString());
        tap(stampRow);

        designWithAPhoto(next(MDSelfInkStampActivity.class));
        // The cart singleton should now hold the picked photo as a .jpg file path.
        assertTrue(com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart.getInstance().getFilePath().endsWith(".jpg"));
        // No address chosen yet: the address book brings the account's address, and Next takes it.
        ShippingAddressActivity addresses = next(ShippingAddressActivity.class);
        // The next action is looked up repeatedly until it exists, because the address book fills
        // in after its request returns.
        waitFor(() -> addresses.findViewById(com.jallator.shippingaddress.R.id.action_next) != null);
        tap(addresses.findViewById(com.jallator.shippingaddress.R.id.action_next));

        FPSelfInkShoppingCartActivity cart = next(FPSelfInkShoppingCartActivity.class);
        assertEquals("Custom stamp x 1", text(cart, R.id.md_cart_item_name));
        assertTrue(text(cart, R.id.md_cart_address).contains("12 Main St"));
        // The price arrives from the server after the cart opens, so it is polled until it reads
        // "$19.99".
        waitFor(() -> "$19.99".equals(text(cart, R.id.md_cart_item_price)));

        tap(cart.findViewById(R.id.md_cart_payment));
        // Reads the payment intent straight from the cart's shadow without opening
        // PaymentActivity, so only the extras handed over are checked.
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(ProductType.STAMP, pay.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals(CheckoutFactory.CheckoutType.SELF_INK_STAMP, pay.getSerializableExtra("INTENT_PARAM_CHECKOUT_WAY"));
        // The price travels under the holiday-card price key; the default 0 would fail this
        // assertion if the extra were missing.
        assertEquals(19.99, pay.getDoubleExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", 0), 0.001);
        backend.stop();
    }

    @Test
    public void aPaidStampOrdersConfirmationShowsItsLabelledNumberAndTotalAndGoesHome() throws Exception {
        // The platform creates the manifest's providers; Robolectric leaves this one out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Payment is never approved here: a paid order's confirmation is started as payment does.
        Activity payment = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the JSON string that payment would pass on success: a result flag plus the
        // order's number, total and quantity.
        JSONObject paid = new JSONObject().put("result", true)
                .put("orderInfo", new JSONObject().put("orderID", "S-9").put("total", 12.99).put("quantity", 1));
        // actionStart only queues the start on the given activity, so the confirmation is built
        // from that queued intent next.
        FPSelfInkOrderConfirmActivity.actionStart(payment, paid.toString());
        ActivityController<FPSelfInkOrderConfirmActivity> confirm = Robolectric.buildActivity(FPSelfInkOrderConfirmActivity.class,
                shadowOf(payment).getNextStartedActivity()).setup();
        // The print order's confirmation page: the labelled number and total (no Continue: Done moves on).
        assertTrue(confirm.get().findViewById(R.id.lblOrderID).isShown() && confirm.get().findViewById(R.id.orderconfirm_lblGrandtotal).isShown());
        assertEquals("S-9", text(confirm.get(), R.id.lblOrderID));
        assertEquals("$12.99", text(confirm.get(), R.id.orderconfirm_lblGrandtotal));
        String page = texts(confirm.get().findViewById(android.R.id.content));
        // Checking the joined texts also proves each label is laid out directly before its value.
        assertTrue(page, page.contains("Order number|S-9|Total|$12.99"));
        assertFalse(confirm.get().findViewById(R.id.orderconfirm_continue).isShown());
        // Selecting the navigate_next menu item is the page's Done action.
        shadowOf(confirm.get()).clickMenuItem(R.id.navigate_next);
        assertEquals(StartActivity.class.getName(), shadowOf(confirm.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
