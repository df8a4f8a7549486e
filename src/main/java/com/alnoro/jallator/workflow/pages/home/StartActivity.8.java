package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AppUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.UserPreferences;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsWelcomeActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.review.AppReviewHelper;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {
    public static String savedTag;
    public static int pendingCount;

    public boolean checkingOrder = false;
    public boolean activityStarted = false;
    public JSONObject checkOrderResponse;

    // Views for My Deals Drawer
    private RelativeLayout myDealsLayout;
    private ImageView myDealsBadge;
    private TextView drawerFooterTitle;

    // Views for Mug Upsell Drawer
    private RelativeLayout mugLayout;
    private TextView mugDrawerTitle;

    // Views for Holiday Card Drawer
    private RelativeLayout holidayCardLayout;
    private TextView headerText;
    private ImageView holidayCartIcon;
    private ImageView holidayBadge;

    // Views for Rewards Drawer
    private RelativeLayout rewardsLayout;
    private ImageView rewardsBadge;
    private ImageView rewardsIcon;

    // Views for Canvas Upsell Drawer
    private RelativeLayout canvasLayout;
    private TextView canvasDrawerTitle;

    // Views for MC Upsell Drawer
    private RelativeLayout mcLayout;
    private TextView mcDrawerTitle;

    // Views for Blanket Upsell Drawer
    private RelativeLayout blanketLayout;
    private TextView blanketDrawerTitle;

    // Views for Mask Upsell Drawer
    private RelativeLayout maskLayout;
    private TextView maskDrawerTitle;

    // Views for Notebook Upsell Drawer
    private RelativeLayout notebookLayout;
    private TextView notebookDrawerTitle;

    // Views for PopSocket Upsell Drawer
    private RelativeLayout popSocketLayout;
    private TextView popSocketDrawerTitle;

    // Views for Magnet Upsell Drawer
    private RelativeLayout magnetLayout;
    private TextView magnetDrawerTitle;

    // Views for Pillow Upsell Drawer
    private RelativeLayout pillowLayout;
    private TextView pillowDrawerTitle;

    // Links to other apps
    private ViewGroup pbLinkContainer;
    private ImageView pbBadge;
    private ViewGroup ptLinkContainer;
    private ImageView ptBadge;
    private ViewGroup fcLinkGroup;
    private ImageView fcBadge;
    private ViewGroup inkLinkGroup;
    private ImageView inkBadge;
    private ViewGroup giftLinkContainer;
    private ImageView giftBadge;

    // Views for Homepage
    private LinearLayout menuContainer;
    private LinearLayout bottomLinksLayout;
    private LinearLayout bottomBar;

    private RelativeLayout contactUsLayout;
    private RelativeLayout rateUsLayout;
    private RelativeLayout imprintLayout;

    private SpringBoardItemView orderSpringBoardItem;
    private SpringBoardItemView cartSpringBoardItem;
    private SpringBoardItemView accountSpringBoardItem;

    private TextView accountSettingsText;
    private TextView accountLabel;
    private TextView inviteTitle;
    private TextView feedbackSupportText;
    private TextView bannerText;

    private ProgressBar progressBar;
    private MyRewardsFragment rewardsFragment;
    private TextView freeCountView;
    private FrameLayout freeCountContainer;
    private ImageView logoImage;
    private final BroadcastReceiver orderLoadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are swallowed so a broadcast arriving after the views are gone cannot
            // crash the activity.
            try {
                dismissLoadingDialog();
                refreshOrderState();
            } catch (Exception e) {
            }
        }
    };
    private ProgressDialog progressDialog;
    private MenuItem menuItem;

    /**
     * This only reacts to "action_preference_ready", and then only for a logged-in user on the
     * springboard home. It re-binds clicks and refreshes the upsell rows and partner-app links.
     */
    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals("action_preference_ready")) {
                // only refresh customer springboard
                if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                    bindClickListeners();
                    updateUpsellDrawerItems();
                    refreshPartnerApps();
                }
            }
        }
    }

    /**
     * Open Rewards Controller
     */
    public void openRewards() {
        // Returns without opening anything when there is no network, after the alert is shown.
        if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
            return;

        if (RewardsManager.getInstance().isRewardsScreenEnabled()) {
            // NO_HISTORY keeps the welcome screen out of the back stack. The rewards fragment
            // below is shown whether or not this screen starts.
            Intent intent = new Intent(StartActivity.this, MyRewardsWelcomeActivity.class);
            intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

        // The fragment is created once and reused on later openings.
        if (rewardsFragment == null) {
            rewardsFragment = MyRewardsFragment.newInstance(RewardsManager.EntryPoint.DRAWER, null);
        }
        showFragment(rewardsFragment);
        setTitle(getResString(R.string.TXT_REWARDS));
        adjustBrandingReward();
        if (getSupportActionBar() != null)
            getSupportActionBar().c(0);
    }

    private void openWelcome() {
        Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Finishing here means Back from the welcome screen does not return to this activity.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Portrait is requested again after every configuration change. Failures are reported,
            // not rethrown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Reads the stored check-order response and, for a completed duplicate order, sends the user
     * back to the default screen and opens that order's summary. It returns true only in that
     * case, and the caller then skips opening the cart. The UserPreferences writes only record how
     * far this got.
     */
    private boolean processDuplicateOrder() {
        UserPreferences.getInstance().put("processDuplicateOrder-called", "processDuplicateOrder-called");
        boolean handled = false;
        try {
            try {
                if (null == checkOrderResponse) {
                    return false;
                }

                UserPreferences.getInstance().put("processDuplicateOrder-result", String.valueOf(checkOrderResponse.optBoolean("result", false)));
                if (checkOrderResponse.optBoolean("result", false)) {
                    // check if the order completed with duplicate card
                    UserPreferences.getInstance().put("processDuplicateOrder-duplicateOrder", String.valueOf(checkOrderResponse.optBoolean("duplicateOrder", false)));
                    if (checkOrderResponse.optBoolean("duplicateOrder", false)) {
                        UserPreferences.getInstance().put("checkOrder-process", "duplicate-true");
                        String cartId = Cart.getInstance().getCartId();
                        NavigationTracker.getInstance().track(cartId,
                                NavigationTracker.ReorderReason.REASON_DUPLICATED);
                        ((PurpleRainApp) getApplication()).navigateBack(PurpleRainApp.NavigationTarget.Default);
                        // go to orderInfo view
                        {
                            // optString gives an empty string, not null, when "orderID" is
                            // missing. In that case no summary opens, but handled is still true.
                            String vendorOrderId = checkOrderResponse.optString("orderID");
                            if (vendorOrderId != null && vendorOrderId.length() > 0) {
                                // open order view
                                Intent i = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                                i.putExtra("orderId", vendorOrderId);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }
                        }
                        handled = true;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                UserPreferences.getInstance().put("checkOrder-process", "failed");
                return handled;
            }

            // The response is consumed only after a pass with no exception. If the block above
            // throws, it returns early and checkOrderResponse and the checkout-clicked state stay
            // as they were.
            try {
                checkOrderResponse = null;
                HomeState.setCheckoutClicked(false);
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                UserPreferences.getInstance().put("checkOrder-process", "failed");
            }
            return handled;
        } finally {
            checkingOrder = false;
            activityStarted = false;
        }
    }

    /**
     * Called when the order screen needs refreshing. While a check-order request is in flight, it
     * only records that a refresh is owed and returns. The request's success callback then replays
     * this method once the response is stored.
     */
    public void refreshOrderState() {
        if (checkingOrder) {
            activityStarted = true;
            return;
        }

        if (processDuplicateOrder()) {
            return;
        }

        openCartOrEmptyCart();
    }

    /**
     * One dialog is reused. If it is already showing, nothing happens, so the finish receiver is
     * not registered a second time while it waits. The dialog cannot be cancelled, so it closes
     * only through dismissLoadingDialog, e.g. when "save_order_load_finished" arrives.
     */
    public void showOrderHistoryLoading() {
        try {
            if (null == progressDialog) {
                progressDialog = new ProgressDialog(this);
            }

            if (progressDialog.isShowing()) {
                return;
            }
            progressDialog.setTitle(R.string.TXT_LOADING);
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
            LocalBroadcastManager.getInstance(this).registerReceiver(orderLoadFinishedReceiver,
                    new IntentFilter("save_order_load_finished"));
        } catch (Exception ex) {
        }
    }

    public void dismissLoadingDialog() {
        // This does nothing if the loading dialog was never created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A request to show the badge is honoured only until the rewards item has been seen in the
     * drawer. Hiding always applies. The drawer icon is refreshed only while the rewards row is
     * visible.
     */
    private void setRewardsBadgeVisibility(int visibility) {
        if (rewardsBadge != null) {
            if (visibility == View.VISIBLE) {
                if (!RewardsManager.getInstance().isSeenInDrawer()) {
                    rewardsBadge.setVisibility(visibility);
                }
            } else {
                rewardsBadge.setVisibility(visibility);
            }
        }
        if (rewardsLayout != null && rewardsLayout.getVisibility() == View.VISIBLE) {
            RewardsManager.getInstance().setDrawerIcon(rewardsIcon);
        }
    }

    private void updateHolidayCard() {
        if (holidayCardLayout != null) {
            if (AccountManager.shouldShowHolidayCard()) {
                holidayCardLayout.setVisibility(View.VISIBLE);
                String titleName = PreferencesRepository.getNameForHCPCU();
                headerText.setText(titleName);
            } else {
                holidayCardLayout.setVisibility(View.GONE);
            }
        }
        // The My Deals row is refreshed even when there is no holiday card row.
        updateMyDealsDrawer();
    }

    private void updateHolidayCardStyle() {
        if (holidayCardLayout != null) {
            // The red icon and highlight colour are used until a holiday card order has been
            // placed this year. applyDrawerItemColor runs afterwards and may change both.
            if (!AccountManager.hasPlacedHolidayCardOrderThisYear()) {
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts_red);
                headerText.setTextColor(getResources().getColor(R.color.holidaycard_draw_text));
            } else {
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts);
                headerText.setTextColor(Color.BLACK);
            }
            applyDrawerItemColor("holidaycard", true, headerText, holidayCartIcon);
        }
        updateHolidayBadge();
    }

    private void updateHolidayBadge() {
        if (holidayCardLayout != null) {
            if (AccountManager.shouldShowHolidayCard()) {
                // The badge needs the holiday card row shown, a logged-in user, and a first-open
                // flag that is still true. The flag counts as true until it is stored.
                if (AccountManager.hasLogin() && PreferenceStore.instance().getBoolean("is_first_open_drawer_holidaycard", true)) {
                    holidayBadge.setVisibility(View.VISIBLE);
                } else {
                    holidayBadge.setVisibility(View.GONE);
                }
            } else {
                holidayBadge.setVisibility(View.GONE);
            }
        }
    }

    private void updateUpsellDrawerItems() {
        // In MC activity mode only the MC row can appear, and it shows only when a free upsell is
        // available. Every per-product row is hidden. Outside that mode the MC row is hidden and
        // each product row shows only when its product has a free upsell.
        if (McActivityManager.getInstance().isMcActivity()) {
            if (mcLayout != null) {
                // The title fields are assumed set whenever their layout is set. Only the layouts
                // are null-checked.
                McActivityModel activityModel = McActivityManager.getInstance().
                        getActivityModel(null);
                if (UpsellManager.getInstance().hasFreeUpsell(null)) {
                    mcLayout.setVisibility(View.VISIBLE);
                    mcDrawerTitle.setText(activityModel.getLeftDrawerTitle());
                    updateMcMenuNotice(true);
                } else {
                    mcLayout.setVisibility(View.GONE);
                    updateMcMenuNotice(false);
                }
            }

            if (mugLayout != null) {
                mugLayout.setVisibility(View.GONE);
            }

            if (magnetLayout != null) {
                magnetLayout.setVisibility(View.GONE);
            }

            if (canvasLayout != null) {
                canvasLayout.setVisibility(View.GONE);
            }

            if (blanketLayout != null) {
                blanketLayout.setVisibility(View.GONE);
            }

            if (maskLayout != null) {
                maskLayout.setVisibility(View.GONE);
            }

            if (notebookLayout != null) {
                notebookLayout.setVisibility(View.GONE);
            }

            if (popSocketLayout != null) {
                popSocketLayout.setVisibility(View.GONE);
            }

            if (pillowLayout != null) {
                pillowLayout.setVisibility(View.GONE);
            }
        } else {
            if (mcLayout != null) {
                mcLayout.setVisibility(View.GONE);
                updateMcMenuNotice(false);
            }

            if (mugLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.MUG)) {
                    mugLayout.setVisibility(View.VISIBLE);
                    mugDrawerTitle.setText(Price.getNameForMugDrawer());
                } else {
                    mugLayout.setVisibility(View.GONE);
                }
            }

            if (magnetLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.MAGNET)) {
                    magnetLayout.setVisibility(View.VISIBLE);
                    magnetDrawerTitle.setText(Price.getNameForMagnetDrawer());
                } else {
                    magnetLayout.setVisibility(View.GONE);
                }
            }

            if (canvasLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.CANVAS_SHIP)) {
                    canvasLayout.setVisibility(View.VISIBLE);
                    canvasDrawerTitle.setText(Price.getNameForCanvasDrawer());
                    updateCanvasNotice(true);
                } else {
                    canvasLayout.setVisibility(View.GONE);
                    updateCanvasNotice(false);
                }
            }

            if (blanketLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.BLANKET)) {
                    blanketLayout.setVisibility(View.VISIBLE);
                    blanketDrawerTitle.setText(Price.getNameForBlanketDrawer());
                } else {
                    blanketLayout.setVisibility(View.GONE);
                }
            }

            if (maskLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.MASK)) {
                    maskLayout.setVisibility(View.VISIBLE);
                    maskDrawerTitle.setText(Price.getNameForMaskDrawer());
                } else {
                    maskLayout.setVisibility(View.GONE);
                }
            }

            if (notebookLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.JOURNAL)) {
                    notebookLayout.setVisibility(View.VISIBLE);
                    notebookDrawerTitle.setText(Price.getNameForNotebookDrawer());
                } else {
                    notebookLayout.setVisibility(View.GONE);
                }
            }

            if (popSocketLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.POPSOCKET)) {
                    popSocketLayout.setVisibility(View.VISIBLE);
                    popSocketDrawerTitle.setText(Price.getNameForPopSocketDrawer());
                } else {
                    popSocketLayout.setVisibility(View.GONE);
                }
            }

            if (pillowLayout != null) {
                if (UpsellManager.getInstance().hasFreeUpsell(ProductType.PILLOW)) {
                    pillowLayout.setVisibility(View.VISIBLE);
                    pillowDrawerTitle.setText(Price.getNameForPillowDrawer());
                } else {
                    pillowLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateMyDealsDrawer() {
        if (myDealsLayout != null) {
            if (UpsellManager.getInstance().shouldShowMyDealsDrawer()) {
                myDealsLayout.setVisibility(View.VISIBLE);
                // The badge shows until "is_first_see_drawer_mydeals" is stored as false. It is
                // always hidden along with the row.
                if (PreferenceStore.instance().getBoolean("is_first_see_drawer_mydeals", true)) {
                    if (myDealsBadge != null)
                        myDealsBadge.setVisibility(View.VISIBLE);
                } else {
                    if (myDealsBadge != null)
                        myDealsBadge.setVisibility(View.GONE);
                }
            } else {
                myDealsLayout.setVisibility(View.GONE);
                if (myDealsBadge != null)
                    myDealsBadge.setVisibility(View.GONE);
            }
        }
    }

    private String getResString(int id) {
        return getResources().getString(id);
    }

    /*
    * Opens the application's page in the Android market, or the app review
    * when useMarket is false.
    */
    public static void openStore(Activity activity, boolean useMarket) {
        if (useMarket) {
            // This opens the store listing for this app's own package. NEW_TASK lets it start
            // outside the current task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // no app to process this intent.
                Logger.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
            }
        } else {
            // check out app review
            AppReviewHelper.checkoutAppReview(activity);
        }
    }

    private void checkLastCartOrder() {
        // The cart id saved for the last order attempt is checked first. With none saved, the
        // current cart is used, and it is initialised if it has no id yet, so checkOrder always
        // receives this method's chosen id.
        final String lastOrderCartId = HomeState.getLastCartId();
        String cartId = lastOrderCartId;
        if (TextUtils.isEmpty(cartId)) {
            if (null == Cart.getInstance().getCartId()) {
                Cart.getInstance().initCart();
            }
            cartId = Cart.getInstance().getCartId();
        }
        // This must be set before the request goes out, so any refreshOrderState call made
        // meanwhile is deferred instead of acting on a stale or empty checkOrderResponse.
        checkingOrder = true;
        // This is a final copy for the callback, which looks up the cart the check was made for.
        final String checkedCartId = cartId;
        JallaTorApi.getsInstance().checkOrder(cartId, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                boolean testCard = TrackerHelper.isTestCard(json);
                boolean isCustomerFirstOrder = TextUtils.isEmpty(AccountManager.getLastOrderNo());
                // check if the order completed with duplicate card
                if (json.optBoolean("duplicateOrder", false)) {
                    Cart cart = (Cart.CartRegistry.findCartByCardId(checkedCartId));
                    if (cart != null) {
                        // The tracked id is the current cart's, read before the found cart is
                        // reset and replaced.
                        NavigationTracker.getInstance().track(Cart.getInstance().getCartId(),
                                NavigationTracker.ReorderReason.REASON_DUPLICATED);
                        // reset cart
                        cart.resetCart();
                        // create new cart
                        cart.createNewCart();
                    }
                    String vendorOrderId = json.optString("orderID");
                    if (!TextUtils.isEmpty(vendorOrderId)) {
                        // Tracking always reports this order as normal prints paid by credit card,
                        // whatever the cart held.
                        ProductType productType = ProductType.NORMAL_PRINT;
                        // clear the split
                        Cart.getInstance().resetSplit();
                        // get the order info from the response
                        OrderSummary summary = new OrderSummary();
                        OrderSummary.convertPayResponseToOrderInfo(json, summary);
                        Cart.OrderEntry entry = new Cart.OrderEntry();
                        entry.setPayResponse(json.toString());
                        entry.setPaymentType("cc");
                        entry.setShoppingCart(summary);
                        // do track
                        TrackerHelper.sendoutEcommerceTracking(StartActivity.this,
                                summary,
                                vendorOrderId,
                                productType,
                                testCard,
                                isCustomerFirstOrder,
                                CheckoutFactory.PaymentMethod.CREDIT_CARD);
                    } else {
                        // Error report
                        ErrorReporter.sendExceptionToGA("order id is null from server!");
                    }
                }

                // The saved id is removed on success only, so the same cart is not checked again
                // on the next launch.
                HomeState.removeLastCartId();
                checkOrderResponse = json;
                // This is cleared before the replay below, so refreshOrderState runs through to
                // processDuplicateOrder instead of deferring again.
                checkingOrder = false;
                UserPreferences.getInstance().put("checkOrder-result", "success");
                try {
                    // If a refresh was requested while the check was running, the full refresh
                    // runs now. Otherwise only the duplicate-order handling runs, which may open
                    // the order summary without opening the cart.
                    if (activityStarted) {
                        refreshOrderState();
                    } else {
                        // check if the order is completed successful but with duplicate
                        processDuplicateOrder();
                    }
                } finally {
                    activityStarted = false;
                }
                hideLoadingDialog();

                // a duplicate order is not refreshed
                if (!json.optBoolean("duplicateOrder", false)) {
                    resetCallbacks();
                }
            }

            @Override
            public void onError(JSONObject json) {
                // On error only the dialog and the result marker change.
                hideLoadingDialog();
                UserPreferences.getInstance().put("checkOrder-result", "failed");
            }
        });
        // This is written right after the request is issued. The callback may already have run or
        // may come later.
        UserPreferences.getInstance().put("checkOrder-called", "checkOrder-called");
    }

    private void requestAccountUpdate() {
        Logger.d("remaincount", "updateAccountInfoAsync--->m_retryTimes_getAccountInfo = " + pendingCount);

        AccountManager.requestUpdate(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // A successful account refresh redraws the drawer. A failure is only broadcast.
                updateAccountDrawer();
            }

            @Override
            public void onError(JSONObject json) {
                AccountManager.broadcastResultOfUpdateAccountInfo(false);
            }
        });
    }

    private void updateAccountDrawer() {
        try {
            if (AccountManager.hasLogin() && freeCountView != null) {
                Typeface font = FontManager.getInstance().getTypeface(R.raw.roboto_light, true);
                if (font != null) {
                    freeCountView.setTypeface(font);
                }

                int freeCount = AccountManager.getFreeCount();
                // The container size follows the digit count. Above 99 (e.g. 150) it is 98dp wide
                // with a -6dp right margin. From 0 to 9 it is 32dp with -62dp. From 10 to 99, and
                // any negative count, it is 62dp with -22dp.
                if (freeCount > 99) {
                    ((ViewGroup.MarginLayoutParams) freeCountContainer.getLayoutParams()).rightMargin = AppUtils.dipToPixels(-6);
                    freeCountContainer.getLayoutParams().width = AppUtils.dipToPixels(98);
                } else if (freeCount >= 0 && freeCount < 10) {
                    ((ViewGroup.MarginLayoutParams) freeCountContainer.getLayoutParams()).rightMargin = AppUtils.dipToPixels(-62);
                    freeCountContainer.getLayoutParams().width = AppUtils.dipToPixels(32);
                } else {
                    ((ViewGroup.MarginLayoutParams) freeCountContainer.getLayoutParams()).rightMargin = AppUtils.dipToPixels(-22);
                    freeCountContainer.getLayoutParams().width = AppUtils.dipToPixels(62);
                }

                freeCountView.setText(String.valueOf(freeCount));
                freeCountView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                bottomBar.setGravity(Gravity.CENTER);
            } else {
                freeCountView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                bottomBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }

            updateUpsellDrawerItems();

            updateBadge(pbLinkContainer, pbBadge, Price.showPBLinkInDrawer(), AppUtils.isPBInstalled(this));
            updateBadge(ptLinkContainer, ptBadge, Price.showPTLinkInDrawer(), AppUtils.isPTInstalled(this));
            updateBadge(giftLinkContainer, giftBadge, Price.showGiftLinkInDrawer(), AppUtils.isGiftInstalled(this));
            updateCountryLinks();
        } catch (Exception e) {
            e.printStackTrace();
            AccountManager.broadcastResultOfUpdateAccountInfo(false);
        }
    }

    /**
     * UK shows only the FC link and US shows only the ink link. Every other locale hides both.
     */
    private void updateCountryLinks() {
        if (LocaleUtils.isUK()) {
            inkLinkGroup.setVisibility(View.GONE);
            updateBadge(fcLinkGroup, fcBadge, Price.showFCLinkInDrawer(), AppUtils.isFCUKInstalled(this));
        } else if (LocaleUtils.isUS()) {
            fcLinkGroup.setVisibility(View.GONE);
            updateBadge(inkLinkGroup, inkBadge, Price.showInkLinkInDrawer(), AppUtils.isInkUSInstalled(this));
        } else {
            inkLinkGroup.setVisibility(View.GONE);
            fcLinkGroup.setVisibility(View.GONE);
        }
    }
}
