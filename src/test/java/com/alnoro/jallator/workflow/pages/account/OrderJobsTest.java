/*
 * Runs the My Orders flows end to end through Robolectric, against a local BackendServer seeded
 * with two orders for one account. Each outcome is checked on screen and by querying the server.
 * setUp seeds the orders, signs in, and empties the device's address table and the cart. The
 * helpers walk from the launcher's drawer to the order list and on to MyOrderDetailActivity, catch
 * each screen the app starts, and build it from the captured Intent. orderId names the order the
 * detail opens and orderCount the groups the list must show; placeOrder updates both.
 */
package com.alnoro.jallator.workflow.pages.account;

import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.addUsAddress;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.tap;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.type;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.alnoro.jallator.workflow.pages.shippingaddress.SelfServiceReviewAddressActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * From the launcher, against the backend stand-in: My Orders, an order's detail and the detail
 * screen's actions, on the account's orders and on orders placed through the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class OrderJobsTest {
    private BackendServer backend;
    /**
     * The older seeded order. One test ships it so that only the newer order passes the contact-us
     * filter.
     */
    private String olderOrderId;
    /**
     * The newest order, shown as group 0 of My Orders and opened by openDetail. placeOrder
     * replaces it with the order placed through the app, and storedOrder always reads this one.
     */
    private String orderId;
    /**
     * The group count openMyOrders waits for: 2 for the seeded orders, plus one per placeOrder. A
     * test of an account without orders sets it to 0.
     */
    private int orderCount = 2;
    /**
     * The Intent that the list tap started. It is kept so a test can rebuild the same detail
     * screen later, after the order has changed on the server.
     */
    private Intent detailIntent;

    @Before
    public void setUp() throws Exception {
        backend = AccountTestSupport.start("ann@example.com");
        olderOrderId = backend.addOrder("ann@example.com", "", 5, 0.95);
        // Added second, so it is the newest order and comes first in My Orders, as openDetail
        // asserts.
        orderId = backend.addOrder("ann@example.com", "", 12, 2.28);
        AccountTestSupport.signIn("ann@example.com", "secret1");
        // A device that holds no address, photo or placed order yet (the address book's database
        // and the cart outlive one test).
        ShippingAddressDatabase.getInstance().getWritableDatabase().delete("address", null, null);
        // The cart is a singleton, so its items and its placed orders are both cleared here.
        Cart.getInstance().resetCart();
        Cart.getInstance().clearOrders();
    }

    @After
    public void tearDown() {
        // The region a test picks stays in the app's stored settings.
        LocaleManager.sharedManager().setLocale("US", "en");
        backend.stop();
    }

    /**
     * Reads orderId's record straight from the server with the session key active at the time of
     * the call, so each call sees the latest state and address.
     */
    private JsonObject storedOrder() throws Exception {
        return BackendTestSupport.post(backend, "customer.get_order",
                "_sessionKey=" + AccountManager.getSessionKey() + "&orderID=" + orderId).getAsJsonObject("order");
    }

    /** From the launcher's drawer: My Orders, once its list shows the account's orders. */
    private ExpandableListView openMyOrders(StartActivity home) throws Exception {
        SignedInBackend.tapDrawerRow(home, R.id.menu_myorders_layout);
        // waitInTime rather than waitFor, because the launcher's delayed work must run on the
        // looper clock before the list loads.
        waitInTime(() -> {
            ExpandableListView shown = home.findViewById(R.id.purchased_list);
            // Requiring exactly orderCount groups keeps a list that still shows an earlier load,
            // with fewer orders, from being taken as ready.
            return shown != null && shown.getExpandableListAdapter() != null
                    && shown.getExpandableListAdapter().getGroupCount() == orderCount;
        });
        return home.findViewById(R.id.purchased_list);
    }

    /** My Orders from the drawer, then a tap on the newest order's item: its detail. */
    private MyOrderDetailActivity openDetail(StartActivity home) throws Exception {
        ExpandableListView list = openMyOrders(home);
        assertEquals(orderId, ((OrderDetails) list.getExpandableListAdapter().getGroup(0)).orderId);
        // The list's visible rows are indexed from its header: row 0 is the first order's header
        // and row 1 its first line. The detail's selected_item_id ending in -1 confirms this.
        View item = list.getChildAt(1);
        // Asserts that the row is really laid out and visible, since performItemClick would also
        // succeed on a row no user could tap.
        assertTrue(item.isShown() && item.getWidth() > 0 && item.getHeight() > 0);
        list.performItemClick(item, 1, 0);
        // The list may start other screens first, and started skips past them to the detail's
        // Intent.
        detailIntent = started(home, MyOrderDetailActivity.class);
        return Robolectric.buildActivity(MyOrderDetailActivity.class, detailIntent).setup().get();
    }

    /**
     * Finds an action row in the given container by comparing each row's question text with the
     * localized label. It returns null when the detail does not offer that action, which tests use
     * to assert that an action is absent.
     */
    private static View row(Activity activity, int containerId, int labelId) {
        ViewGroup rows = activity.findViewById(containerId);
        String label = LocaleUtils.getString(labelId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.contactUsQuestionText);
            // contentEquals compares the label with the view's CharSequence without converting it
            // to a String first.
            if (text != null && label.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** As waitFor, with the app's clock running (the launcher waits two seconds for install attribution). */
    private static void waitInTime(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time. Each round also advances the looper clock by 300 ms, so the
        // launcher's two-second delay fires in the seventh round (7 × 300 = 2100 ms).
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The short real sleep lets work on other threads, such as server replies, progress
            // between rounds.
            Thread.sleep(10);
        }
    }

    /** The next screen of this kind the app starts (the launcher and the cart start others on the way). */
    private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        // A one-slot array, so the lambda can hand back the Intent it found while its captured
        // local stays effectively final.
        Intent[] found = new Intent[1];
        waitInTime(() -> {
            // Drains the activity's queue of started Intents and drops every screen of another
            // kind. A dropped Intent is gone, so a later call cannot find it.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * From the launcher, a free order of the gallery's photos, whose address the user adds on the
     * form; its confirmation's Continue leads back to the home page.
     */
    private StartActivity launchAndPlaceOrder() throws Exception {
        // The launcher and its home page are reused, so callers can open My Orders from the same
        // activity after the order is placed.
        StartActivity home = StartActivityTest.launch();
        placeOrder(home, PrintOrderSteps.homePage(home));
        return home;
    }

    /** As launchAndPlaceOrder, from the given way to the photos of the running launcher. */
    private void placeOrder(StartActivity home, View photos) throws Exception {
        PrintOrderSteps.hostGallery();
        OrderConfirmActivity confirm = PrintOrderSteps.placeFreeOrder(PrintOrderSteps.cartFrom(home, photos));
        // The placed order's id is read off the confirmation screen, so storedOrder and openDetail
        // follow this order from now on instead of the seeded one.
        orderId = PrintOrderSteps.text(confirm, R.id.lblOrderID);
        // One more group for openMyOrders to expect.
        orderCount++;
        // Continue leads back to the home page, leaving the launcher ready for the drawer.
        tap(confirm.findViewById(R.id.orderconfirm_continue));
    }

    /** Some days later the placed order has shipped late: the app is opened again and the order's reprint asked for. */
    private SelfServiceReviewAddressActivity openReprintReview() throws Exception {
        // The order is marked shipped on the server before the detail loads, so the detail shows
        // it as shipped.
        backend.shipOrder("ann@example.com", orderId);
        // A new launcher stands for the app being opened again. Its list tap sets detailIntent for
        // this order.
        MyOrderDetailActivity detail = openDetail(Robolectric.buildActivity(StartActivity.class).setup().get());
        // Waits until the account's reprint allowance has been loaded as 1. After the allowance is
        // used up, the same row leads to the contact form instead, as the reprint test shows.
        waitInTime(() -> AccountManager.getRemainReprintCount() == 1);
        tap(row(detail, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE));
        // The order's two lines are listed to pick from: both are picked.
        ItemPickerActivity picker = Robolectric.buildActivity(ItemPickerActivity.class, started(detail, ItemPickerActivity.class)).setup().get();
        PrintOrderSteps.idle();
        ListView lines = picker.findViewById(R.id.item_picker_list);
        // The placed order holds two lines, and both must be listed.
        assertEquals(2, lines.getCount());
        for (int i = 0; i < 2; i++) {
            View line = lines.getChildAt(i);
            assertTrue(line.isShown() && line.getWidth() > 0 && line.getHeight() > 0);
            // Each visible line is picked by its own position, after checking that it is laid out.
            lines.performItemClick(line, i, i);
        }
        tap(picker.findViewById(R.id.item_picker_next));
        // The review screen is built from the Intent that the picker's Next started.
        return Robolectric.buildActivity(SelfServiceReviewAddressActivity.class, started(picker, SelfServiceReviewAddressActivity.class)).setup().get();
    }

    /**
     * Looks up an address by id in the account's server-side address list, reading it fresh with
     * the current session. It returns null when no listed address has that id.
     */
    private JsonObject serverAddress(String id) throws Exception {
        for (JsonElement address : BackendTestSupport.post(backend, "customer.get_address_list",
                "_sessionKey=" + AccountManager.getSessionKey()).getAsJsonArray("addresses")) {
            if (id.equals(address.getAsJsonObject().get("id").getAsString())) {
                return address.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void myOrdersListsTheOrdersAndTheTappedItemsDetailShowsWhatCanStillBeDone() throws Exception {
        StartActivity home = StartActivityTest.launch();
        MyOrderDetailActivity activity = openDetail(home);
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        assertEquals("12 4x6 Prints", ((OrderDetails.Item) list.getExpandableListAdapter().getChild(0, 0)).title);
        assertEquals(orderId + "-1", detailIntent.getStringExtra("selected_item_id"));
        assertEquals(1, detailIntent.getIntExtra("selected_product_type_id", 0));
        assertEquals(orderId, activity.getTitle().toString());
        // The newest seeded order is not yet shipped, so it shows the printing status, offers
        // cancel and edit shipping, and has no late-order row.
        assertEquals(LocaleUtils.getString(R.string.TXT_PRINTING), ((TextView) activity.findViewById(R.id.tv_shipping_time_lbl)).getText().toString());
        assertTrue(row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER) != null);
        assertTrue(row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING) != null);
        assertTrue(row(activity, R.id.container_btns2, R.string.TXT_MYORDER_LATE) == null);
    }

    @Test
    public void anAccountWithoutOrdersSeesTheEmptyListThenItsFirstOrderWhenMyOrdersIsOpenedAgain() throws Exception {
        // A second account is created directly on the server. The app then signs out and signs in
        // as that account, which has no orders.
        BackendTestSupport.post(backend, "account.create", "first_name=Bob&last_name=Stone&password=secret2&email=bob@example.com");
        AccountManager.logoutByUser();
        AccountTestSupport.signIn("bob@example.com", "secret2");
        // No groups to wait for: openMyOrders returns once the empty list is loaded.
        orderCount = 0;
        StartActivity home = StartActivityTest.launch();
        openMyOrders(home);
        View empty = home.findViewById(R.id.layout_empty);
        // The empty-list view must actually be shown, not only exist in the layout.
        waitFor(empty::isShown);
        // The empty list's button leads to the photos; back from the order, My Orders again.
        placeOrder(home, home.findViewById(R.id.button_create_book));
        // placeOrder raised orderCount to 1 and set orderId, so this reopening waits for exactly
        // the new order and finds it first.
        assertEquals(orderId, ((OrderDetails) openMyOrders(home).getExpandableListAdapter().getGroup(0)).orderId);
    }

    @Test
    public void fromContactUsTheListHoldsOnlyTheOrdersTheProblemAppliesTo() throws Exception {
        // With the older order shipped, only the newer one matches the shippingaddress filter, so
        // the list drops from two groups to one.
        backend.shipOrder("ann@example.com", olderOrderId);
        // Built directly with the contact-us extras, as that flow opens it, rather than from the
        // launcher's drawer.
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, new Intent()
                .putExtra("from_where", "from_contact_us").putExtra("select_order_state", "shippingaddress")).setup().get();
        ExpandableListView list = history.findViewById(R.id.purchased_list);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(orderId, ((OrderDetails) list.getExpandableListAdapter().getGroup(0)).orderId);
    }

    @Test
    public void theDetailsInvoiceRowShowsTheOrderSummaryFromTheServer() throws Exception {
        MyOrderDetailActivity activity = openDetail(StartActivityTest.launch());
        tap(row(activity, R.id.container_btns2, R.string.TXT_VIEW_INVOICE));
        // The invoice row starts the summary directly, so the next started Intent is taken as it
        // is, without started().
        Intent started = shadowOf(activity).getNextStartedActivity();
        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, started).setup().get();
        TextView id = summary.findViewById(R.id.lblOrderID);
        // The summary fills in after its server request. It shows the id with a leading #.
        waitFor(() -> id.getText().toString().equals("#" + orderId));
        assertEquals(storedOrder().get("date_ordered").getAsString(), ((TextView) summary.findViewById(R.id.lblOrderDate)).getText().toString());
    }

    @Test
    public void cancelFromTheDetailCancelsTheOrderWithTheGivenReason() throws Exception {
        MyOrderDetailActivity activity = openDetail(StartActivityTest.launch());
        tap(row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(orderId, started.getStringExtra("orderId"));

        FeedbackCancelOrderQuestionActivity question = Robolectric.buildActivity(FeedbackCancelOrderQuestionActivity.class, started).setup().get();
        // The question's form is found by position: it is the first child of the content view, its
        // child 1 is the reason field and child 2 the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) question.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(1)).setText("Ordered twice");
        form.getChildAt(2).performClick();
        // The question activity finishes once the cancel request is done, and only then is the
        // server queried.
        waitFor(question::isFinishing);
        // The server now records state 9 for the order, with the typed reason.
        assertEquals(9, storedOrder().get("state").getAsInt());
        assertEquals("Ordered twice", storedOrder().get("cancel_reason").getAsString());
    }

    @Test
    public void aPlacedOrderIsSentToANewAddressAddedFromItsDetail() throws Exception {
        StartActivity home = launchAndPlaceOrder();
        // An order placed through the app carries the address added on the checkout form, in IL.
        String firstAddressId = storedOrder().get("address_id").getAsString();
        assertEquals("IL", serverAddress(firstAddressId).get("state").getAsString());

        MyOrderDetailActivity detail = openDetail(home);
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        addUsAddress(form, "40 Oak Ave", "63101", "MO");
        // The confirmation is started from the detail once the server has taken the new address.
        SelfServiceOrderConfirmActivity confirm = Robolectric.buildActivity(SelfServiceOrderConfirmActivity.class,
                started(detail, SelfServiceOrderConfirmActivity.class)).setup().get();
        // A short clock advance lets the confirmation lay out before positions are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Order number: " + orderId, PrintOrderSteps.text(confirm, R.id.lblOrderID));
        // The page starts below the action bar, which the stable layout lays over it.
        int[] bar = new int[2], page = new int[2];
        confirm.getToolbar().getLocationInWindow(bar);
        confirm.findViewById(R.id.order_confirme_thankyou).getLocationInWindow(page);
        // For example, a bar at y 0 that is 56 pixels high requires the page to start at y 56 or
        // lower.
        assertTrue(page[1] >= bar[1] + confirm.getToolbar().getHeight());
        View newAddress = confirm.findViewById(R.id.address_cell);
        assertTrue(newAddress.isShown() && newAddress.getHeight() > 0);
        // Child 1 of the address cell holds the street line.
        assertTrue(((TextView) ((ViewGroup) newAddress).getChildAt(1)).getText().toString().startsWith("40 Oak Ave"));
        JsonObject address = serverAddress(storedOrder().get("address_id").getAsString());
        assertEquals("40 Oak Ave", address.get("addr1").getAsString());
        assertEquals("Springfield", address.get("city").getAsString());
        assertEquals("Ann Lee", address.get("first_name").getAsString() + " " + address.get("last_name").getAsString());
        assertEquals("MO", address.get("state").getAsString());
        // A new address record was created rather than the first one being overwritten.
        assertNotEquals(firstAddressId, address.get("id").getAsString());
    }

    @Test
    public void twoAddressesAddedOneAfterTheOtherFromTheDetailAreBothKept() throws Exception {
        StartActivity home = StartActivityTest.launch();
        // Each row holds street, zip and state for one round of the loop.
        String[][] typed = {{"40 Oak Ave", "63101", "MO"}, {"7 Elm St", "60601", "IL"}};
        String[] added = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each round reopens the detail from the same launcher, so the second round starts
            // from an order already moved to the first new address.
            MyOrderDetailActivity detail = openDetail(home);
            tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
            ActivityController<ShippingAddressActivity> form = Robolectric.buildActivity(ShippingAddressActivity.class,
                    started(detail, ShippingAddressActivity.class)).setup();
            // The user starts typing, leaves the form for another app and comes back to it.
            type(form.get(), R.id.first_name_field, "Ann");
            // Runs the callbacks in the order Android uses when the user leaves for another app
            // and comes back. The form must survive this before the address is completed.
            form.pause().stop().restart().start().resume();
            addUsAddress(form.get(), typed[i][0], typed[i][1], typed[i][2]);
            // The confirmation shows that the server has applied the address before storedOrder
            // reads it.
            started(detail, SelfServiceOrderConfirmActivity.class);
            added[i] = storedOrder().get("address_id").getAsString();
        }
        // The second is an address of its own (not the first one edited), on the server and in the app's address book.
        assertNotEquals(added[0], added[1]);
        // Each address is checked both on the server and in the device's ShippingAddressManager
        // book.
        for (int i = 0; i < 2; i++) {
            assertEquals(typed[i][0], serverAddress(added[i]).get("addr1").getAsString());
            assertEquals(typed[i][0], ShippingAddressManager.getInstance().getAddress(added[i]).address1);
        }
    }

    @Test
    public void anOrderThatShipsWhileItsNewAddressIsEnteredKeepsItsAddressWithTheServersMessage() throws Exception {
        MyOrderDetailActivity detail = openDetail(StartActivityTest.launch());
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        // The order ships after the form opened but before it is saved, so the server refuses the
        // change.
        backend.shipOrder("ann@example.com", orderId);
        addUsAddress(form, "40 Oak Ave", "63101", "MO");
        // The refusal arrives from the server, so the test polls until the dialog shows the
        // server's own message text.
        waitInTime(() -> ShadowDialog.getLatestDialog() != null && "This order's address can no longer be changed.".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The order keeps the empty address id it was seeded with.
        assertEquals("", storedOrder().get("address_id").getAsString());
    }

    /** Whether an address field shows the error style (its text in the error colour). */
    private static boolean marked(Activity form, int fieldId) {
        // Compares the field's current text colour with the address_error_text colour, read
        // through the Resources getColor call without a theme.
        return ((AddressEditView) form.findViewById(fieldId)).getEditText().getCurrentTextColor()
                == form.getResources().getColor(R.color.address_error_text);
    }

    /** The detail's Edit shipping: the new address form. */
    private static ActivityController<ShippingAddressActivity> newAddressForm(MyOrderDetailActivity detail) throws Exception {
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        return Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup();
    }

    private static String street(Activity form) {
        // The street field's current content as the field reports it, an empty string on a fresh
        // form.
        return ((AddressEditView) form.findViewById(R.id.address1_field)).getData();
    }

    @Test
    public void aStreetWithoutAHouseNumberIsSentBackWithItsStreetMarkedThenSavedAsTheServerCorrectedIt() throws Exception {
        MyOrderDetailActivity detail = openDetail(StartActivityTest.launch());
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        // A lowercase street with no house number, sent for the server's check.
        addUsAddress(form, "main st", "62701", "IL");
        // The stand-in's check answers D with footnote M1 (house number missing), whose
        // preferences' rule marks the street line: the verify page, its message, the street line
        // marked and the unit line not; nothing is saved yet.
        waitInTime(() -> form.findViewById(R.id.confirm_button) != null && form.findViewById(R.id.confirm_button).isShown());
        assertEquals("Verify address", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Please check your address.", PrintOrderSteps.text(form, R.id.message_text));
        assertTrue(marked(form, R.id.address1_field));
        assertTrue(!marked(form, R.id.address2_field) && !marked(form, R.id.city_field));
        // Nothing is saved while the address is being verified, so the order's address id stays
        // empty.
        assertEquals("", storedOrder().get("address_id").getAsString());
        // With a number the address matches (Y): it is saved as the server corrected it.
        type(form, R.id.address1_field, "12 main st");
        tap(form.findViewById(R.id.confirm_button));
        // The confirmation starting shows that the corrected address was saved to the order.
        started(detail, SelfServiceOrderConfirmActivity.class);
        JsonObject address = serverAddress(storedOrder().get("address_id").getAsString());
        // The server's correction is what gets stored: 12 main st was typed, and 12 Main St is
        // kept.
        assertEquals("12 Main St", address.get("addr1").getAsString());
        assertEquals("", address.get("addr2").getAsString());
        // The next new address opens on an empty form. A street typed there and left unsaved
        // comes back on the one after; saved straight from that form, it is not kept for the next.
        ActivityController<ShippingAddressActivity> next = newAddressForm(detail);
        assertEquals("", street(next.get()));
        type(next.get(), R.id.address1_field, "5 Pine Rd");
        next.get().onBackPressed();
        // Destroying the activity, not only pausing it, shows that the draft outlives the screen.
        next.pause().stop().destroy();
        next = newAddressForm(detail);
        assertEquals("5 Pine Rd", street(next.get()));
        // This save clears the draft, so the third form below opens empty.
        addUsAddress(next.get(), "5 Pine Rd", "62701", "IL");
        started(detail, SelfServiceOrderConfirmActivity.class);
        assertEquals("", street(newAddressForm(detail).get()));
    }

    @Test
    public void inFranceAnOrderIsSentToLuxembourgOnLuxembourgsForm() throws Exception {
        // The user picks France in the settings, which signs them out.
        LocaleManager.sharedManager().setLocale("FR", "fr");
        // Switching the country signs the user out, so the test signs in again before opening the
        // detail.
        AccountTestSupport.signIn("ann@example.com", "secret1");
        MyOrderDetailActivity detail = openDetail(StartActivityTest.launch());
        // Waits until the country list for the new locale holds two entries, since the form's
        // spinner is filled from it.
        waitInTime(() -> AddressRepository.getInstance().getCountryList().size() == 2);
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        Spinner countries = form.findViewById(R.id.country_spinner);
        assertTrue(countries.isShown());
        // France is preselected from the locale.
        assertEquals("France", countries.getSelectedItem().toString());
        // The form hears the picks made after it has been set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Position 1 is the second country. The follow-up idle lets the form react by putting the
        // LU- prefix into the zip field.
        countries.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ZipCodeAutoCompleteTextView zip = form.findViewById(R.id.zip_code);
        assertEquals("LU-", zip.getText().toString());
        type(form, R.id.first_name_field, "Ann");
        type(form, R.id.last_name_field, "Lee");
        type(form, R.id.address1_field, "12 Rue Principale");
        type(form, R.id.city_field, "Luxembourg");
        // The typed zip keeps the prefix the form inserted.
        type(form, R.id.zip_code, "LU-1234");
        tap(form.findViewById(R.id.save_button));
        started(detail, SelfServiceOrderConfirmActivity.class);
        JsonObject address = serverAddress(storedOrder().get("address_id").getAsString());
        // The server stores the picked country and the zip with its prefix.
        assertEquals("LU", address.get("country").getAsString());
        assertEquals("LU-1234", address.get("zip").getAsString());
    }

    @Test
    public void aShippedOrderIsNoLongerCancelledOrSentElsewhere() throws Exception {
        backend.shipOrder("ann@example.com", orderId);
        MyOrderDetailActivity activity = openDetail(StartActivityTest.launch());
        // Once the order has shipped, the edit-shipping row is gone. The cancel row stays, but it
        // answers with the cannot-cancel dialog.
        assertTrue(row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING) == null);
        tap(row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocaleUtils.getString(R.string.SS_CANNOT_CANCEL_BODY),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The server still reports state 6, so the tap sent no cancel.
        assertEquals(6, storedOrder().get("state").getAsInt());
    }

    @Test
    public void aLateOrderIsReprintedOnceToTheAddressKeptOnItsReview() throws Exception {
        launchAndPlaceOrder();
        SelfServiceReviewAddressActivity review = openReprintReview();
        View address = review.findViewById(R.id.address_cell);
        assertTrue(address.isShown());
        // The review shows the address the checkout form added, 12 Main St.
        assertTrue(((TextView) ((ViewGroup) address).getChildAt(1)).getText().toString().startsWith("12 Main St"));
        tap(review.findViewById(R.id.btn_keep_address));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reprint confirmation carries the new reprint order's id in its orderid extra.
        Intent confirm = started(review, SelfServiceReprintOrderConfirmActivity.class);
        SelfServiceReprintOrderConfirmActivity reprinted = Robolectric.buildActivity(SelfServiceReprintOrderConfirmActivity.class, confirm).setup().get();
        View shipping = reprinted.findViewById(R.id.order_summary_shippinginfo);
        assertTrue(shipping.isShown() && shipping.getHeight() > 0);
        assertEquals("Your reprint ships by standard shipping and arrives in 5 to 9 days.", ((TextView) shipping).getText().toString());
        JsonObject reprint = BackendTestSupport.post(backend, "customer.get_order", "_sessionKey=" + AccountManager.getSessionKey()
                + "&orderID=" + confirm.getStringExtra("orderid")).getAsJsonObject("order");
        // The reprint goes to the original order's address and repeats both picked lines.
        assertEquals(storedOrder().get("address_id").getAsString(), reprint.get("address_id").getAsString());
        assertEquals("3 4x6 Prints", reprint.getAsJsonArray("items").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("1 5x7 Prints", reprint.getAsJsonArray("items").get(1).getAsJsonObject().get("title").getAsString());
        // The single reprint allowance is used up.
        assertEquals(0, AccountManager.getRemainReprintCount());

        // A reprinted order is not reprinted again (the detail asks the server first): the
        // customer is sent to the contact form.
        MyOrderDetailActivity again = Robolectric.buildActivity(MyOrderDetailActivity.class, detailIntent).setup().get();
        tap(row(again, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE));
        started(again, FeedbackQuestionActivity.class);
    }

    @Test
    public void aLateOrderWhoseAddressTheDeviceNoLongerHoldsAsksToCheckItBeforeItsReprint() throws Exception {
        launchAndPlaceOrder();
        // The app is installed again: the device's address book no longer holds the order's address.
        ShippingAddressDatabase.getInstance().getWritableDatabase().delete("address", null, null);
        // The device's address book no longer holds the address this order uses, so the review
        // cannot simply keep it.
        SelfServiceReviewAddressActivity review = openReprintReview();
        tap(review.findViewById(R.id.btn_keep_address));
        // Keeping the address now shows a dialog asking the user to check it, instead of going on
        // to the reprint.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The colour an address book row's selection dot is filled with. */
    private static int dot(View row) {
        // Requires the dot to be laid out. getCurrent picks the drawable for the row's present
        // state, and its GradientDrawable fill colour tells a selected row from an unselected one.
        ImageView icon = row.findViewById(R.id.selected_icon);
        assertTrue(icon.isShown() && icon.getWidth() > 0 && icon.getHeight() > 0);
        return ((GradientDrawable) icon.getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void anAddressEditedFromTheReprintReviewKeepsItsStateAndPhone() throws Exception {
        StartActivity home = launchAndPlaceOrder();
        // The address added at checkout, which is later edited from the address book.
        String addressId = storedOrder().get("address_id").getAsString();
        // The order is sent to a second address, added from its detail.
        MyOrderDetailActivity detail = openDetail(home);
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        addUsAddress(Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get(),
                "40 Oak Ave", "63101", "MO");
        started(detail, SelfServiceOrderConfirmActivity.class);
        SelfServiceReviewAddressActivity review = openReprintReview();
        tap(review.findViewById(R.id.btn_keep_address));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button opens the address book instead of reprinting.
        ShippingAddressActivity book = Robolectric.buildActivity(ShippingAddressActivity.class, started(review, ShippingAddressActivity.class)).setup().get();
        ViewGroup rows = book.findViewById(R.id.address_list);
        // Polls until both addresses are listed and the second row's edit button shows.
        waitInTime(() -> rows.getChildCount() == 2 && rows.getChildAt(1).findViewById(R.id.edit_button).isShown());
        // The address book shows which address is selected (the order's): its dot alone is filled;
        // the first address, tapped, becomes the selected one.
        int selected = dot(rows.getChildAt(1));
        // Before the tap, only the order's current address, row 1, has the selected colour.
        assertNotEquals(selected, dot(rows.getChildAt(0)));
        tap(rows.getChildAt(0));
        // After the tap, the selected colour moves to row 0 and leaves row 1.
        assertEquals(selected, dot(rows.getChildAt(0)));
        assertNotEquals(selected, dot(rows.getChildAt(1)));
        // Edits the now-selected checkout address.
        tap(book.findViewById(R.id.edit_button));
        waitInTime(() -> book.findViewById(R.id.state_spinner) != null);
        // The state spinner opens on IL, the state stored for that address.
        assertEquals("IL", ((State) ((Spinner) book.findViewById(R.id.state_spinner)).getSelectedItem()).code);
        type(book, R.id.address1_field, "14 Main St");
        tap(book.findViewById(R.id.save_button));
        waitInTime(book::isFinishing);
        JsonObject address = serverAddress(addressId);
        assertEquals("14 Main St", address.get("addr1").getAsString());
        assertEquals("IL", address.get("state").getAsString());
        // The phone was not retyped, so the server still holds it unchanged after the edit.
        assertEquals("2175550100", address.get("phone").getAsString());
    }

    @Test
    public void aPlacedOrderShowsItsLinesAndCoverAndOnceShippedIsOrderedAgainWithItsPrintsBackInTheCart() throws Exception {
        StartActivity home = launchAndPlaceOrder();
        MyOrderDetailActivity placed = openDetail(home);
        // No reorder row while the order has not shipped.
        assertNull(row(placed, R.id.container_btns2, R.string.TXT_REORDER_PRINTS));
        // My Orders lists the cart's lines; the detail shows the tapped line and the order's cover, its first photo.
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        assertEquals("3 4x6 Prints", ((OrderDetails.Item) list.getExpandableListAdapter().getChild(0, 0)).title);
        assertEquals("1 5x7 Prints", ((OrderDetails.Item) list.getExpandableListAdapter().getChild(0, 1)).title);
        // Row 2 of the list is the order's second line. Its info text is read from the row view,
        // apart from the item title above.
        assertEquals("1  5x7 Prints", ((TextView) list.getChildAt(2).findViewById(R.id.purchased_info_gene)).getText().toString());
        assertEquals("3 4x6 Prints", PrintOrderSteps.text(placed, R.id.bookinfo_pages));
        ViewGroup cover = placed.findViewById(R.id.bookcoveronline);
        // The cover loads asynchronously, so the test waits until its image view is shown and has
        // a drawable.
        waitInTime(() -> cover.getChildCount() > 0 && cover.getChildAt(0).isShown()
                && ((ImageView) cover.getChildAt(0)).getDrawable() != null);
        assertTrue(cover.getChildAt(0).getWidth() > 0 && cover.getChildAt(0).getHeight() > 0);

        backend.shipOrder("ann@example.com", orderId);
        // Reopening from the same launcher reloads the detail with the shipped state.
        MyOrderDetailActivity activity = openDetail(home);
        tap(row(activity, R.id.container_btns2, R.string.TXT_REORDER_PRINTS));
        // peekNextStartedActivity leaves the Intent in the queue, and the next line takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The cart, to the saved address, holds the order's photos from its album: three 4x6 prints and one 5x7.
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int prints4x6 = 0, prints5x7 = 0;
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            // Every cart photo is fetched from the server's uploads path on the port it was
            // started with.
            assertTrue(item.getUri().startsWith("http://127.0.0.1:" + backend.port() + "/uploads/"));
            prints4x6 += item.getCount("4x6");
            prints5x7 += item.getCount("5x7");
        }
        // Three cart items hold the four prints: summed across the items, the counts are three 4x6
        // and one 5x7.
        assertEquals(3, Cart.getInstance().getItems().size());
        assertEquals(3, prints4x6);
        assertEquals(1, prints5x7);
    }
}
