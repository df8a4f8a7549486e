/*
 * Shows an order number and a button that closes the page. actionStart builds the launching intent
 * from a cart entry's order id and a page index, and onCreate builds the views in code and gets
 * the text from readOrderId, which falls back to the "orderInfo" JSON.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;

/**
 * Confirmation page of a holiday card order: the order number, from the "orderId" extra or the
 * "orderID" of the "orderInfo" pay response, and a button that closes the page.
 */
public class FPHolidayCardConfirmActivity extends AppCompatActivity {

    /**
     * Same as the three-argument form with page index 0.
     */
    public static void actionStart(Activity activity, Cart.OrderEntry entry) {
        actionStart(activity, entry, 0);
    }

    public static void actionStart(Activity activity, Cart.OrderEntry entry, int pageIndex) {
        Intent intent = new Intent(activity, FPHolidayCardConfirmActivity.class);
        intent.putExtra("orderId", entry.getOrderId());
        intent.putExtra("INTENT_PAGE_INDEX", pageIndex);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleUtils.getString(R.string.title_activity_orderconfirm));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView orderText = new TextView(this);
        orderText.setText(readOrderId(getIntent()));
        layout.addView(orderText);
        Button doneButton = new Button(this);
        doneButton.setText(LocaleUtils.getString(R.string.TXT_DONE));
        doneButton.setOnClickListener(v -> finish());
        layout.addView(doneButton);
        setContentView(layout);
    }

    /**
     * The JSON is parsed only when "orderId" is missing or empty and "orderInfo" has text; for
     * example, no "orderId" and an "orderInfo" of {"orderID":"A1"} gives "A1".
     */
    static String readOrderId(Intent intent) {
        String orderId = intent.getStringExtra("orderId");
        String orderInfo = intent.getStringExtra("orderInfo");
        if (TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(orderInfo)) {
            try {
                orderId = new JSONObject(orderInfo).optString("orderID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null becomes "" so the text view always gets a string.
        return orderId == null ? "" : orderId;
    }
}
