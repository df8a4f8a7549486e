package com.alnoro.jallator.workflow.pages.account;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MultipartRequest;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.SelfServiceReviewAddressActivity;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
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

import server.BackendServer;

/** Order history, order detail and the detail screen's actions, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private BackendServer backend;
    private String olderOrderId;
    private String orderId;
    private int orderCount = 2;

    @Before
    public void setUp() throws Exception {
        backend = AccountTestSupport.start("ann@example.com");
        olderOrderId = backend.addOrder("ann@example.com", "", 5, 0.95);
        orderId = backend.addOrder("ann@example.com", "", 12, 2.28);
        AccountTestSupport.signIn("ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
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
    public void changeAddressFromTheDetailSendsTheOrderToThePickedAddress() throws Exception {
        String addressId = BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AccountManager.getSessionKey()
                + "&first_name=Ann&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US")
                .getAsJsonArray("addresses").get(0).getAsJsonObject().get("id").getAsString();
        MyOrderDetailActivity activity = openDetail();
        // The address screens end by handing the picked address to the caller's callback. An
        // address the server doesn't know is refused with its message.
        ShippingAddress picked = new ShippingAddress();
        picked.id = "404";
        row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("newAddress", false));
        AddressCache.getCallback(MyOrderDetailActivity.class.toString()).onAddressSelected(picked);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "This order or address was not found.".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals("", storedOrder().get("address_id").getAsString());

        picked.id = addressId;
        row(activity, R.id.container_btns, R.string.TXT_EDIT_SHIPPING).performClick();
        AddressCache.getCallback(MyOrderDetailActivity.class.toString()).onAddressSelected(picked);
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && SelfServiceOrderConfirmActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("changeAddress", shadowOf(activity).getNextStartedActivity().getStringExtra("from"));
        assertEquals(addressId, storedOrder().get("address_id").getAsString());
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
    public void reprintFromTheDetailReviewsTheAddressThenOrdersTheReprintOnce() throws Exception {
        backend.shipOrder("ann@example.com", orderId);
        AccountManager.requestUpdate(null);
        waitFor(() -> AccountManager.getRemainReprintCount() == 1);
        Intent detail = openNewestOrder();
        MyOrderDetailActivity activity = Robolectric.buildActivity(MyOrderDetailActivity.class, detail).setup().get();
        row(activity, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfServiceReviewAddressActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(orderId, review.getStringExtra("orderId"));
        String[] options = review.getStringArrayExtra("optionIds");
        assertEquals(orderId + "-1", options[0]);

        // What the address review screen does once the address is confirmed.
        String addressId = BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AccountManager.getSessionKey()
                + "&first_name=Ann&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US")
                .getAsJsonArray("addresses").get(0).getAsJsonObject().get("id").getAsString();
        OrderNavigator.getInstance().reprint(activity, orderId, options, addressId, "reprint");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfServiceReprintOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        JsonObject reprint = BackendTestSupport.post(backend, "customer.get_order", "_sessionKey=" + AccountManager.getSessionKey()
                + "&orderID=" + confirm.getStringExtra("orderid")).getAsJsonObject("order");
        assertEquals(12, reprint.get("quantity").getAsInt());
        assertEquals(addressId, reprint.get("address_id").getAsString());
        assertEquals(0, AccountManager.getRemainReprintCount());

        // A reprinted order is not reprinted again (the detail asks the server first): the
        // customer is sent to the contact form.
        MyOrderDetailActivity again = Robolectric.buildActivity(MyOrderDetailActivity.class, detail).setup().get();
        row(again, R.id.container_btns2, R.string.CONTACT_US_ORDER_LATE).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(FeedbackQuestionActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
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
