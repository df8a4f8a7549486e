/*
 * Shows the confirmation page for a self-inking stamp order, either alone or as one page in a
 * sequence of the orders in the cart. actionStart packs the order info string and a zero-based
 * page index into the intent, and setupPage reads them back. With at most one order, setupPage
 * builds currentOrderInfo from the JSON string; otherwise it takes the stamp info from the cart's
 * order list at that index and titles the page with its position. createMenu and onNextClicked run
 * the same index test, so the Next or Done label always matches what tapping it does.
 */
package com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkStampConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrderInfo;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class FPSelfInkOrderConfirmActivity extends MDSelfInkStampConfirmActivity {

    /**
     * Starts the screen at index 0, the first order of the sequence.
     */
    public static void actionStart(Activity activity, String orderInfo) {
        actionStart(activity, orderInfo, 0);
    }

    /**
     * pageIndex is the position in Cart's order list that setupPage later uses; any exception
     * while starting is only printed, so a failed launch leaves the caller on its current screen.
     */
    public static void actionStart(Activity activity, String orderInfo, int pageIndex) {
        try {
            Intent intent = new Intent(activity, FPSelfInkOrderConfirmActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("INTENT_PAGE_INDEX", pageIndex);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            BaseApplication.startOrPendIntent(activity, intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupPage() {
        // Defaults to 0 when no index was passed.
        pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderList();
        // Zero or one order: the order details come from the JSON extra, not from the cart entry.
        if (orderList == null || orderList.size() <= 1) {
            setTitle(LocaleUtils.getString(R.string.title_activity_orderconfirm));

            String orderInfo = getIntent().getStringExtra("orderInfo");
            // An empty or missing extra leaves currentOrderInfo as it was; if the string is not
            // valid JSON, the exception is printed and currentOrderInfo stays the newly created
            // object.
            if (!TextUtils.isEmpty(orderInfo)) {
                currentOrderInfo = new InkStampOrderInfo();
                try {
                    InkStampOrderInfo.convertPayResponseToOrderInfo(new JSONObject(orderInfo), currentOrderInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Formats a one-based position and the total into the title, e.g. pageIndex 1 of 3
            // orders fills in 2 and 3.
            setTitle(String.format(LocaleUtils.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderList.size()));
            orderList.get(pageIndex).getCartId();

            // pageIndex must be below the list size here, or get throws.
            currentOrderInfo = orderList.get(pageIndex).getInkStamp();
            // Up navigation is enabled only from the second page on, since the first page has no
            // earlier confirmation page to return to.
            if (pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void createMenu(Menu menu) {
        // Example: with 3 orders, pageIndex 1 gives 2 < 3 and shows Next, while pageIndex 2 gives
        // 3 < 3 and shows Done.
        if ((pageIndex + 1) < Cart.getInstance().getOrderList().size()) {
            NavigationUtils.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    @Override
    protected void onNextClicked() {
        if ((pageIndex + 1) < Cart.getInstance().getOrderList().size()) {
            // Picks the confirm screen by the next entry's flags: hidden entries go to the holiday
            // card screen, archived ones back to this screen with the entry's cart id as the order
            // info, and all others to the general order confirm screen, each with the next index.
            Cart.OrderEntry orderEntry = Cart.getInstance().getOrderList().get(pageIndex + 1);
            if (orderEntry.isHidden()) {
                FPHolidayCardConfirmActivity.actionStart(this, orderEntry, pageIndex + 1);
            } else if (orderEntry.isArchived()) {
                FPSelfInkOrderConfirmActivity.actionStart(this, orderEntry.getCartId(), pageIndex + 1);
            } else {
                OrderConfirmActivity.actionStart(this, pageIndex + 1);
            }
        } else {
            // if checkout items > 1, enter Rewards entry
            int checkoutCartCount = Cart.getInstance().getOrderList().size();
            if (checkoutCartCount > 1) {
                RewardsManager.getInstance().openRewards(this, RewardsManager.EntryPoint.ORDER_SUMMARY, "");
            } else {
                // The single-order path records the reason against the cart id before navigating
                // home.
                NavigationTracker.getInstance().setReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_SELFSERVICE_FORCE_TO_HOME);
                OrderNavigator.getInstance().backToHome(this);
            }
        }
    }
}
