package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.account.ChangePasswordFragment;
import com.alnoro.jallator.workflow.pages.account.MyOrdersFragment;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsEvents;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen that owns the navigation drawer. Most drawer entries wait 200 ms after the tap, call
 * drawerLayout.c(), then run their action 300 ms later, so the action starts about 500 ms after
 * the tap.
 */
public  class StartActivity extends FBYActivity {

    public static String pendingDeepLink;
    public static int pendingCount;

    public  boolean checkingOrder = false;
    public  boolean activityStarted = false;

    private RelativeLayout newDashboardLayout;
    private RelativeLayout canvasLayout;
    private RelativeLayout rewardsLayout;
    private RelativeLayout holidayCardLayout;
    private RelativeLayout blanketLayout;
    private RelativeLayout maskLayout;
    private RelativeLayout pillowLayout;
    private ImageView accountEmailNotice;
    private ImageView accountNotice;
    private ImageView fcIcon;
    private ImageView inkBadge;
    private ImageView logoImage;
    private ImageView rewardsIcon;
    private ImageView giftIcon;
    private ImageView cardBadge;
    private ImageView canvasIcon;

    private ImageView mcMenuNotice;
    private ImageView mcCanvasNotice;

    private ImageView closeIcon;
    private ImageView holidayBadge;
    private ImageView blanketNotice;

    private DrawerLayout drawerLayout;
    private androidx.legacy.a.a_2 drawerToggle;
    private TextView emptyView;
    private TextView freeCountView;
    private TextView accountEmailView;
    private HomeFragment homeFragment;
    private MyOrdersFragment myOrdersFragment;
    private ChangePasswordFragment changePasswordFragment;
    private MenuItem menuItem;

    private long lastDrawerClickTime = 0L;
    private long pageStayTime = 0L;

    private boolean clickEnabled = true;

