/*
 * Shows one placed order. It fetches the order JSON by id, parses items, prices, payments and
 * delivery numbers into fields and an OrderSummary, and renders them as item rows, totals, payment
 * rows and track buttons. onCreate reads the intent extras, starts the fetch and wires the
 * buttons. refreshSummary runs on every resume and again when the fetch succeeds, so it reuses
 * item rows and track buttons and clears payment rows each time. When the screen is part of a
 * multi-order flow, orderIndex and the visible order list drive the title, the Next/Done menu item
 * and which order opens next.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.UpsellRouter;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShippingOption;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.FileDownloadUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.views.TextCapWordsButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReorderPhotoLoader.PhotosLoadListener so that onPhotosLoaded can copy loaded photo
 * data into cart items before the shipping address step opens.
 */
public class OrderSummaryActivity extends FBYActivity implements
        ReorderPhotoLoader.PhotosLoadListener {
    private static final String TAG = OrderSummaryActivity.class
            .getSimpleName();
    private Button trackShipmentButton;
    private TextView taxView;
    private LinearLayout taxLayout;
    private Context context;
    /**
     * When true, onBackPressed records a reorder with NavigationTracker and navigates back through
     * PurpleRainApp. It is cleared as soon as that is done.
     */
    private boolean reorderPending = false;
    private LinkedList<Cart.OrderEntry> cartOrders;
    /**
     * Position of this order in cartOrders, or -1 when the intent carries no orderIndex. A
     * negative value leaves the options menu empty and lets refreshSummary title the screen
     * itself.
     */
    private int orderIndex = -1;
    /**
     * Covers the order fetch only. It is set to null after dismissal, so the next loadOrder builds
     * a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Covers the invoice download. Unlike progressDialog it is kept after dismissal and reused by
     * showLoadingDialog.
     */
    private ProgressDialog loadingDialog;
    private TextCapWordsButton saveInvoiceButton;
    private boolean fromSelfService = false;
    private boolean hideTrackButton = false;
    private boolean isMcRibOrder = false;
    private String cardLast4;

    /**
     * Cancelled in onDestroy when set, so a running task does not outlive the activity.
     */
    private AsyncTask<String, Void, Void> loadTask = null;
    /**
     * Filled by populateOrder and read by refreshSummary. It starts empty, so the refresh in
     * onResume that runs before the fetch returns renders an empty order.
     */
    private OrderSummary cartSummary = new OrderSummary();
    private LinearLayout deliverButtonLayout;
    /**
     * Filled from the response's deliveryNos array. More than one entry makes refreshSummary add
     * one track button per number.
     */
    private List<String> deliveryNumbers = new ArrayList<String>();
    private String orderState;
    private String trackingNumber;
    /**
     * Replaced by the response's orderID. Until then the ID label shows only "#" and the invoice
     * file name has no order number.
     */
    private String orderId = "";
    private String orderDate = "";
    private String shipMethodLabel = "";
    private String promoCode = "";
    /**
     * Buttons already added to the deliver layout. Repeated refreshes compare against its size and
     * add only the missing ones.
     */
    private List<Button> trackButtons = new ArrayList<Button>();
    /**
     * Set by populateOrder from orderState and the tracking data. It gates the whole track-button
     * block in refreshSummary.
     */
    private boolean isShipped = false;
    /**
     * The raw order response, kept so that refreshSummary can render its payments array on later
     * resumes.
     */
    private JSONObject orderResponse;
    /**
     * Filled from the payment entry whose ptype is "gw". A non-empty account replaces the payment
     * rows with the wallet layout.
     */
    private float googleWalletAmount;
    private String googleWalletAccount;
    private String googleWalletDescription;
    /**
     * Set by recordUpsellType while populateOrder walks the item keys.
     */
    private boolean hasDynamicUpsell = false;
    private boolean hasCanvasUpsell = false;
    private boolean hasBlanketUpsell = false;
    private boolean hasMaskUpsell = false;
    private boolean hasPopSocketUpsell = false;
    private boolean hasPillowUpsell = false;
    /**
     * Loaded in onCreate. If it is null, the order ID and date labels keep their default font.
     */
    private Typeface typeface = null;

    /**
     * Size controllers fetched once when the activity is constructed. Their order decides the
     * order of the standard product rows in refreshSummary.
     */
    private final List<ProductController.SizeController> productTypes = ProductController
            .sharedController().getSizeControllers();
    /**
     * Keeps insertion order and maps a row key to its inflated row. addItemRow uses it to rebind
     * an existing row instead of inflating a duplicate.
     */
    private LinkedHashMap<String, LinearLayout> itemLayouts = new LinkedHashMap<String, LinearLayout>();

    /**
     * Parsed from the response's "giftcard" string. Any value above 0.001 shows a deduction line
     * in refreshSummary.
     */
    private float giftCardAmount = 0f;
    /**
     * Parsed from the "voucher" string. It is separate from cartSummary.voucherAmount, which comes
     * from the same key read as a number.
     */
    private float voucherAmount = 0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup runs inside one try block. An exception is reported through
        // ErrorReporter and the remaining steps are skipped, so views wired after the failing step
        // stay unwired.
        try {
            setContentView(R.layout.activity_ordersummary);

            NavigationUtils.CommonSetActionbarIcon(this);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }

            // orderIndex defaults to -1 when the extra is missing. That is the single-order case
            // the rest of the class checks for.
            orderIndex = getIntent().getIntExtra("orderIndex", -1);
            // This local value is only used to start the fetch. The orderId field is filled later
            // from the response's "orderID".
            String orderId = getIntent().getStringExtra("orderId");
            fromSelfService = getIntent().getBooleanExtra("fromSelfService",
                    false);

            // Runs before the order loads, so a pending notification dialog appears over the
            // loading screen.
            processNotification(getIntent());

            // The order list is reloaded before the visible orders are read, so the count used for
            // the title and the menu is current.
            Cart.getInstance().loadOrderList();
            cartOrders = Cart.getInstance().getVisibleOrders();

            // With several orders the title shows position and count. For example, orderIndex 1 of
            // three orders passes 2 and 3 to the format string. A single order gets the plain
            // confirmation title.
            if ((orderIndex >= 0) && (cartOrders != null)
                    && (cartOrders.size() > 1)) { // multiple orders
                setTitle(String.format(
                        LocaleUtils.getString(R.string.TXT_HC_CONFIRM_TITLE),
                        orderIndex + 1, cartOrders.size()));
            } else if ((orderIndex >= 0) && (cartOrders != null)
                    && (cartOrders.size() == 1)) { // single order
                setTitle(LocaleUtils.getString(R.string.title_activity_orderconfirm));
            }

            // context has to be assigned before loadOrder because the progress dialog is built
            // from it.
            context = this;
            // Only starts the request. The response is parsed and rendered later by the callback
            // inside loadOrder.
            loadOrder(orderId);

            deliverButtonLayout = (LinearLayout) findViewById(R.id.deliver_bt_linearlayout);
            trackShipmentButton = (Button) findViewById(R.id.track_shipment_btn);
            if (trackShipmentButton != null) {
                trackShipmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        /* Track Shipment */
                        String url = UrlConfig.getTrackShipmentUrl(trackingNumber,
                                OrderSummaryActivity.this.orderId);
                        WebViewActivity.actionStart(OrderSummaryActivity.this, url,
                                LocaleUtils.getString(R.string.TXT_TRACK_SHIPMENT), false);

                    }
                });
            }
            // Hidden until refreshSummary finds that the order has shipped.
            deliverButtonLayout.setVisibility(View.GONE);

            typeface = FontManager.getInstance().getTypeface(
                    R.raw.roboto_medium, true);

            TextView lblOrderID = (TextView) findViewById(R.id.lblOrderID);
            if (lblOrderID != null && typeface != null) {
                lblOrderID.setTypeface(typeface);
            }
            TextView lblOrderDate = (TextView) findViewById(R.id.lblOrderDate);
            if (lblOrderDate != null && typeface != null) {
                lblOrderDate.setTypeface(typeface);
            }

            // The HIDE_TRACK_BTN extra hides the button and records the choice, so refreshSummary
            // does not show the button again.
            if ((getIntent() != null)
                    && getIntent().getBooleanExtra("HIDE_TRACK_BTN", false)) {
                trackShipmentButton.setVisibility(View.GONE);
                hideTrackButton = true;
            }

            // The tax line starts hidden. refreshSummary shows it only in the US locale and only
            // when tax is non-zero.
            taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
            taxLayout.setVisibility(View.GONE);
            taxView = (TextView) findViewById(R.id.lblTax);

            // The click starts the invoice chain in requestInvoice.
            saveInvoiceButton = (TextCapWordsButton) findViewById(R.id.save_invoice);
            saveInvoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestInvoice();
                }
            });

        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // send pageview for tap
        TrackerHelper.sendTaplyticsView(context, "Account-OrderSummary");

        try {
            // Runs on every resume. Before the fetch completes it renders the empty summary, and
            // once the response is stored it rebuilds from parsed data.
            refreshSummary();
            // The loading wheels are hidden after each refresh, both here and in the fetch
            // callback.
            setWheelsVisible(false);

        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Any pending loadTask is cancelled before super.onDestroy. A failure here is only logged.
        try {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only screens in the multi-order flow get a menu item. With three orders, indices 0 and 1
        // show Next and index 2 shows Done. A single order (index 0, size 1) gets neither.
        if (orderIndex >= 0) {
            if (orderIndex < cartOrders.size() - 1) {
                NavigationUtils.CommonMenuCreation(menu, R.string.TXT_NEXT,
                        -1);
            } else if (cartOrders.size() > 1) {
                NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up from the first order of a flow clears the stored orders before leaving.
        if (item.getItemId() == android.R.id.home) {
            if (orderIndex == 0) {
                Cart.getInstance().clearOrders();
            }
            this.onBackPressed();
        } else if (item.getItemId() == R.id.navigate_next) {
            // Next opens the following order in a new activity, passing that order's id and index
            // + 1.
            if (orderIndex < cartOrders.size() - 1) {
                Intent order_confirm_intent = new Intent(
                        NavigationUtils.getCurrentContext(),
                        OrderSummaryActivity.class);
                order_confirm_intent.putExtra("orderId", cartOrders.get(
                        orderIndex + 1).getShoppingCart().orderId);
                order_confirm_intent.putExtra("orderIndex", orderIndex + 1);
                startActivity(order_confirm_intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else { // navigate to home
                // Past the last order, the stored orders are cleared and the app returns to
                // StartActivity.
                Cart.getInstance().clearOrders();
                Intent intent = new Intent(this, StartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // CLEAR_TOP removes activities above an existing StartActivity, so back does not
                // return to these summaries.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadOrder(String orderId) {
        // The dialog is reused if it still exists. Only title and message are reset before showing
        // it.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.TXT_PAYMENT_PROCESSING);
        progressDialog.setMessage(LocaleUtils
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        // promoCode is reset so that an order without a promoCode key shows no promo line.
        promoCode = "";
        JallaTorApi.getsInstance().getOrder(orderId,
                new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // On success the order steps run in this sequence: dismiss the dialog,
                        // keep the raw response for payments, parse it, render it, then hide the
                        // wheels. refreshSummary needs the parsed fields.
                        dismissOrderDialog();
                        orderResponse = response;
                        populateOrder(response);
                        refreshSummary();
                        setWheelsVisible(false);
                    }

                    @Override
                    public void onError(JSONObject errorObj) {
                        // On error the dialog is closed and the server's message from
                        // NetworkRequests.MESSAGE_KEY is shown. cartSummary stays empty.
                        dismissOrderDialog();
                        ToastMaker.makeText(
                                OrderSummaryActivity.this,
                                errorObj.optString(NetworkRequests.MESSAGE_KEY),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void dismissOrderDialog() {
        // Nothing is done while the activity is finishing. Otherwise the dialog is dismissed and
        // set to null, and any exception from that is printed and ignored.
        if (this.isFinishing()) {
            return;
        }
        try {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the order JSON into cartSummary and the fields. A JSONException from a required key
     * stops parsing at that point and leaves what was already set.
     */
    private void populateOrder(JSONObject response) {
        try {
            cartSummary.shippingInfo.name = response
                    .optString("shipping_name");
            // A colon is appended only to a non-empty name. For example, "Standard" becomes
            // "Standard:", while an empty name stays empty so the shipMethod label is used
            // instead.
            if (!TextUtils.isEmpty(cartSummary.shippingInfo.name)) {
                cartSummary.shippingInfo.name += ":";
            }
            cartSummary.shippingInfo.text = response
                    .optString("shipping_text");
            JSONObject shippingTime = response
                    .optJSONObject("shipping_time");
            // shipping_time is optional. When present, its min and max become the day range.
            if (shippingTime != null) {
                cartSummary.shippingInfo.minDays = shippingTime
                        .optInt("min");
                cartSummary.shippingInfo.maxDays = shippingTime
                        .optInt("max");
            }
            cartSummary.orderCompleteTitle = response
                    .optString("order_complete_title");
            cartSummary.orderCompleteMessage = response
                    .optString("order_complete_message");
            cartSummary.source = response.optString("from");
            // Each numeric total is read only when its key is present and not null. Absent keys
            // keep the OrderSummary's existing values.
            if (!response.isNull("voucher"))
                cartSummary.voucherAmount = (float) response
                        .getDouble("voucher");
            if (!response.isNull("subtotal"))
                cartSummary.subtotal = (float) response
                        .getDouble("subtotal");
            if (!response.isNull("subtotal_without_code"))
                cartSummary.subtotalWithoutCode = (float) response
                        .getDouble("subtotal_without_code");
            if (!response.isNull("tax"))
                cartSummary.tax = (float) response.getDouble("tax");
            if (!response.isNull("tax_without_code"))
                cartSummary.taxWithoutCode = (float) response
                        .getDouble("tax_without_code");
            if (!response.isNull("shipping"))
                cartSummary.shipping = (float) response
                        .getDouble("shipping");
            if (!response.isNull("shipping_without_code"))
                cartSummary.shippingWithoutCode = (float) response
                        .getDouble("shipping_without_code");
            if (!response.isNull("total"))
                cartSummary.total = (float) response.getDouble("total");
            // The VAT rate goes into note, the fee into extraAmount and the number into remark.
            // refreshSummary shows them together when extraAmount is positive.
            if (!response.isNull("vat_rate"))
                cartSummary.note = response.getString("vat_rate");
            if (!response.isNull("vat_fee")) {
                cartSummary.extraAmount = (float) response
                        .getDouble("vat_fee");
            }
            if (!response.isNull("vat_number")) {
                cartSummary.remark = response.getString("vat_number");
            }
            // grossTotal is the price before codes. For example, subtotal 20 + shipping 5 + tax 2
            // gives 27. refreshSummary compares it with total to decide whether a discount line
            // appears.
            cartSummary.grossTotal = cartSummary.subtotalWithoutCode
                    + cartSummary.shippingWithoutCode + cartSummary.tax;

            // The discount amount and title default to 0 and null when absent, so no custom
            // discount title is shown.
            if (!response.isNull("sss_discount")) {
                cartSummary.sssDiscount = (float) response
                        .optDouble("sss_discount");
            } else {
                cartSummary.sssDiscount = 0f;
            }
            if (!response.isNull("discount_title")) {
                cartSummary.discountTitle = response
                        .optString("discount_title");
            } else {
                cartSummary.discountTitle = null;
            }

            // voucher and giftcard are also read as strings. For example, "2.50" becomes 2.5 and
            // an empty string leaves the field unchanged.
            if (response.has("voucher")) {
                String value = response.getString("voucher");
                if (value != null && !value.isEmpty()) {
                    voucherAmount = Float.valueOf(value);
                }
            }
            if (response.has("giftcard")) {
                String value = response.getString("giftcard");
                if (value != null && !value.isEmpty()) {
                    giftCardAmount = Float.valueOf(value);
                }
            }

            // orderState is required. A missing key throws JSONException, which is caught below,
            // so nothing after this line is parsed.
            orderState = response.getString("orderState");

            // Cases: deliveryNo present sets trackingNumber and true. deliveryNos with entries
            // gives false, and exactly one entry also becomes trackingNumber. An empty
            // deliveryNos, or neither key, gives true.
            boolean hasTrackingInfo = false;
            if (!response.isNull("deliveryNo")) {
                trackingNumber = response.getString("deliveryNo");
                hasTrackingInfo = true;
            } else if (!response.isNull("deliveryNos")) {
                JSONArray nos = response.getJSONArray("deliveryNos");
                for (int j = 0; j < nos.length(); j++) {
                    String no = nos.getString(j);
                    this.deliveryNumbers.add(no);
                }
                if (nos.length() == 1) {
                    trackingNumber = nos.getString(0);
                }
                if (nos.length() > 0) {
                    hasTrackingInfo = false;
                } else {
                    hasTrackingInfo = true;
                }
            } else {
                hasTrackingInfo = true;
            }

            // An order counts as shipped only if its state contains "Shipped" and it either has a
            // non-empty trackingNumber or hasTrackingInfo is false.
            if (orderState.contains("Shipped")) {
                if ((trackingNumber != null && trackingNumber.length() > 0)
                        || !hasTrackingInfo) {
                    isShipped = true;
                }
            }

            if (!response.isNull("shipMethod")) {
                // The ship method gets a trailing colon. It is used as the shipping title when the
                // response has no shipping_name.
                shipMethodLabel = response.getString("shipMethod") + ":";
            }
            if (!response.isNull("promoCode")) {
                promoCode = response.getString("promoCode");
            }
            // orderID and date_ordered are required. They feed the ID label, the title, the track
            // URL and the invoice file name.
            orderId = response.getString("orderID");
            orderDate = response.getString("date_ordered");

            // items maps a response size key to product data. Each key is converted to a detail
            // type before its entries go into cartItems.
            if (response.has("items")) {
                JSONObject items = response.getJSONObject("items");
                if (items.length() > 0) {
                    JSONArray keys = items.names();

                    // The free size controller's product type names the map key for free rows that
                    // are not upsells. refreshSummary reads that key back as "Free" plus the free
                    // product type.
                    ProductController.SizeController sc = ProductController
                            .sharedController().getFreeSizeController();
                    for (int i = 0; i < keys.length(); i++) {
                        String type = keys.getString(i);
                        String detailType = ProductController
                                .convertFromResponseSizeKey(type);
                        JSONObject productData = items
                                .getJSONObject(type);
                        // The paid count is total minus free. For example, qty 5 with free 2
                        // produces a free row of 2 and a paid row of 3.
                        int free = productData.getInt("free");
                        int qty = productData.getInt("qty") - free;
                        // Easel types get one entry under the detail type with the paid count.
                        // They skip the free/paid split, and the loop moves to the next key.
                        if (ProductController.isEaselType(detailType)) {
                            CartItem ci = new CartItem();
                            ci.quantity = qty;
                            ci.price = (float) productData
                                    .getDouble("price");
                            ci.discountPrice = (float) productData
                                    .getDouble("discount_price");
                            ci.amount = (float) productData
                                    .getDouble("amount");
                            ci.discountAmount = (float) productData
                                    .getDouble("discount_amount");
                            ci.voucher = (float) productData
                                    .getDouble("voucher");
                            ci.sortIndex = productData.optInt("item_sort_index", 0);
                            ci.upsold = productData.optBoolean("upsold");
                            ci.sizeKey = detailType;
                            ci.size = productData.optString("size");
                            ci.depth = productData.optString("depth");
                            ci.cancelled = JsonUtils.optBoolean(productData,
                                    "is_cancelled", false);
                            ci.group = productData.optString("group");
                            OrderSummary.parseCSIShippings(productData, ci);
                            cartSummary.cartItems.put(ci.sizeKey, ci);
                            recordUpsellType(type);
                            continue;
                        }
                        // Free item which belongs to some product
                        // order.
                        if (free > 0) {
                            // The free part becomes its own entry. sizeKey drops "Free" from the
                            // detail type, so "FreeX" becomes "X".
                            CartItem ci = new CartItem();
                            ci.quantity = free;
                            ci.isFree = true;
                            ci.sizeKey = detailType.replace("Free", "");
                            ci.caption = productData.optString("caption");
                            ci.price = (float) productData
                                    .getDouble("price");
                            ci.discountPrice = (float) productData
                                    .getDouble("discount_price");
                            ci.amount = (float) productData
                                    .getDouble("amount");
                            ci.discountAmount = (float) productData
                                    .getDouble("discount_amount");
                            ci.voucher = (float) productData
                                    .getDouble("voucher");
                            ci.upsold = productData.optBoolean("upsold");
                            ci.sortIndex = productData.optInt("item_sort_index", 0);
                            ci.cancelled = JsonUtils.optBoolean(productData,
                                    "is_cancelled", false);
                            ci.size = productData.optString("size");
                            ci.depth = productData.optString("depth");
                            ci.group = productData.optString("group");
                            OrderSummary.parseCSIShippings(productData, ci);
                            // A free non-upsell item is stored under "Free" plus the free product
                            // type. A free upsell item keeps its own key with "_free" added and
                            // every price zeroed, so it renders as FREE.
                            if (!UpsellManager.getInstance()
                                    .isUpsellProductType(type)) {
                                cartSummary.cartItems.put("Free" + sc.productType, ci);
                            } else {
                                ci.sizeKey += "_free";
                                ci.discountPrice = 0f;
                                ci.price = 0f;
                                ci.discountAmount = 0f;
                                ci.amount = 0f;
                                cartSummary.cartItems.put(ci.sizeKey, ci);
                            }
                        }
                        // Paid item which belongs to the product type.
                        if (qty > 0) {
                            // The paid part is stored under the detail type. An earlier entry with
                            // the same key is overwritten.
                            CartItem ci = new CartItem();
                            ci.quantity = qty;
                            ci.price = (float) productData
                                    .getDouble("price");
                            ci.discountPrice = (float) productData
                                    .getDouble("discount_price");
                            ci.amount = (float) productData
                                    .getDouble("amount");
                            ci.discountAmount = (float) productData
                                    .getDouble("discount_amount");
                            ci.voucher = (float) productData
                                    .getDouble("voucher");
                            ci.sortIndex = productData.optInt("item_sort_index", 0);
                            ci.upsold = productData.optBoolean("upsold");
                            ci.sizeKey = detailType;
                            ci.size = productData.optString("size");
                            ci.depth = productData.optString("depth");
                            ci.caption = productData.optString("caption");
                            ci.cancelled = JsonUtils.optBoolean(productData,
                                    "is_cancelled", false);
                            ci.group = productData.optString("group");
                            OrderSummary.parseCSIShippings(productData, ci);
                            cartSummary.cartItems.put(detailType, ci);
                        }
                        // The upsell flags are updated for every key, whether or not it produced
                        // an entry.
                        recordUpsellType(type);
                    }
                    // Entries are sorted once after every key has been added.
                    OrderSummary.sortCartSummaryItem(cartSummary.cartItems);
                }
            }
            try {
                if ((cartSummary != null)
                        && (cartSummary.cartItems != null)) {
                    // pendingFlag is true only when no item is uncancelled. An empty item map also
                    // leaves it true. refreshSummary then shows prices instead of FREE labels.
                    boolean allCancelled = true;
                    Iterator<CartItem> iter = cartSummary.cartItems
                            .values().iterator();
                    while (iter.hasNext()) {
                        CartItem item = iter.next();
                        if (!item.cancelled) {
                            allCancelled = false;
                            break;
                        }
                    }
                    cartSummary.pendingFlag = allCancelled;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // If the check fails, the summary is treated as not pending.
                cartSummary.pendingFlag = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The else-if chain sets at most one flag per key, in the listed sequence. A dynamic type also
     * sets the canvas flag when McActivityManager reports isMcRibDeluxe or isMcRib.
     */
    private void recordUpsellType(String productId) {
        if (MyDealsFacade.isDynamicUpsellType(productId)) {
            hasDynamicUpsell = true;
            if (McActivityManager.isMcRibDeluxe() || McActivityManager.isMcRib()) {
                hasCanvasUpsell = true;
            }
        } else if (MyDealsFacade.isCanvasUpsellType(productId)) {
            hasCanvasUpsell = true;
        } else if (MyDealsFacade.isBlanketUpsellType(productId)) {
            hasBlanketUpsell = true;
        } else if (MyDealsFacade.isMaskUpsellType(productId)) {
            hasMaskUpsell = true;
        } else if (MyDealsFacade.isPopSocketUpsellType(productId)) {
            hasPopSocketUpsell = true;
        } else if (MyDealsFacade.isPillowUpsellType(productId)) {
            hasPillowUpsell = true;
        }
    }

    /**
     * INVISIBLE is used rather than GONE, so the total rows keep their layout when the wheels are
     * hidden.
     */
    private void setWheelsVisible(boolean visible) {
        findViewById(R.id.wheelShipping).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelTax).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelDiscounttotal).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelGrandtotal).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds or updates one item row keyed by productType. Calling it again with the same key
     * rebinds the existing row, so repeated refreshes never duplicate rows.
     */
    private void addItemRow(int qty, String productType, String productName, final String size, final String depth, String sz1, String sz2,
                            String sz3, String sz4, boolean cancelled, String group, List<ShippingOption> shippingOptions, boolean isMainList) {
        if (itemLayouts.containsKey(productType)) {
            LinearLayout layout = itemLayouts.get(productType);
            if (layout != null) {
                bindItemRow(layout, qty, productType, productName, sz1, sz2, sz3, sz4, cancelled);
            }
        } else {
            LinearLayout mainViewLayout = (LinearLayout) findViewById(R.id.cart_items_datail);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout itemLayout;
            // Orders flagged isMcRibOrder use a layout with size and depth labels. Size is shown
            // and depth is hidden. Other orders use the common item layout.
            if (isMcRibOrder) {
                itemLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.mcrib_upsell_cart_item_linearlayout, null);
                // initialize depth size view for upsell mcrib.
                TextView lblCommonSize = (TextView) itemLayout.findViewById(R.id.lblCommonSize);
                lblCommonSize.setText(size);
                TextView lblCommonDepth = (TextView) itemLayout.findViewById(R.id.lblCommonDepth);
                lblCommonDepth.setText(depth);
                lblCommonDepth.setVisibility(View.GONE);
            } else {
                itemLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.common_cart_item_linearlayout, null);
            }
            // The row is inflated without a parent, so it has no layout params until addView gives
            // it LinearLayout defaults. The cast on the next lines relies on that sequence.
            mainViewLayout.addView(itemLayout);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
            params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            // The side margins are 15dp converted to pixels. For example, density 2.0 gives 30px.
            params.leftMargin = (int) (15 * metrics.density);
            params.rightMargin = (int) (15 * metrics.density);
            itemLayout.setLayoutParams(params);

            bindItemRow(itemLayout, qty, productType, productName, sz1, sz2, sz3, sz4, cancelled);
            // Recording the row here lets later refreshes find and rebind it instead of inflating
            // again.
            itemLayouts.put(productType, itemLayout); // add new layout to the
            // map.
        }
    }

    /**
     * Writes quantity, name and two price strings into a row. sz1 goes to the unit price label and
     * sz2 to the amount label. Any view the layout lacks is skipped.
     */
    private void bindItemRow(LinearLayout layout, int qty, String productType, String productName,
                             String sz1, String sz2, String sz3, String sz4, boolean cancelled) {
        if (layout == null) {
            return;
        }

        TextView lblRC = (TextView) layout.findViewById(R.id.lbCommonCount);
        if (lblRC != null) {
            lblRC.setText(String.valueOf(qty));
        }

        TextView lblN = (TextView) layout.findViewById(R.id.lblCommonSizeTitle);
        if (lblN != null) {
            // Line breaks in the product name become spaces. For example, "Large\nPrint" shows as
            // "Large Print".
            productName = productName.replace("\n", " ");
            lblN.setText(productName);
        }
        if (lblN != null) {
            String sizeText = productName.replace("\n", " ");
            int length = sizeText.length();
            // Names longer than 15 characters may wrap to two lines. For example, "Large Print"
            // (11 characters) keeps the default line limit.
            if (length > 15) {
                lblN.setMaxLines(2);
            }
            lblN.setText(sizeText);
        }
        TextView lblPP = (TextView) layout.findViewById(R.id.lblCommonPrice);
        if (lblPP != null) {
            // The price turns red when it equals the FREE string, ignoring case.
            lblPP.setText(sz1);
            if (sz1.compareToIgnoreCase(getResources().getString(
                    R.string.strFREE)) == 0)
                lblPP.setTextColor(getResources().getColor(R.color.clrRed));
        }

        TextView lblTPP = (TextView) layout.findViewById(R.id.lblCommonAmount);
        if (lblTPP != null) {
            // A cancelled item shows the cancelled text in place of the amount, in red. A FREE
            // amount is red as well.
            lblTPP.setText(cancelled ? LocaleUtils
                    .getString(R.string.TXT_CANCELLED) : sz2);
            if (sz2.compareToIgnoreCase(getResources().getString(
                    R.string.strFREE)) == 0 || cancelled)
                lblTPP.setTextColor(getResources().getColor(R.color.clrRed));
        }

    }

    /**
     * Renders cartSummary and the stored response into the screen. It runs on each resume and
     * after each successful fetch, so every step has to tolerate being repeated with the same
     * data.
     */
    private void refreshSummary() {
        // The order is flagged isMcRibOrder when the source is non-empty and an item has a size or
        // depth. Only the first such item is checked, because the loop stops there.
        if ((cartSummary != null) && (cartSummary.cartItems != null)
                && (cartSummary.cartItems.size() > 0)) {
            for (Map.Entry<String, CartItem> itemEntry : cartSummary.cartItems
                    .entrySet()) {
                if (itemEntry.getValue() == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(cartSummary.source)
                        && (!TextUtils.isEmpty(itemEntry.getValue().size) || !TextUtils
                        .isEmpty(itemEntry.getValue().depth))) {
                    isMcRibOrder = true;
                    // These four sources clear the flag again, so their orders use the common
                    // layout.
                    if ("mcmask".equals(cartSummary.source)
                            || "mcpopsocket".equals(cartSummary.source)
                            || TextUtils.equals("mckeychain", cartSummary.source)
                            || TextUtils.equals("mcplayingcard", cartSummary.source)) {
                        isMcRibOrder = false;
                    }
                    break;
                }
            }
        }
        // For flagged orders the total block is swapped for another layout. The tax views are
        // looked up again because removeAllViews discarded the old ones.
        if (isMcRibOrder) {
            findViewById(R.id.common_order_title).setVisibility(View.GONE);
            findViewById(R.id.mcrib_order_title).setVisibility(View.VISIBLE);

            // inflate mcrib total.
            ViewGroup parent = (ViewGroup) findViewById(R.id.container_total);
            parent.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.mcrib_order_summary_total, null, false);
            parent.addView(view);

            taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
            taxLayout.setVisibility(View.GONE);
            taxView = (TextView) findViewById(R.id.lblTax);
            View mcOrderTitleView = findViewById(R.id.mcrib_order_title);
            TextView depthTitle = (TextView) mcOrderTitleView.findViewById(R.id.header_depth);
            depthTitle.setVisibility(View.GONE);
        }

        // Shown for any price at or below 0.001.
        String free = getResources().getString(R.string.strFREE);
        // Standard rows follow the order of productTypes. The free product type first renders its
        // "Free" entry, with FREE in every price, and then its paid entry.
        for (ProductController.SizeController element : productTypes) {
            String productType = element.productType;
            if (productType
                    .compareToIgnoreCase(ProductController.sharedController()
                            .getFreeProductType()) == 0) {
                if (cartSummary.cartItems.containsKey("Free" + productType)) {
                    CartItem ci = cartSummary.cartItems.get("Free"
                            + productType);
                    if (ci.quantity > 0) {
                        String productName = ProductController
                                .sharedController().getSizeController(ci.sizeKey).displayName;
                        addItemRow(ci.quantity, "Free" + productType,
                                productName, ci.size, ci.depth, free, free, free, free, ci.cancelled, ci.group, ci.shippings, !ci.upsold);
                    }
                }
                if (cartSummary.cartItems.containsKey(productType)) {
                    CartItem ci = cartSummary.cartItems
                            .get(productType);
                    if (ci.quantity > 0) {
                        String productName = ProductController
                                .sharedController().getSizeController(ci.sizeKey).displayName;
                        // Each price shows FREE at or below 0.001, otherwise the regional price.
                        // For example, 0.0009 shows FREE and 4.99 shows the formatted 4.99.
                        String szdp = (ci.discountPrice <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.discountPrice);
                        String szda = (ci.discountAmount <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.discountAmount);
                        String szp = (ci.price <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.price);
                        String sza = (ci.amount <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.amount);
                        addItemRow(ci.quantity, productType, productName,
                                ci.size,
                                ci.depth,
                                szdp,
                                szda,
                                szp,
                                sza,
                                ci.cancelled, ci.group, ci.shippings, !ci.upsold);
                    }
                }
            } else {
                // Every other product type renders only its paid entry, keyed by the type itself.
                if (cartSummary.cartItems.containsKey(productType)) {
                    CartItem ci = cartSummary.cartItems
                            .get(productType);
                    if (ci.quantity > 0) {
                        String productName = ProductController
                                .sharedController().getSizeController(ci.sizeKey).displayName;
                        String szdp = (ci.discountPrice <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.discountPrice);
                        String szda = (ci.discountAmount <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.discountAmount);
                        String szp = (ci.price <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.price);
                        String sza = (ci.amount <= (float) 0.001) ? free
                                : LocaleUtils.getRegionPrice(ci.amount);
                        addItemRow(ci.quantity, productType, productName,
                                ci.size,
                                ci.depth,
                                szdp,
                                szda,
                                szp,
                                sza, ci.cancelled, ci.group, ci.shippings, !ci.upsold);
                    }
                }
            }
        }
        // Dynamic row: upsell items
        String[] objects = cartSummary.cartItems.keySet().toArray(new String[0]);
        // The keys are copied once into objects, and both upsell passes below walk this copy.
        CartItem ci = null;
        // First pass: upsell keys whose item is not upsold get their own row. sizeKey is replaced
        // by the upsell name, and that name is used when the caption is empty.
        for (int idx = 0; idx < objects.length; idx++) { // Original
            // upsell items.
            ci = cartSummary.cartItems.get(objects[idx]);
            if (!ci.upsold
                    && (MyDealsFacade.isFrameUpsellType(objects[idx])
                    || MyDealsFacade.isGiftBoxUpsellType(objects[idx])
                    || MyDealsFacade.isCanvasUpsellType(objects[idx])
                    || MyDealsFacade.isTShirtUpsellType(objects[idx])
                    || MyDealsFacade.isPillowUpsellType(objects[idx])
                    || MyDealsFacade.isPlateUpsellType(objects[idx])
                    || MyDealsFacade.isWallFrameUpsellType(objects[idx])
                    || MyDealsFacade.isPosterUpsellType(objects[idx])
                    || MyDealsFacade.isMugUpsellType(objects[idx])
                    || MyDealsFacade.isAcrylicUpsellType(objects[idx])
                    || MyDealsFacade.isOrnamentUpsellType(objects[idx])
                    || MyDealsFacade.isJournalUpsellType(objects[idx])
                    || MyDealsFacade.isGroceryUpsellType(objects[idx])
                    || MyDealsFacade.isPuzzleUpsellType(objects[idx])
                    || MyDealsFacade.isMagnetUpsellType(objects[idx])
                    || MyDealsFacade.isBlanketUpsellType(objects[idx])
                    || MyDealsFacade.isMaskUpsellType(objects[idx])
                    || MyDealsFacade.isDynamicUpsellType(objects[idx])
                    || MyDealsFacade.isPopSocketUpsellType(objects[idx])
                    || MyDealsFacade.isToteUpsellType(objects[idx])
                    || MyDealsFacade.isFreeTileUpsellType(objects[idx])
                    || MyDealsFacade.isWoodenHeartType(objects[idx])
                    || MyDealsFacade.isPhotoBundleType(objects[idx]))) {
                ci.sizeKey = MyDealsFacade.getInstance().getUpsellName(
                        objects[idx]);
                String productName = ci.caption;
                if (TextUtils.isEmpty(productName)) {
                    productName = ci.sizeKey;
                }
                String szdp = (ci.discountPrice <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(ci.discountPrice);
                String szda = (ci.discountAmount <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(ci.discountAmount);
                String szp = (ci.price <= (float) 0.001) ? free : LocaleUtils
                        .getRegionPrice(ci.price);
                String sza = (ci.amount <= (float) 0.001) ? free : LocaleUtils
                        .getRegionPrice(ci.amount);
                addItemRow(ci.quantity, objects[idx], productName, ci.size,
                        ci.depth, szdp, szda, szp, sza, ci.cancelled, ci.group, ci.shippings, !ci.upsold);
            }
        }
        // dynamic upsells: bundles
        Map<String, CartItem> bundles = new LinkedHashMap<String, CartItem>();
        // Second pass: upsold upsell keys, which also include easel types, are collected into
        // bundles under their original key.
        for (int idx = 0; idx < objects.length; idx++) { // But, fold other
            // upsell items.
            ci = cartSummary.cartItems.get(objects[idx]);
            if (ci.upsold
                    && (MyDealsFacade.isFrameUpsellType(objects[idx])
                    || MyDealsFacade.isEaselUpsellType(objects[idx])
                    || MyDealsFacade.isGiftBoxUpsellType(objects[idx])
                    || MyDealsFacade.isCanvasUpsellType(objects[idx])
                    || MyDealsFacade.isTShirtUpsellType(objects[idx])
                    || MyDealsFacade.isPillowUpsellType(objects[idx])
                    || MyDealsFacade.isPlateUpsellType(objects[idx])
                    || MyDealsFacade.isWallFrameUpsellType(objects[idx])
                    || MyDealsFacade.isPosterUpsellType(objects[idx])
                    || MyDealsFacade.isMugUpsellType(objects[idx])
                    || MyDealsFacade.isAcrylicUpsellType(objects[idx])
                    || MyDealsFacade.isOrnamentUpsellType(objects[idx])
                    || MyDealsFacade.isJournalUpsellType(objects[idx])
                    || MyDealsFacade.isGroceryUpsellType(objects[idx])
                    || MyDealsFacade.isPuzzleUpsellType(objects[idx])
                    || MyDealsFacade.isMagnetUpsellType(objects[idx])
                    || MyDealsFacade.isBlanketUpsellType(objects[idx])
                    || MyDealsFacade.isMaskUpsellType(objects[idx])
                    || MyDealsFacade.isDynamicUpsellType(objects[idx])
                    || MyDealsFacade.isPopSocketUpsellType(objects[idx])
                    || MyDealsFacade.isToteUpsellType(objects[idx])
                    || MyDealsFacade.isFreeTileUpsellType(objects[idx])
                    || MyDealsFacade.isWoodenHeartType(objects[idx])
                    || MyDealsFacade.isPhotoBundleType(objects[idx]))) {
                MyDealsFacade.getInstance().getUpsellDetailFor(objects[idx]);
                CartItem bundleItem = bundles.get(objects[idx]);
                if (bundleItem == null) {
                    bundleItem = new CartItem();
                }
                int lastQuantity = ci.quantity;
                // Quantity and amounts are added up while unit prices and text fields take the
                // latest item. Because the keys come from one key set, each bundle starts from a
                // new CartItem.
                bundleItem.quantity += ci.quantity;
                bundleItem.discountAmount += ci.discountAmount;
                bundleItem.amount += ci.amount;
                bundleItem.discountPrice = ci.discountPrice;
                bundleItem.price = ci.price;
                bundleItem.cancelled = ci.cancelled;
                bundleItem.caption = ci.caption;
                bundleItem.size = ci.size;
                bundleItem.depth = ci.depth;
                // A bundle without a size key takes the item's map key.
                if ((bundleItem.sizeKey == null)
                        || (bundleItem.sizeKey != null && bundleItem.sizeKey
                        .length() <= 0)) {
                    bundleItem.sizeKey = objects[idx];
                }
                bundleItem.group = ci.group;
                bundleItem.shippings = ci.shippings;
                bundleItem.upsold = ci.upsold;

                bundles.put(objects[idx], bundleItem);
            }
        }
        // Bundles render under their original key, so a key already used by a first-pass row
        // rebinds that same row.
        if (bundles.size() > 0) {
            Set<String> keys = bundles.keySet();
            for (String bundle : keys) {
                CartItem item = bundles.get(bundle);
                String productName = item.caption;
                String szdp = (item.discountPrice <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(item.discountPrice);
                String szda = (item.discountAmount <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(item.discountAmount);
                String szp = (item.price <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(item.price);
                String sza = (item.amount <= (float) 0.001) ? free
                        : LocaleUtils.getRegionPrice(item.amount);
                addItemRow(item.quantity, bundle, productName, item.size,
                        item.depth, szdp, szda, szp, sza, item.cancelled, item.group, item.shippings, !item.upsold);
            }
        }

        // A subtotal at or below 0.0001 shows FREE in red unless the summary is pending. A pending
        // summary always shows the price.
        if ((cartSummary.subtotalWithoutCode <= 0.0001f)
                && (!cartSummary.pendingFlag)) {
            ((TextView) findViewById(R.id.lblSubtotal))
                    .setText(R.string.free);
            ((TextView) findViewById(R.id.lblSubtotal))
                    .setTextColor(ContextCompat.getColor(this,
                            R.color.clrRed));
        } else {
            ((TextView) findViewById(R.id.lblSubtotal))
                    .setText(LocaleUtils
                            .getRegionPrice(cartSummary.subtotalWithoutCode));
            ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat
                    .getColor(this, android.R.color.tertiary_text_light));
        }

        // Shipping follows the same FREE rule as the subtotal, and setPriceText fills the label.
        if (cartSummary.shipping <= 0.0001f && (!cartSummary.pendingFlag)) {
            setPriceText(
                    R.id.lblShipping,
                    getResources().getString(R.string.free));
            ((TextView) findViewById(R.id.lblShipping))
                    .setTextColor(ContextCompat.getColor(this,
                            R.color.clrRed));
        } else {
            setPriceText(
                    R.id.lblShipping,
                    LocaleUtils.getRegionPrice(cartSummary.shipping));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(ContextCompat
                    .getColor(this, android.R.color.tertiary_text_light));
        }
        // Flagged orders have no original shipping price. A saving below 0.001 hides it. Otherwise
        // setStrikeOrHide shows the pre-code price struck through, or hides it when it matches the
        // current label. In the pending case the label stays invisible.
        if (isMcRibOrder) {
            findViewById(R.id.lblShippingOrg).setVisibility(View.GONE);
        } else if ((cartSummary.shippingWithoutCode - cartSummary.shipping) < 0.001f) {
            findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
        } else if (cartSummary.pendingFlag) {
            findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
            setStrikeOrHide(R.id.lblShippingOrg,
                    R.id.lblShipping,
                    LocaleUtils
                            .getRegionPrice(cartSummary.shippingWithoutCode));
        } else {
            findViewById(R.id.lblShippingOrg).setVisibility(View.VISIBLE);
            setStrikeOrHide(R.id.lblShippingOrg,
                    R.id.lblShipping,
                    LocaleUtils
                            .getRegionPrice(cartSummary.shippingWithoutCode));
        }
        // Tax appears only in the US locale, and only when it is not exactly zero.
        if (LocaleUtils.isUS()) {
            if (Float.compare(cartSummary.tax, 0f) == 0) {
                taxLayout.setVisibility(View.GONE);
            } else {
                taxLayout.setVisibility(View.VISIBLE);
                taxView.setText(LocaleUtils
                        .getRegionPrice(cartSummary.tax));
            }
        }

        // The discount line uses grossTotal minus total, without the shipping saving already shown
        // struck through. For example, subtotal 20, shipping 5→0, tax 2 and total 18 give a saving
        // of 27 − 18 − 5 = 4.
        if ((cartSummary.grossTotal - cartSummary.total) < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            float actualSaving = Math.abs(cartSummary.subtotalWithoutCode
                    + cartSummary.shippingWithoutCode + cartSummary.tax
                    - cartSummary.total
                    - (cartSummary.shippingWithoutCode - cartSummary.shipping));
            if (actualSaving < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblDiscounttotal))
                        .setText("-"
                                + LocaleUtils.getRegionPrice(actualSaving));
            }
        }

        ((TextView) findViewById(R.id.lblGrandtotal))
                .setText(LocaleUtils.getRegionPrice(cartSummary.total));

        // The VAT block appears only for a positive fee. It shows the rate in parentheses, the VAT
        // number and the fee.
        ConstraintLayout vatLayout = (ConstraintLayout) findViewById(R.id.cl_vat);
        if (cartSummary.extraAmount > 0) {
            vatLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_vat_rate)).setText("(" + cartSummary.note + ")");
            ((TextView) findViewById(R.id.tv_vat_number)).setText(cartSummary.remark);
            ((TextView) findViewById(R.id.tv_vat_fee)).setText(LocaleUtils.getRegionPrice(cartSummary.extraAmount));

        } else {
            vatLayout.setVisibility(View.GONE);
        }


        // Voucher and gift card deductions each appear only above 0.001, prefixed with "- ".
        if (voucherAmount > 0.001) {
            findViewById(R.id.order_summary_voucher).setVisibility(View.VISIBLE);
            setLabelText(R.id.cc_voucher, "- "
                    + LocaleUtils.getRegionPrice(voucherAmount));
        } else {
            findViewById(R.id.order_summary_voucher).setVisibility(View.GONE);
        }

        if (giftCardAmount > 0.001) {
            findViewById(R.id.order_summary_giftcard).setVisibility(View.VISIBLE);
            setLabelText(R.id.cc_giftcard, "- "
                    + LocaleUtils.getRegionPrice(giftCardAmount));
        } else {
            findViewById(R.id.order_summary_giftcard).setVisibility(View.GONE);
        }
        // Payment rows are cleared first, so repeated refreshes rebuild the list instead of
        // appending to it.
        LinearLayout paymentMethodItemLayout = (LinearLayout) findViewById(R.id.payment_method_layout);
        paymentMethodItemLayout.removeAllViews();
        if (orderResponse != null) {
            JSONArray array = orderResponse.optJSONArray("payments");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        JSONObject payment = array.getJSONObject(i);
                        // "gw" entries only fill the wallet fields and "voucher" entries are
                        // skipped. Neither becomes a row. An entry that throws is skipped and the
                        // loop continues.
                        String type = payment.optString("ptype");
                        if (type != null
                                && (type.equalsIgnoreCase("gw") || type.equalsIgnoreCase("voucher"))) {
                            if (type.equalsIgnoreCase("gw")) {
                                googleWalletAccount = payment
                                        .optString("google_wallet_account");
                                googleWalletDescription = payment
                                        .optString("google_wallet_description");
                                googleWalletAmount = (float) payment
                                        .optDouble("amount");
                            }
                            continue;
                        }
                        LinearLayout paymentItemLayout = createPaymentRow(payment);
                        if (paymentItemLayout != null) {
                            paymentItemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            paymentMethodItemLayout.addView(paymentItemLayout);
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }
        // A non-empty wallet account hides the payment rows and shows the wallet layout with the
        // account in lower case, its description and the amount.
        View googleWallLayout = findViewById(R.id.google_wallet_layout);
        if (this.googleWalletAccount == null || this.googleWalletAccount.isEmpty()) {
            paymentMethodItemLayout.setVisibility(View.VISIBLE);
            googleWallLayout.setVisibility(View.GONE);

        } else {
            paymentMethodItemLayout.setVisibility(View.GONE);
            googleWallLayout.setVisibility(View.VISIBLE);
            this.setPriceText(R.id.text_username, googleWalletAccount.toLowerCase());
            this.setPriceText(R.id.text_payment_descriptions, googleWalletDescription);
            ((TextView) findViewById(R.id.cc_grand_total_wallet))
                    .setText("- " + LocaleUtils.getRegionPrice(googleWalletAmount));
        }

        // Outside a multi-order flow the title is set to orderState and then, under the same
        // condition below, to orderDate. The date is the title that remains.
        if ((orderIndex < 0) || (cartOrders == null) || cartOrders.size() < 1) {
            setTitle(orderState);
        }
        TextView lblOrderID = (TextView) findViewById(R.id.lblOrderID);
        TextView lblOrderDate = (TextView) findViewById(R.id.lblOrderDate);
        // Before the fetch returns, orderId is empty, so the label shows just "#".
        lblOrderID.setText("#" + orderId);
        lblOrderDate.setText(orderDate);
        // multiple or single orders keep the title set in onCreate
        if ((orderIndex < 0) || (cartOrders == null) || cartOrders.size() < 1) {
            setTitle(orderDate);
        }

        // The shipping title prefers shipping_name and falls back to the shipMethod label. Both
        // already carry a trailing colon.
        setPriceText(
                R.id.shipping_method_title,
                TextUtils.isEmpty(cartSummary.shippingInfo.name) ? shipMethodLabel
                        : cartSummary.shippingInfo.name);
        // The promo line is INVISIBLE rather than GONE when no code is set, so its space stays
        // reserved.
        TextView tv = (TextView) findViewById(R.id.ordersummary_promocode_info);
        if (!promoCode.isEmpty() && tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.format(getResources().getString(
                    R.string.payment_promocode_info), promoCode));
        } else if (tv != null) {
            tv.setVisibility(View.INVISIBLE);
        }

        // Track buttons appear only for shipped orders that have the single button and were not
        // hidden by the intent extra.
        if (isShipped && this.trackShipmentButton != null && !this.hideTrackButton) {
            int len = deliveryNumbers.size();
            LinearLayout deliverLayout = (LinearLayout) findViewById(R.id.deliver_bt_linearlayout);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are converted from dp. For example, density 2.0 gives 20px on the sides and
            // 30px on top.
            params.leftMargin = (int) (10 * metrics.density);
            params.rightMargin = (int) (10 * metrics.density);
            params.topMargin = (int) (15 * metrics.density);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            deliverLayout.setVisibility(View.VISIBLE);
            // With several delivery numbers the single button is hidden and one button per number
            // is added, labelled with the package text plus 1, 2 and so on.
            if (len > 1) {
                this.trackShipmentButton.setVisibility(View.GONE);
                for (int i = 0; i < len; i++) {
                    // Buttons are added only at indices beyond trackButtons' size, so a second
                    // refresh adds none.
                    if ((i + 1) > trackButtons.size() && deliverLayout != null) {
                        AppCompatButton bt = new AppCompatButton(this);
                        bt.setLayoutParams(params);
                        bt.setTextColor(Color.WHITE);
                        bt.setPadding((int) (10 * metrics.density), 0,
                                (int) (10 * metrics.density), 0);
                        bt.setText(LocaleUtils
                                .getString(R.string.TXT_TRACK_PACKAGE)
                                + " " + (i + 1));
                        ViewCompat.setBackgroundTintList(bt, ContextCompat.getColorStateList(
                                this, R.color.btn_default_holo_light_color));

                        deliverLayout.addView(bt);
                        // The tag holds the button's delivery number, which the click handler
                        // reads back to build the track URL.
                        bt.setTag(deliveryNumbers.get(i));
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button button = (Button) v;
                                /* Track Shipment */
                                String trackingNo = (String) button.getTag();
                                String url = UrlConfig.getTrackShipmentUrl(
                                        trackingNo, OrderSummaryActivity.this.orderId);
                                WebViewActivity.actionStart(
                                        OrderSummaryActivity.this, url,
                                        LocaleUtils
                                                .getString(R.string.TXT_TRACK_SHIPMENT), false);
                            }
                        });
                        trackButtons.add(bt);
                    }
                }
            } else {
                // With one or no delivery numbers the single button is shown. It uses
                // trackingNumber.
                this.trackShipmentButton.setVisibility(View.VISIBLE);
            }

        }

        // Discount title
        if ((cartSummary.sssDiscount > 0.0f)
                && !TextUtils.isEmpty(cartSummary.discountTitle)) {
            // The custom discount title replaces the label only when sss_discount is positive and
            // a title was sent.
            TextView titleDiscount = (TextView) findViewById(R.id.titleDiscount);
            if (titleDiscount != null) {
                titleDiscount.setText(cartSummary.discountTitle);
            }
        }
    }

    /**
     * Builds one payment row from a payment entry. Flagged orders get their own layout. A null
     * ptype returns null so the caller adds nothing.
     */
    private LinearLayout createPaymentRow(JSONObject payment) throws Exception {
        LinearLayout paymentLayout = null;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isMcRibOrder) {
            paymentLayout = (LinearLayout) layoutInflater.inflate(R.layout.activity_ordersummary_mcrib_payment_method, null);
        } else {
            paymentLayout = (LinearLayout) layoutInflater.inflate(R.layout.activity_ordersummary_payment_method, null);
        }
        // A negative amount is shown as its absolute value in red. For example, -3.5 shows as the
        // regional price of 3.5. Other amounts get a "-" prefix.
        double amount = (float) payment.optDouble("amount");
        String total = null;
        if (amount < 0) {
            int color = R.color.clrRed;
            float value = Math.abs((float) amount);
            total = LocaleUtils.getRegionPrice(value);
            TextView tv1 = (TextView) paymentLayout.findViewById(R.id.cc_number_last4);
            tv1.setTextColor(ContextCompat.getColor(this, color));
            TextView tvtotalprice = (TextView) paymentLayout.findViewById(R.id.cc_grand_total);
            tvtotalprice.setTextColor(ContextCompat.getColor(this, color));
        } else {
            float value = (float) amount;
            total = "-" + LocaleUtils.getRegionPrice(value);
        }

        String type = payment.optString("ptype");
        if (type == null) {
            return null;
        }
        String showtext = null;
        // Known ptype codes map to localized labels, most with a trailing colon. For "cc", the
        // label is followed by "*" and cc_last4, for example "*1234". Unknown codes show the code
        // plus a colon.
        if (type.equalsIgnoreCase("cc")) {
            cardLast4 = payment.optString("cc_last4");
            showtext = LocaleUtils.getString(R.string.TXT_CREDIT_CARD) + "*" + cardLast4;
        } else if (type.equalsIgnoreCase("paypal") || type.equalsIgnoreCase("OTCH")) {
            showtext = LocaleUtils.getString(R.string.TXT_PAYPAL);
        } else if (type.equalsIgnoreCase("KlarnaAuth")) {
            showtext = LocaleUtils.getString(R.string.TXT_KLARNA_TITLE) + ":";
        } else if (type.equalsIgnoreCase("elv")) {
            showtext = LocaleUtils.getString(R.string.title_activity_elv) + ":";
        } else if (type.equalsIgnoreCase("cab")) {
            showtext = LocaleUtils.getString(R.string.TXT_CLICKANDBUY) + ":";
        } else if (type.equalsIgnoreCase("applePay")) {
            showtext = LocaleUtils.getString(R.string.TXT_APPLY_PAY) + ":";
        } else if (type.equalsIgnoreCase("androidPay")) {
            showtext = LocaleUtils.getString(R.string.Android_Pay) + ":";
        } else if (type.equalsIgnoreCase("GPAY")) {
            showtext = LocaleUtils.getString(R.string.Google_Pay) + ":";
        } else if (type.equalsIgnoreCase("IDEL")) {
            showtext = LocaleUtils.getString(R.string.TXT_IDEAL) + ":";
        } else if (type.equalsIgnoreCase("BNCT")) {
            showtext = LocaleUtils.getString(R.string.TXT_BANCONTACT) + ":";
        } else if (type.equalsIgnoreCase("P24")) {
            showtext = LocaleUtils.getString(R.string.TXT_P24);
        } else if (type.equalsIgnoreCase("KPNS")) {
            showtext = LocaleUtils.getString(R.string.TXT_SOFORT);
        } else {
            showtext = type + ":";
        }

        TextView tv = (TextView) paymentLayout.findViewById(R.id.cc_number_last4);
        tv.setText(showtext);
        TextView tvtotalprice = (TextView) paymentLayout.findViewById(R.id.cc_grand_total);
        tvtotalprice.setText(total);
        return paymentLayout;
    }

    /**
     * Sets text on the view with this id. The view has to exist in the current layout.
     */
    private void setLabelText(int labelId, String value) {
        TextView tv = (TextView) findViewById(labelId);
        tv.setText(value);
    }

    /**
     * Same lookup and text assignment as setLabelText, used for prices and other labels.
     */
    private void setPriceText(int labelId, String value) {
        TextView tv = (TextView) findViewById(labelId);
        tv.setText(value);
    }

    /**
     * If the current label already shows value, the original label is hidden. Otherwise the
     * original label shows value struck through. The visibility of the original is left to the
     * caller in that case.
     */
    private void setStrikeOrHide(int originId, int currentId, String value) {
        if (((TextView) findViewById(currentId)).getText().toString()
                .compareTo(value) == 0) {
            findViewById(originId).setVisibility(View.INVISIBLE);
        } else {
            TextView tv = (TextView) findViewById(originId);
            tv.setText(value);
            tv.setPaintFlags(tv.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Shows a remote notification dialog at most once, because the shown state is stored in
     * PreferenceStore. It returns early when there are no extras or the dialog was already shown.
     */
    private void processNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if ((extras == null)
                || (PreferenceStore.instance().getBoolean(
                "hasShownNotificationDialog", false))) {
            return;
        }
        // needshowNotificationDialog defaults to true, so only an explicit false suppresses the
        // dialog.
        boolean needShowDialog = extras.getBoolean(
                "needshowNotificationDialog", true);
        if (!needShowDialog) {
            return;
        }
        if (extras.containsKey("notification_info")) {
            String info = extras.getString("notification_info");
            Logger.i(OrderSummaryActivity.class.getSimpleName(),
                    "processNotification: " + info);
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                        .setMessage(info)
                        .setPositiveButton(R.string.TXT_OK, null);
                builder.show();
                // The flag is stored only after builder.show() returns. An exception before that
                // leaves it unset, so a later intent can try again.
                PreferenceStore.instance().putBoolean(
                        "hasShownNotificationDialog", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Signed-in users load their address book. Otherwise the sign-in screen opens with
     * ShippingAddressActivity as the page to forward to.
     */
    public void openShippingAddress() {
        try {
            Bundle mbundle = new Bundle();
            if (AccountManager.hasLogin()) {
                AccountManager.getAddressBook().loadAddresses(this);
            } else {
                mbundle.putInt("SelectPage", 1);
                Intent new_intent = new Intent(this,
                        SigninActivity.class);
                new_intent.putExtra("ForwardPage",
                        "ShippingAddressActivity");
                new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(new_intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Called by ReorderPhotoLoader. It matches cart items to photos by item id, then dismisses the
     * order dialog and opens the shipping address step.
     */
    @Override
    public void onPhotosLoaded(HashMap<String, Photo> photoMap) {
        // An empty or null map is only logged. The loop still runs and every lookup yields null,
        // so no item changes.
        if (photoMap == null || (photoMap != null && photoMap.size() <= 0)) {
            Logger.e(TAG, "OnSuccessGetPhotos--->error! photos==null!");
        }
        List<Cart.CartItem> items = Cart.getInstance().getItems();

        for (int i = 0; i < items.size(); ++i) {
            Cart.CartItem item = items.get(i);
            String contentId = item.getItemId();
            Photo photo = photoMap != null ? photoMap.get(contentId) : null;
            // A matched item receives the full path, the low-resolution preview and the pixel
            // size.
            if (photo != null) {
                item.setUri(photo.path, contentId);
                item.setPreview(photo.lowResPath);
                item.setImageSize(photo.width, photo.height);
            }
        }
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (Exception ex) { /* empty block */
            }
        }

        // The shipping address step opens whether or not any photo matched.
        this.openShippingAddress();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // The reorder is recorded with the current cart id only after the default back handling
        // has run.
        if (reorderPending) {
            reorderPending = false;
            NavigationTracker.getInstance().trackReorder(
                    Cart.getInstance().getCartId(),
                    NavigationTracker.ReorderReason.REASON_REORDER);

            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);
        }
    }

    /**
     * The invoice is fetched in several steps: request a jpg link, download it, write it on a
     * background thread, add it to the gallery, then report on the UI thread. A failed request, a
     * missing link or a download or save that fails closes the loading dialog.
     */
    private void requestInvoice() {
        // The dialog is shown before the request starts, and every failure path below ends by
        // hiding it.
        showLoadingDialog(null, LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class)
                .getInvoice(orderId, "jpg"), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                JSONObject data = (JSONObject) response;
                handleInvoiceResponse(data);
            }

            @Override
            public void onFailure(String message) {
                hideLoadingDialog();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * A response without "invoice_link" ends the chain and hides the dialog. A link starts the
     * download.
     */
    private void handleInvoiceResponse(JSONObject response) {
        try {
            if (response.has("invoice_link")) {
                String url = response.getString("invoice_link");
                downloadInvoice(url);
            } else {
                hideLoadingDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the file at the dynamic URL and passes the body and the URL on to be written.
     */
    private void downloadInvoice(final String url) {
        RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class)
                .downloadFileWithDynamicUrlSync(url), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                ResponseBody body = (ResponseBody) response;
                saveInvoiceBody(url, body);
            }

            @Override
            public void onFailure(String message) {
                hideLoadingDialog();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Writing the body happens on a new thread, so the later steps run off the UI thread.
     */
    private void saveInvoiceBody(final String url, final ResponseBody body) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The file is named after the order. For example, orderId "12345" gives
                // "12345.jpg".
                String fileName = orderId + ".jpg";
                FileDownloadUtils.writeResponseBodyToDisk(url, body, fileName);
                File file = FileDownloadUtils.getFileByName(fileName);
                // If the written file cannot be found, the dialog is hidden on the UI thread and
                // the chain ends.
                if (file != null) {
                    saveInvoiceImage(fileName, file);
                } else {
                    runOnUiThread(() -> hideLoadingDialog());
                }
            }
        }.start();
    }


    /**
     * Runs on the writer thread. It inserts the image into MediaStore and broadcasts a media scan
     * for the file, then switches to the UI thread to report success or hide the dialog.
     */
    private void saveInvoiceImage(String fileName, File file) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(intent);
            // Dialog and toast work must run on the UI thread, hence runOnUiThread.
            runOnUiThread(() -> showInvoiceSaved(file));
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> hideLoadingDialog());
        }
    }

    private void showInvoiceSaved(File file) {
        hideLoadingDialog();
        Toast.makeText(this, LocaleUtils.getString(R.string.SAVED_TO_ALBUM), Toast.LENGTH_SHORT).show();
        UpsellRouter.summonViewAction(this, file.getPath(), "image/*");
    }

    public void showLoadingDialog(String title, String message) {
        try {
            // One dialog is created lazily and reused. Touches outside it do not close it.
            // Failures are reported through ErrorReporter instead of being thrown.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setCanceledOnTouchOutside(false);
            }
            loadingDialog.setTitle(title);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    public void hideLoadingDialog() {
        try {
            // Nothing is done while finishing. The dialog is dismissed but kept, so
            // showLoadingDialog can show it again.
            if (isFinishing()) { return; }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }
}
