package com.alnoro.jallator.workflow.pages.account;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MultipartRequest;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.SelfServiceReviewAddressActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fpfr.R;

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
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Order history, order detail and the detail screen's actions, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private BackendServer backend;
    private String olderOrderId;
    private String orderId;
    private int orderCount = 2;
    private Intent detailIntent;

    @Before
    public void setUp() throws Exception {
        backend = AccountTestSupport.start("ann@example.com");
        olderOrderId = backend.addOrder("ann@example.com", "", 5, 0.95);
        orderId = backend.addOrder("ann@example.com", "", 12, 2.28);
        AccountTestSupport.signIn("ann@example.com", "secret1");
        // A device that holds no address, photo or placed order yet (the address book's database
        // and the cart outlive one test).
        ShippingAddressDatabase.getInstance().getWritableDatabase().delete("address", null, null);
        Cart.getInstance().resetCart();
        Cart.getInstance().clearOrders();
    }

    @After
    public void tearDown() {
        // The region a test picks stays in the app's stored settings.
        LocaleManager.sharedManager().setLocale("US", "en");
        backend.stop();
    }

    private JsonObject storedOrder() throws Exception {
        return BackendTestSupport.post(backend, "customer.get_order",
                "_sessionKey=" + AccountManager.getSessionKey() + "&orderID=" + orderId).getAsJsonObject("order");
    }

    /** Opens the history as the deep link and the drawer do, and taps the newest order's item. */
    private Intent openNewestOrder() throws Exception {
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class,
                new Intent().putExtra("from_where", "from_my_orders")).setup().get();
        ExpandableListView list = history.findViewById(R.id.purchased_list);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == orderCount);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(orderId, ((OrderDetails) adapter.getGroup(0)).orderId);
        assertEquals("12 4x6 Prints", ((OrderDetails.Item) adapter.getChild(0, 0)).title);
        list.performItemClick(null, 1, 0);
        return shadowOf(history).getNextStartedActivity();
    }

    private MyOrderDetailActivity openDetail() throws Exception {
        return Robolectric.buildActivity(MyOrderDetailActivity.class, openNewestOrder()).setup().get();
    }

    private static View row(Activity activity, int containerId, int labelId) {
        ViewGroup rows = activity.findViewById(containerId);
        String label = LocaleUtils.getString(labelId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.contactUsQuestionText);
            if (text != null && label.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** As waitFor, with the app's clock running (the launcher waits two seconds for install attribution). */
    private static void waitInTime(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(10);
        }
    }

    /** The next screen of this kind the app starts (the launcher and the cart start others on the way). */
    private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitInTime(() -> {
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

    /** Taps a view the user sees, once the screen has been laid out. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    private static void type(Activity form, int fieldId, String text) {
        View field = form.findViewById(fieldId);
        if (field instanceof ZipCodeAutoCompleteTextView) {
            ((ZipCodeAutoCompleteTextView) field).setText(text);
        } else {
            ((AddressEditView) field).setText(text);
        }
    }

    /** Fills a new US address on the address form, its state picked from the list, and saves it. */
    private static void addUsAddress(ShippingAddressActivity form, String street, String zip, String state) {
        type(form, R.id.first_name_field, "Ann");
        type(form, R.id.last_name_field, "Lee");
        type(form, R.id.address1_field, street);
        type(form, R.id.city_field, "Springfield");
        type(form, R.id.zip_code, zip);
        type(form, R.id.phone_field, "2175550100");
        Spinner states = form.findViewById(R.id.state_spinner);
        for (int i = 0; i < states.getCount(); i++) {
            if (state.equals(((State) states.getItemAtPosition(i)).code)) {
                states.setSelection(i);
            }
        }
        tap(form.findViewById(R.id.save_button));
    }

    /**
     * Launches the app and places a free order of one photo through the cart, whose address the
     * user adds on the address form.
     */
    private void launchAndPlaceOrder() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        waitInTime(() -> !AddressRepository.getInstance().getStateList().isEmpty());
        // A photo picked and uploaded as the photo picker and the upload screen do.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "photo".getBytes("UTF-8"));
        Photo photo = new Photo();
        photo.id = "p1";
        photo.path = file.getPath();
        photo.from = Source.Local;
        photo.width = 3000;
        photo.height = 2000;
        Cart.CartItem item = Cart.getInstance().addPrintPhoto("file://" + file.getPath(), null, file.getPath(), photo);
        UploadQueue.sharedController().queueUpload(item.getItemId());
        waitFor(() -> item.getSyncInfo().uploadCompleted);
        Cart.getInstance().setPromoCode("FREEPRINTS");

        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(cart, ShippingAddressActivity.class)).setup().get();
        addUsAddress(form, "12 Main St", "62701", "IL");
        ShoppingCartActivity checkout = Robolectric.buildActivity(ShoppingCartActivity.class, started(form, ShoppingCartActivity.class)).setup().get();
        waitFor(() -> !((TextView) checkout.findViewById(R.id.lblGrandtotal)).getText().toString().isEmpty());
        checkout.findViewById(R.id.btnContinue).performClick();
        Intent confirm = started(checkout, OrderConfirmActivity.class);
        orderId = new JSONObject(confirm.getStringExtra("orderInfo")).getJSONObject("orderInfo").getString("orderID");
    }

    /** From the launcher's drawer: My Orders, then the newest order's item. */
    private MyOrderDetailActivity openDetailFromDrawer() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.menu_myorders_layout).performClick();
        waitInTime(() -> {
            ExpandableListView shown = home.findViewById(R.id.purchased_list);
            return shown != null && shown.getExpandableListAdapter() != null && shown.getChildCount() > 1;
        });
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        assertEquals(orderId, ((OrderDetails) list.getExpandableListAdapter().getGroup(0)).orderId);
        assertTrue(list.getChildAt(1).isShown());
        list.performItemClick(list.getChildAt(1), 1, 0);
        detailIntent = started(home, MyOrderDetailActivity.class);
        return Robolectric.buildActivity(MyOrderDetailActivity.class, detailIntent).setup().get();
    }

    /** Some days later the placed order has shipped late: the app is opened again and the order's reprint asked for. */
    private SelfServiceReviewAddressActivity openReprintReview() throws Exception {
        backend.shipOrder("ann@example.com", orderId);
        MyOrderDetailActivity detail = openDetailFromDrawer();
        waitInTime(() -> AccountManager.getRemainReprintCount() == 1);
        tap(row(detail, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE));
        return Robolectric.buildActivity(SelfServiceReviewAddressActivity.class, started(detail, SelfServiceReviewAddressActivity.class)).setup().get();
    }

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
    public void orderHistoryListsTheOrdersAndOpensTheDetailOfTheTappedItem() throws Exception {
        Intent detail = openNewestOrder();
        assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId + "-1", detail.getStringExtra("selected_item_id"));
        assertEquals(1, detail.getIntExtra("selected_product_type_id", 0));
    }

    @Test
    public void anAccountWithoutOrdersSeesTheEmptyList() throws Exception {
        BackendTestSupport.post(backend, "account.create", "first_name=Bob&last_name=Stone&password=secret2&email=bob@example.com");
        AccountManager.logoutByUser();
        AccountTestSupport.signIn("bob@example.com", "secret2");
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class,
                new Intent().putExtra("from_where", "from_my_orders")).setup().get();
        View empty = history.findViewById(R.id.layout_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ExpandableListView) history.findViewById(R.id.purchased_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void fromContactUsTheListHoldsOnlyTheOrdersTheProblemAppliesTo() throws Exception {
        backend.shipOrder("ann@example.com", olderOrderId);
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, new Intent()
                .putExtra("from_where", "from_contact_us").putExtra("select_order_state", "shippingaddress")).setup().get();
        ExpandableListView list = history.findViewById(R.id.purchased_list);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(orderId, ((OrderDetails) list.getExpandableListAdapter().getGroup(0)).orderId);
    }

    @Test
    public void orderDetailShowsTheStatusAndWhatCanStillBeDone() throws Exception {
        MyOrderDetailActivity activity = openDetail();
        assertEquals(orderId, activity.getTitle().toString());
        assertEquals(LocaleUtils.getString(R.string.TXT_PRINTING), ((TextView) activity.findViewById(R.id.tv_shipping_time_lbl)).getText().toString());
        assertTrue(row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER) != null);
        assertTrue(row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING) != null);
        assertTrue(row(activity, R.id.container_btns2, R.string.TXT_MYORDER_LATE) == null);
    }

    @Test
    public void theDetailsInvoiceRowShowsTheOrderSummaryFromTheServer() throws Exception {
        MyOrderDetailActivity activity = openDetail();
        row(activity, R.id.container_btns2, R.string.TXT_VIEW_INVOICE).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, started).setup().get();
        TextView id = summary.findViewById(R.id.lblOrderID);
        waitFor(() -> id.getText().toString().equals("#" + orderId));
        assertEquals(storedOrder().get("date_ordered").getAsString(), ((TextView) summary.findViewById(R.id.lblOrderDate)).getText().toString());
    }

    @Test
    public void cancelFromTheDetailCancelsTheOrderWithTheGivenReason() throws Exception {
        MyOrderDetailActivity activity = openDetail();
        row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(orderId, started.getStringExtra("orderId"));

        FeedbackCancelOrderQuestionActivity question = Robolectric.buildActivity(FeedbackCancelOrderQuestionActivity.class, started).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) question.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(1)).setText("Ordered twice");
        form.getChildAt(2).performClick();
        waitFor(question::isFinishing);
        assertEquals(9, storedOrder().get("state").getAsInt());
        assertEquals("Ordered twice", storedOrder().get("cancel_reason").getAsString());
    }

    @Test
    public void aPlacedOrderIsSentToANewAddressAddedFromItsDetail() throws Exception {
        launchAndPlaceOrder();
        String firstAddressId = storedOrder().get("address_id").getAsString();
        assertEquals("IL", serverAddress(firstAddressId).get("state").getAsString());

        MyOrderDetailActivity detail = openDetailFromDrawer();
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        addUsAddress(form, "40 Oak Ave", "63101", "MO");
        assertEquals("changeAddress", started(detail, SelfServiceOrderConfirmActivity.class).getStringExtra("from"));
        JsonObject address = serverAddress(storedOrder().get("address_id").getAsString());
        assertEquals("40 Oak Ave", address.get("addr1").getAsString());
        assertEquals("MO", address.get("state").getAsString());
        assertNotEquals(firstAddressId, address.get("id").getAsString());
    }

    @Test
    public void anAddressTheServerDoesNotKnowIsRefusedWithItsMessage() throws Exception {
        MyOrderDetailActivity activity = openDetail();
        ShippingAddress unknown = new ShippingAddress();
        unknown.id = "404";
        row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING).performClick();
        AddressCache.getCallback(MyOrderDetailActivity.class.toString()).onAddressSelected(unknown);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "This order or address was not found.".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals("", storedOrder().get("address_id").getAsString());
    }

    @Test
    public void inFranceAnOrderIsSentToLuxembourgOnLuxembourgsForm() throws Exception {
        // The user picks France in the settings, which signs them out.
        LocaleManager.sharedManager().setLocale("FR", "fr");
        AccountTestSupport.signIn("ann@example.com", "secret1");
        MyOrderDetailActivity detail = openDetailFromDrawer();
        waitInTime(() -> AddressRepository.getInstance().getCountryList().size() == 2);
        tap(row(detail, R.id.container_btns, R.string.TXT_EDIT_SHIPPING));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, started(detail, ShippingAddressActivity.class)).setup().get();
        Spinner countries = form.findViewById(R.id.country_spinner);
        assertTrue(countries.isShown());
        assertEquals("France", countries.getSelectedItem().toString());
        // The form hears the picks made after it has been set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        countries.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ZipCodeAutoCompleteTextView zip = form.findViewById(R.id.zip_code);
        assertEquals("LU-", zip.getText().toString());
        type(form, R.id.first_name_field, "Ann");
        type(form, R.id.last_name_field, "Lee");
        type(form, R.id.address1_field, "12 Rue Principale");
        type(form, R.id.city_field, "Luxembourg");
        type(form, R.id.zip_code, "LU-1234");
        tap(form.findViewById(R.id.save_button));
        started(detail, SelfServiceOrderConfirmActivity.class);
        JsonObject address = serverAddress(storedOrder().get("address_id").getAsString());
        assertEquals("LU", address.get("country").getAsString());
        assertEquals("LU-1234", address.get("zip").getAsString());
    }

    @Test
    public void aShippedOrderIsNoLongerCancelledOrSentElsewhere() throws Exception {
        backend.shipOrder("ann@example.com", orderId);
        MyOrderDetailActivity activity = openDetail();
        assertTrue(row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING) == null);
        row(activity, R.id.container_btns2, R.string.TXT_CANCEL_MY_ORDER).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocaleUtils.getString(R.string.SS_CANNOT_CANCEL_BODY),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(6, storedOrder().get("state").getAsInt());
    }

    @Test
    public void aLateOrderIsReprintedOnceToTheAddressKeptOnItsReview() throws Exception {
        launchAndPlaceOrder();
        SelfServiceReviewAddressActivity review = openReprintReview();
        View address = review.findViewById(R.id.address_cell);
        assertTrue(address.isShown());
        assertTrue(((TextView) ((ViewGroup) address).getChildAt(1)).getText().toString().startsWith("12 Main St"));
        tap(review.findViewById(R.id.btn_keep_address));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent confirm = started(review, SelfServiceReprintOrderConfirmActivity.class);
        JsonObject reprint = BackendTestSupport.post(backend, "customer.get_order", "_sessionKey=" + AccountManager.getSessionKey()
                + "&orderID=" + confirm.getStringExtra("orderid")).getAsJsonObject("order");
        assertEquals(storedOrder().get("address_id").getAsString(), reprint.get("address_id").getAsString());
        assertEquals(0, AccountManager.getRemainReprintCount());

        // A reprinted order is not reprinted again (the detail asks the server first): the
        // customer is sent to the contact form.
        MyOrderDetailActivity again = Robolectric.buildActivity(MyOrderDetailActivity.class, detailIntent).setup().get();
        tap(row(again, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE));
        started(again, FeedbackQuestionActivity.class);
    }

    @Test
    public void anAddressEditedFromTheReprintReviewKeepsItsStateAndPhone() throws Exception {
        launchAndPlaceOrder();
        String addressId = storedOrder().get("address_id").getAsString();
        SelfServiceReviewAddressActivity review = openReprintReview();
        tap(review.findViewById(R.id.btn_keep_address));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShippingAddressActivity book = Robolectric.buildActivity(ShippingAddressActivity.class, started(review, ShippingAddressActivity.class)).setup().get();
        waitInTime(() -> book.findViewById(R.id.edit_button) != null && book.findViewById(R.id.edit_button).isShown());
        tap(book.findViewById(R.id.edit_button));
        waitInTime(() -> book.findViewById(R.id.state_spinner) != null);
        assertEquals("IL", ((State) ((Spinner) book.findViewById(R.id.state_spinner)).getSelectedItem()).code);
        type(book, R.id.address1_field, "14 Main St");
        tap(book.findViewById(R.id.save_button));
        waitInTime(book::isFinishing);
        JsonObject address = serverAddress(addressId);
        assertEquals("14 Main St", address.get("addr1").getAsString());
        assertEquals("IL", address.get("state").getAsString());
        assertEquals("2175550100", address.get("phone").getAsString());
    }

    @Test
    public void aShippedOrderIsOrderedAgainFromTheDetailWithItsPrintsBackInTheCart() throws Exception {
        // An order checked out as the cart screen sends it: 12 prints of one photo.
        File cart = File.createTempFile("cart", ".json");
        Files.write(cart.toPath(), "{\"cartID\":\"c1\",\"promoCode\":\"FREEPRINTS\",\"items\":[{\"guid\":\"g1\",\"sizes\":{\"4x6\":{\"count\":12}}}]}".getBytes("UTF-8"));
        MultipartRequest checkout = new MultipartRequest(UrlConfig.urlMethod(JallaTorApi.getMethodNameQueryMap("prints.checkout")), null);
        checkout.addFormField("_sessionKey", AccountManager.getSessionKey());
        checkout.addFilePart("Filedata", cart);
        orderId = new JSONObject(checkout.execute()).getJSONObject("orderInfo").getString("orderID");
        orderCount = 3;
        assertNull(row(openDetail(), R.id.container_btns2, R.string.TXT_REORDER_PRINTS));

        backend.shipOrder("ann@example.com", orderId);
        MyOrderDetailActivity activity = openDetail();
        row(activity, R.id.container_btns2, R.string.TXT_REORDER_PRINTS).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Restored with the photos of the order's album, the cart goes on to the address (none saved yet).
        assertEquals(ShippingAddressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Cart.getInstance().getItems().size());
        Cart.CartItem item = Cart.getInstance().getItems().get(0);
        assertEquals("g1", item.getSyncInfo().guid);
        assertEquals(12, item.getCount("4x6"));
        assertEquals("http://127.0.0.1:" + backend.port() + "/uploads/g1", item.getUri());
    }
}