    /**
     * Rebinds drawer clicks and refreshes the upsell entries and partner apps once preferences are
     * ready. A null intent or any other action is ignored.
     */
    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Runs only while logged in and while HomeAnimatorUtils.isSpringBoard() is true.
            // Otherwise the broadcast has no effect.
            if (action != null && action.equals("action_preference_ready")
                    && AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                bindClickListeners();
                updateUpsellDrawerItems();

                refreshPartnerApps();
            }
        }
    }

    private void onCanvasMenuClick(View view) {
        Context context = this;

        // With no network, an alert is the only result and nothing is scheduled.
        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            // drawerLayout is checked only here, at tap time. The delayed steps use the field
            // without checking it again.
            if(drawerLayout == null) return;

            drawerLayout.postDelayed(() -> dismissDrawerForCanvas(), 200);

        }
    }

    private void dismissDrawerForCanvas(){
        drawerLayout.c();

        // Scheduled after c() returns, so the launch runs 300 ms after it, or 500 ms after the
        // tap.
        drawerLayout.postDelayed(()->launchCanvasFromDrawer(), 300);
    }

    private void launchCanvasFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_deluxe");

        McActivityModel mcModel = McActivityManager.getMcRibDeluxeModel();
        // Cleared before the model lookup, so the flag goes false even when there is no deluxe
        // model.
        McRibDeluxeUpsellState.getInstance().setMcEnabled(false);

        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            // A null or empty link skips navigation, but the tracking below still runs.
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }



        AmplitudeTracker.mcCanvasDrawerClick();
        TrackerHelper.sendTaplyticsView(this, "Canvas from Drawer");
        TrackerHelper.sendView(this, "Canvas from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.CANVAS_SHIP.getValue(), "");
    }

    private void onRibDeluxeMenuClick(View view) {
        Context context = this;

        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;

            drawerLayout.postDelayed(() -> dismissDrawerForRibDeluxe(), 200);
        }
    }

    private void dismissDrawerForRibDeluxe(){
        drawerLayout.c();

        drawerLayout.postDelayed(()-> launchRibDeluxeFromDrawer(), 300);
    }

    private void launchRibDeluxeFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), null);
        // Looks up the model with a null key.
        McActivityModel model = McActivityManager.getInstance().getActivityModel((String) null);

        // Unlike the other entries, all tracking here happens only when a model is found.
        if (model != null) {
            String deepLink = model.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }

            McMenuTracking.ampTrackMcMenuDrawerClick();
            TrackerHelper.sendTaplyticsView(this,model.getActivityName() + " from Drawer");
            TrackerHelper.sendView(this,model.getActivityName() + " from Drawer");
            trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, model.getActivityName(), null);
        }
    }

    private void onBlanketMenuClick(View view) {
        Context context = this;

        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForBlanket(), 200);
        }
    }

    private void dismissDrawerForBlanket(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchBlanketFromDrawer(), 300);
    }

    private void launchBlanketFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcblanket");

        McActivityModel mcModel = McActivityManager.getMcBlanketModel();
        // The drawer notice is cleared even if no blanket model or link exists.
        BlanketProductManager.getInstance().setShowDrawerNotice(false);

        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }

        TrackerHelper.sendTaplyticsView(this,"Blanket from Drawer");
        TrackerHelper.sendView(this,"Blanket from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.BLANKET.getValue(), "");
    }

    private void onMaskMenuClick(View view) {
        Context context = this;
        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForMask(), 200);
        }
    }

    private void dismissDrawerForMask(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchMaskFromDrawer(), 300);
    }

    private void launchMaskFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcmask");

        McActivityModel mcModel = McActivityManager.getInstance().getActivityModel("mcmask_2006");
        // Falls back to the second mask key when the first has no model. With neither, only
        // tracking runs.
        if (mcModel == null) {
            mcModel = McActivityManager.getInstance().getActivityModel("mcmask_2107");
        }

        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }

        TrackerHelper.sendTaplyticsView(this,"Mask from Drawer");
        TrackerHelper.sendView(this,"Mask from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.MASK.getValue(), "");
    }


    private void onNotebookMenuClick(View view) {
        Context context = this;
        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForNotebook(), 200);
        }
    }

    private void dismissDrawerForNotebook(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchNotebookFromDrawer(), 300);
    }

    private void launchNotebookFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcmask");

        McActivityModel mcModel = McActivityManager.getInstance().getActivityModel("mcnotebook_2105");
        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }

        TrackerHelper.sendTaplyticsView(this,"Notebook from Drawer");
        TrackerHelper.sendView(this,"Notebook from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.MASK.getValue(), "");
    }

    private void onPopSocketMenuClick(View view) {
        Context context = this;
        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForPopSocket(), 200);
        }
    }

    private void dismissDrawerForPopSocket(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchPopSocketFromDrawer(), 300);
    }

    private void launchPopSocketFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcpopsocket");

        McActivityModel mcModel = McActivityManager.getInstance().getActivityModel("mcpopsocket_2006");
        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }

        TrackerHelper.sendTaplyticsView(this,"Pop Socket from Drawer");
        TrackerHelper.sendView(this,"Pop Socket from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.POPSOCKET.getValue(), "");
    }

    private void onPillowMenuClick(View view) {
        Context context = this;
        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForPillow(), 200);
        }
    }

    private void dismissDrawerForPillow(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchPillowFromDrawer(), 300);
    }

    private void launchPillowFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcdreamy");

        McActivityModel mcModel = McActivityManager.getMcDreamyABTestModel();
        // The drawer notice is cleared whether or not a model is found.
        DreamyProductManager.getInstance().setShowDrawerNotice(false);

        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }

        TrackerHelper.sendTaplyticsView(this,"Pillow from Drawer");
        TrackerHelper.sendView(this,"Pillow from Drawer");
        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.PILLOW.getValue(), "");
    }

    private void onHolidayCardMenuClick(View view) {
        Context context = this;

        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if (drawerLayout == null) return;
            // Only the first tap while clickEnabled is true schedules the launch. Later taps are
            // dropped until launchHolidayCardFromDrawer sets the flag back to true.
            if (clickEnabled) drawerLayout.postDelayed(() -> dismissDrawerForHolidayCard(), 200);
            // Shared with the PCU entry, so a pending holiday card launch also blocks PCU taps,
            // and the reverse.
            clickEnabled = false;
        }
    }

    private void dismissDrawerForHolidayCard(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> launchHolidayCardFromDrawer(), 300);
    }

    private void launchHolidayCardFromDrawer(){
        // Upsell mode, deal source, product and holiday source are all set before either activity
        // starts, because both screens read them on launch.
        UpsellSession.getInstance().enterUpsellMode();

        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DRAWER);
        UpsellSession.getInstance().setProductAndOrder(ProductType.HOLIDAY_CARD, (UpsellItem) null);
        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.drawer_holidaycard);

        if (AccountManager.hasLogin()) {
            // The default shipping address is passed on only for logged-in users that have one.
            // Otherwise the upsell starts without an address.
            if (AccountManager.getAddressBook().getDefaultAddress() != null) {
                ShippingAddress address = AccountManager.getAddressBook().getDefaultAddress();
                if (address != null) {
                    UpsellSession.getInstance().setShippingAddress(address);
                }
            }
        }

        // Replaces any previous listener. On close it always passes false, whatever the back flag
        // is. The other callbacks do nothing.
        MyDealsStatus.setMyDealsStatusListener(new MyDealsStatus.StatusListener() {
            @Override
            public void onMyDealsClosed(boolean back) {
                MyDealsUpsellManager.getInstance().proceedAfterCheckout(StartActivity.this, false);
            }

            @Override
            public void onCheckout(FragmentActivity activity) {}

            @Override
            public void onTrigger(MyDealsStatus.TriggerType triggerType, MyDealsStatus.DeepLinkParam deepLinkParam) {}

            @Override
            public void onGotoUpsell(ProductType productType, MyDealsSource source, boolean force, UpsellSource upsellSource) {}
        });

        // If the PCU has already been shown, the holiday card screen opens directly. Otherwise the
        // full-screen image opens with screen index 0.
        if (MDCardCacheManager.getInstance().hasPCUShown()){
            Intent intent = new Intent(this, MDHolidayCardActivity.class);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }else {
            Intent startIntent = new Intent(this, MDFullScreenImageActivity.class);
            startIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            startIntent.putExtra("INTENT_PARAM_SRCEEN", 0);
            startIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(startIntent);
        }

        TrackerHelper.sendTaplyticsView(this,"Holiday Card from Drawer");
        TrackerHelper.sendView(this,"Holiday Card from Drawer");

        trackDeepLinkItemView(AnalyticsEvents.EventType.ItemClick, ProductType.HOLIDAY_CARD.getValue(), "");

        // Runs after both starts, which re-enables the holiday card and PCU entries.
        clickEnabled = true;


    }

    private void onRewardsMenuClick(View view) {
        // There is no network check here, unlike the product entries.
        if (drawerLayout == null) return;
        // Marked on every tap, before the delay.
        RewardsManager.getInstance().markDrawerRewardClicked();
        drawerLayout.postDelayed(() -> dismissDrawerForRewards(), 200);
    }

    private void dismissDrawerForRewards(){
        drawerLayout.c();

        drawerLayout.postDelayed(()-> openRewardsAfterClose(), 300);
    }

    private void openRewardsAfterClose(){
        openRewards();
    }


    private void onMyOrdersMenuClick(View view) {
        Context context = this;

        if (NetworkUtils.checkNetworkAvailableAndAlert(context)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForMyOrders(), 200);
        }
    }

    private void dismissDrawerForMyOrders(){
        // Unlike the other entries, c() is not called before this delay. It runs inside
        // showMyOrdersFragment, 500 ms after the tap.
        drawerLayout.postDelayed(() -> showMyOrdersFragment(), 300);
    }

    private void showMyOrdersFragment(){
        drawerLayout.c();

        // Created once and reused on later opens.
        if (myOrdersFragment == null) {
            myOrdersFragment = MyOrdersFragment.newInstance(null, "from_my_orders", null);
        }

        showFragment(myOrdersFragment);
        setTitle(getResString(com.zalrolix.fpfr.R.string.TITLE_MY_ORDERS));

        if (getSupportActionBar() != null) {
            getSupportActionBar().c(0);
        }
    }

    private void onPcuMenuClick(View view) {
        if (drawerLayout == null) return;
        // Marked on every tap, even when clickEnabled drops the tap.
        MyDealsUpsellManager.getInstance().markDrawerMyDealsClicked();
        if (clickEnabled) drawerLayout.postDelayed(() -> openPcuFromDrawer(), 200);
        clickEnabled = false;
    }

    private void openPcuFromDrawer() {
        // Here c() and opening My Deals share one callback, 200 ms after the tap, with no second
        // delay.
        drawerLayout.c();
        UpsellManager.removePCUDeeplinkFromNormalWorkflow();

        MyDealsUpsellManager.getInstance().openMyDeals(this, new MyDealsStatus.StatusListener() {
            @Override
            public void onTrigger(MyDealsStatus.TriggerType triggerType, MyDealsStatus.DeepLinkParam deepLinkParam) {
                // Any trigger from My Deals resets the deals session.
                MyDealsFacade.getInstance().resetSession();
            }

            @Override
            public void onCheckout(FragmentActivity activity) {
                // Completes the order on the activity that reports the checkout, with a null
                // trigger type.
                MyDealsUpsellManager.getInstance().completeUpsellOrder((Activity) activity, (MyDealsStatus.TriggerType) null);
            }

            @Override
            public void onMyDealsClosed(boolean back) {
                MyDealsUpsellManager.getInstance().proceedAfterCheckout(StartActivity.this, back);
            }

            @Override
            public void onGotoUpsell(ProductType productType, MyDealsSource source, boolean onDashboard, UpsellSource upsellSource) {
                MyDealsUpsellManager.gotoFPUpsell(StartActivity.this, productType, source, onDashboard, upsellSource);
            }


        });
    }

    private void onAccountSettingsMenuClick(View view) {
        if(drawerLayout == null) return;
        drawerLayout.postDelayed(() -> dismissDrawerForAccountSettings(), 200);
    }

    private void dismissDrawerForAccountSettings(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> showAccountSettings(), 300);
    }

    private void onLogoutClick(View view) {
        // Runs before anything else, so a rapid second tap neither logs out twice nor schedules a
        // second sign-in.
        if (JsonUtils.isFastDoubleClick()) return;

        // Logging out happens at once, with no drawer delay. The delayed path is only for signing
        // in.
        if (AccountManager.hasLogin()) {
            // Logout
            AccountManager.logoutByUser();

            // Start request merge
            List<String> types = new ArrayList<>();
            types.add("ab");
            types.add("activity");
            types.add("register");
            types.add("preferences");
            // Refetches these four merged data types for the logged-out state right after logout.
            MergeApiClient.getInstance().fetchMergedData(true, false, types, null);

            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);

            // refresh logout state
            refreshDrawerState(false);

            // If My Orders is currently showing, go back to Home
            if (myOrdersFragment != null && myOrdersFragment.isVisible() && homeFragment != null) {
                switchHomeFragment();
            }

            // Falls back to home from change password as well, but only when a home fragment
            // exists to switch to.
            if (changePasswordFragment != null && changePasswordFragment.isVisible() && homeFragment != null) {
                switchHomeFragment();
            }
        } else {
            // This null check guards only the sign-in path. The logout path above never touches
            // drawerLayout.
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForSignIn(), 200);
        }
    }

    private void dismissDrawerForSignIn(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> openEmailSignIn(), 300);
    }

    private void openEmailSignIn(){
        NavigationUtils.SignWithEmail(this, this);
    }

    private void onAccountMenuClick(View view) {
        // There is no network check before opening invite and earn.
        if(drawerLayout == null) return;
        drawerLayout.postDelayed(() -> dismissDrawerThenRun(), 200);
    }

    private void dismissDrawerThenRun(){
        drawerLayout.c();
        drawerLayout.postDelayed(() -> openInviteAndEarn(), 300);
    }
}
