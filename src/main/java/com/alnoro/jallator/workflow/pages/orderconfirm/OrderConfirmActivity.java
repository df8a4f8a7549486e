/*
 * The two short actionStart overloads fill in default values and call the full overload, which
 * packs the order data into the intent and slides this screen in. onCreate reads the order number
 * from the orderInfo JSON and falls back to the summary's orderId; it also shows the total
 * formatted by region. onContinueClicked opens the next entry of Cart's order list by index, and
 * every press finishes this screen.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;

import java.util.List;

/**
 * Confirmation shown once an order is paid: the order number from the "orderInfo" JSON and the
 * total of the "OrderSummary" extra. When a checkout placed several orders, Continue opens the
 * next one (INTENT_PAGE_INDEX + 1 in Cart's order list); after the last it closes the screen.
 * uploadStatus tells whether the account data fetched after payment has arrived.
 */
public class OrderConfirmActivity extends FBYActivity {

    public enum UploadStatus {
        waiting,
        success,
        failed
    }

    /**
     * Because it is static, one value is shared by all instances of this screen and lasts as long
     * as the process.
     */
    public static UploadStatus uploadStatus = UploadStatus.waiting;

    /**
     * The position of this order in Cart's order list. It is 0 for a single order.
     */
    private int pageIndex;

    public static void actionStart(Activity activity, String orderInfo, OrderSummary orderSummary) {
        // This overload uses page index 0 and passes no pay method, no deep link and no upsell
        // flag. The shipping method comes from the shared Cart.
        actionStart(activity, orderInfo, orderSummary, Cart.getInstance().getShippingMethod(), null, null, false, 0);
    }

    public static void actionStart(Activity activity, int pageIndex) {
        List<Cart.OrderEntry> orders = Cart.getInstance().getOrderList();
        // pageIndex must fall within Cart's current order list, or get throws
        // IndexOutOfBoundsException.
        Cart.OrderEntry entry = orders.get(pageIndex);
        actionStart(activity, entry.getOrderInfo(), entry.getShoppingCart(), Cart.getInstance().getShippingMethod(), null, null, false, pageIndex);
    }

    public static void actionStart(Activity activity, String orderInfo, OrderSummary orderSummary, String shippingMethod,
                                   String authType, String deeplinkAddCanvasUrl, boolean upsellOrder, int pageIndex) {
        Intent intent = new Intent(activity, OrderConfirmActivity.class);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("OrderSummary", orderSummary);
        intent.putExtra("ShippingMethod", shippingMethod);
        intent.putExtra("PayMethod", authType);
        intent.putExtra("deeplinkAddCanvasUrl", deeplinkAddCanvasUrl);
        intent.putExtra("upsellOrder", upsellOrder);
        intent.putExtra("INTENT_PAGE_INDEX", pageIndex);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
        // overridePendingTransition affects only the transition started just before it, so it has
        // to come after startActivity.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderconfirm);
        setTitle(LocaleUtils.getString(R.string.title_activity_orderconfirm));

        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);
        OrderSummary orderSummary = (OrderSummary) intent.getSerializableExtra("OrderSummary");
        String orderId = null;
        try {
            // A missing extra or malformed JSON throws here. The catch leaves orderId null, so the
            // fallback to the summary below still runs.
            JSONObject orderJson = new JSONObject(intent.getStringExtra("orderInfo"));
            JSONObject info = orderJson.optJSONObject("orderInfo");
            // The id may sit in a nested orderInfo object or at the top level. Both
            // {"orderInfo":{"orderID":"A1"}} and {"orderID":"A1"} give A1. If the id is absent,
            // optString returns an empty string.
            orderId = (info != null ? info : orderJson).optString("orderID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((orderId == null || orderId.isEmpty()) && orderSummary != null) {
            orderId = orderSummary.orderId;
        }
        ((TextView) findViewById(R.id.lblOrderID)).setText(orderId);
        if (orderSummary != null) {
            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(LocaleUtils.getRegionPrice(orderSummary.total));
        }
        findViewById(R.id.orderconfirm_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });
    }

    private void onContinueClicked() {
        List<Cart.OrderEntry> orders = Cart.getInstance().getOrderList();
        // With three orders, index 1 opens index 2, and index 2 opens nothing. A null list counts
        // as having no further orders.
        if (orders != null && pageIndex + 1 < orders.size()) {
            actionStart(this, pageIndex + 1);
        }
        // This runs in both cases, so each confirmation screen closes as the next one opens
        // instead of stacking up.
        finish();
    }
}
