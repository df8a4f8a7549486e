/*
 * Shows the confirmation screen for a self-service reprint order, built entirely from the extras
 * of the launching intent. onCreate reads the order id, address id, selected option ids, delivery
 * dates, shipping method and an optional day range. It then keeps only the reprints of the passed
 * order whose option ids were selected, adds one row per kept reprint, and picks one of four
 * shipping messages. The screen is left only through the Done menu item, which sends the user
 * home, because the back key is swallowed. A local broadcast receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.account.OrderDetails;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.address.AddressCellView;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServiceReprintOrderConfirmActivity extends FBYActivity {
    private OrderDetails order;
    /**
     * -1 means the intent carried no day range, which switches the shipping text to the default
     * ranges from Price.
     */
    private int minDate = -1;
    private int maxDate = -1;
    /**
     * Parallel to deliverDates: the date at index j belongs to the option id at index j.
     */
    private ArrayList<String> optionIds;
    private String orderId;
    private String addressId;
    private ArrayList<String> deliverDates;
    private AddressCellView addressCell;
    private String shippingMethod;
    private Typeface mediumTypeface = null;
    private TextView shippingInfoView;

    /**
     * Only reads the success flag and logs it; it updates no field or view of this screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger.d("account update","mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = "+isGetAccountInfoSuccessfully);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationUtils.CommonSetActionbarIcon(this);

        setContentView(R.layout.activity_selfservice_reprint_orderconfirm);

        getToolbar().setContentInsetsRelative(JsonUtils.dipToPixels(16),0);

        // broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,new IntentFilter("refresh_remain_count"));

        // make sure to refresh data
        List<String> lstCategories = new ArrayList<String>();
        lstCategories.add("register");
        lstCategories.add("ab");
        lstCategories.add("activity");
        lstCategories.add("preferences");
        lstCategories.add("customer");
        // Requests the five categories listed above.
        MergeApiClient.getInstance().fetchMergedData(true, false, lstCategories, null);

        Intent intent = getIntent();
        if (intent == null) {
            // Without an intent nothing below runs, but the receiver is already registered, so
            // onDestroy can still unregister it.
            return;
        }

        mediumTypeface = FontManager.getInstance().getTypeface(R.raw.roboto_medium, true);
        minDate = intent.getIntExtra("minDate", -1);
        maxDate = intent.getIntExtra("maxDate", -1);
        orderId = intent.getStringExtra("orderid");
        addressId = intent.getStringExtra("addressId");
        optionIds = intent.getStringArrayListExtra("optionIds");
        // Tablets of type PAD_3x4 read the "deliverdates" list and all other devices read
        // "deliverdates_s"; both must line up with optionIds by index.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            deliverDates = intent.getStringArrayListExtra("deliverdates");
        }else {
            deliverDates = intent.getStringArrayListExtra("deliverdates_s");
        }
        shippingMethod = intent.getStringExtra("shippingMethod");
        addressCell = (AddressCellView) findViewById(R.id.address_cell);
        if (!TextUtils.isEmpty(addressId) && null != addressCell) {
            loadAddress(addressId);
        }

        String selectedOrderJsonText = intent.getStringExtra("selected_order");
        if (!TextUtils.isEmpty(selectedOrderJsonText)) {
            try {
                // A parse failure is only printed, leaving order null, so no rows are added and
                // the date field stays unset.
                order = (OrderDetails) OrderDetails.convertObject(new JSONObject(selectedOrderJsonText), "order");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        List<OrderDetails.Reprint> reprintList = new ArrayList<>();
        if (null != order && null != order.reprints) {
            for (int i = 0; i < order.reprints.size(); i++) {
                // remove the unselected items.
                String optionId = order.reprints.get(i).optionId;
                // Matches ignore case and keep the order of order.reprints. Example: reprints A,
                // B, C with optionIds ["c", "a"] and dates [d1, d2] yield A with d2, then C with
                // d1, and B is dropped. An option id listed twice would add the same reprint
                // twice.
                for (int j = 0; j < optionIds.size(); j++) {
                    if (optionId.equalsIgnoreCase(optionIds.get(j))) {
                        // Only these five fields are copied; dateShipped comes from the passed
                        // delivery date, not from the order.
                        OrderDetails.Reprint rp = new OrderDetails.Reprint();
                        rp.optionId = optionId;
                        rp.title = order.reprints.get(i).title;
                        rp.dateShipped = deliverDates.get(j);
                        rp.productTypeId = order.reprints.get(i).productTypeId;
                        rp.productTypeId2 = order.reprints.get(i).productTypeId2;
                        reprintList.add(rp);
                    }
                }
            }
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.purchased_header);
        if (null != layout) {
            TextView orderView = (TextView) layout.findViewById(R.id.order_id);
            if (null != orderView) {
                // Produces the upper-cased localized word followed by the id, e.g. "ORDER 12345".
                orderView.setText(String.format("%s %s", LocaleUtils.getString(R.string.strOrder).toUpperCase(), orderId));
            }

            TextView dateTextView = (TextView) layout.findViewById(R.id.order_date);
            if (null != dateTextView && null != order) {
                dateTextView.setText(order.dateOrdered);
            }
        }

        for (int i = 0; i < reprintList.size(); i++) {
            // Rows are appended in list order under purchased_list.
            addOrderItemView(reprintList.get(i), i, reprintList.size());
        }

        shippingInfoView = (TextView) findViewById(R.id.order_summary_shippinginfo);
        if (null != shippingInfoView && null != mediumTypeface) {
            shippingInfoView.setTypeface(mediumTypeface);
        }

        boolean bPhotoBox = false;
        // The gift-box wording applies only when the single kept reprint is of this type; with two
        // or more items, the standard wording is used even if one of them is a photo box.
        if(reprintList.size() == 1 && reprintList.get(0).productTypeId == 18) {// product type 18: photo box
            TextView txtThankYou = (TextView) findViewById(R.id.order_confirme_thankyou);
            txtThankYou.setText(getString(R.string.TXT_MISSING_PHOTO_BOX_INFO));
            bPhotoBox = true;
        }

        String szInfomation ;
        // Both bounds must be present to use the passed range; if either is -1, the default ranges
        // from Price are used instead.
        if(minDate != -1 && maxDate != -1) {
            // Express is chosen only on a case-insensitive match with Cart.SHIP_EXPRESS; a null or
            // empty method counts as standard. Example: minDate 3, maxDate 5, express, two items
            // gives TXT_REPRINT_CONFIRM_INFO filled with 3 and 5.
            if(!TextUtils.isEmpty(shippingMethod) && shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                if(bPhotoBox){
                    szInfomation = String.format(LocaleUtils.getString(R.string.TXT_REPRINT_GIFT_BOX_ONLY_CONFIRM_INFO),minDate, maxDate);
                }else {
                    szInfomation = String.format(LocaleUtils.getString(R.string.TXT_REPRINT_CONFIRM_INFO),minDate, maxDate);
                }
            }else {
                if(bPhotoBox){
                    szInfomation = String.format(LocaleUtils.getString(R.string.TXT_REPRINT_GIFT_BOX_ONLY_STD_CONFIRM_INFO),minDate, maxDate);
                }else {
                    szInfomation = String.format(LocaleUtils.getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO),minDate, maxDate);
                }
            }
        }else {

            // Same four-way choice as above, filled with the express or standard minimum and
            // maximum shipping days from Price.
            if(!TextUtils.isEmpty(shippingMethod) && shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                if(bPhotoBox) {
                    szInfomation = String.format(getResources().getString(R.string.TXT_REPRINT_GIFT_BOX_ONLY_CONFIRM_INFO),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
                }else {
                    szInfomation = String.format(getResources().getString(R.string.TXT_REPRINT_CONFIRM_INFO),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
                }
            }else {
                if(bPhotoBox) {
                    szInfomation = String.format(getResources().getString(R.string.TXT_REPRINT_GIFT_BOX_ONLY_STD_CONFIRM_INFO),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                }else {
                    szInfomation = String.format(getResources().getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                            Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                }
            }
        }

        shippingInfoView.setText(szInfomation);

        setTitle(LocaleUtils.getString(R.string.TXT_REPRINT_SUMMARY));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Done item created in onCreateOptionsMenu. It records the navigation for the current
        // cart id first, then resets the app's navigation target and opens home, and returns true
        // to consume the tap.
        if (id == R.id.navigate_next) {
            NavigationTracker.getInstance().track(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_SELFSERVICE_REPRINT);
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.BacktoHome_ResetUpsell);
            OrderNavigator.getInstance().goToHome(this);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the start of onCreate, which runs before any early
        // return.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the Done item handled by onOptionsItemSelected.
        NavigationUtils.CommonMenuCreation(menu,R.string.TXT_DONE, -1);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Leaving the body empty without calling super ignores the back key, so Done is the only way
     * off this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Finds the address in the account's address book by id. If the address is not found, the
     * cell's visibility is left unchanged; exceptions are printed and swallowed.
     */
    private void loadAddress(String addrId) {
        try {
            ShippingAddress address = AccountManager.getAddressBook().getAddressById(addrId);
            if (null != addressCell && null != address) {
                addressCell.setCellMode(AddressCellView.AddressCellMode.CELL_REPRINT_ORDER_CONFIRM);
                // The cell is hidden when binding fails and shown when it succeeds.
                if(!addressCell.bindAddress(address)) {
                    addressCell.setVisibility(View.GONE);
                }else {
                    addressCell.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one reprint row and appends it to purchased_list. Only the reprint's title, product
     * type and delivery date are used to fill the row.
     */
    private void addOrderItemView(final OrderDetails.Reprint rp, int index, int length) {
        LinearLayout purchasedList = (LinearLayout) findViewById(R.id.purchased_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.reprint_myorders_list_item, null);
        if (null != layout) {
            purchasedList.addView(layout);
            ProgressBar bar = (ProgressBar) layout.findViewById(R.id.loading);
            TextView titleTextView = (TextView) layout.findViewById(R.id.purchased_info_gene);
            TextView processDateTextView = (TextView) layout.findViewById(R.id.purchased_info_shipping_date);
            TextView arriveByTextView = (TextView) layout.findViewById(R.id.purchased_info_arrive_date);

            View divider = (View) layout.findViewById(R.id.slidming_menu_div);
            // Doubles the first space, e.g. "4x6 Prints" becomes "4x6  Prints".
            titleTextView.setText(rp.title.replaceFirst(" ", "  "));
            titleTextView.setTypeface(mediumTypeface);
            // Photo boxes show the manufacturing status and every other product shows reprinting.
            if (rp.productTypeId == 18) {// product type 18: photo box
                processDateTextView.setText(LocaleUtils.getString(R.string.TXT_MANUFACTURING));
            } else {
                processDateTextView.setText(LocaleUtils.getString(R.string.TXT_REPRINTING));
            }
            arriveByTextView.setText(String.format(LocaleUtils.getString(R.string.TXT_ARRIVE_BY), rp.dateShipped));
            View arrowView = layout.findViewById(R.id.image_arrow);
            // INVISIBLE hides the arrow but keeps its space, so the row layout does not shift; the
            // divider below is GONE and takes no space.
            arrowView.setVisibility(View.INVISIBLE);

            divider.setVisibility(View.GONE);
        }
    }
}
