package com.alnoro.jallator.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.applinks.AppLinkData;
import com.facebook.bolts.AppLinks;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.SessionController;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.SweepStake;
import com.alnoro.jallator.tools.DeviceUtils;
import com.alnoro.jallator.tools.NewPhotoDialog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.ChangePasswordFragment;
import com.alnoro.jallator.workflow.pages.account.MyOrdersFragment;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcGiftCardFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeShamrockFragment;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnFragmentB;
import com.alnoro.jallator.workflow.pages.upsell.UpsellMcType;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.applinks.AppLinkUtils;
import com.zalrolix.analytics.install.InstallTracker;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.devicedata.DeviceDataRequester;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.views.UpsellDialog;
import java.util.ArrayList;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {

    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or null action is ignored.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action != null) {
                if (action.equals("action_preference_ready")) {
                    // Rebinds the springboard and drawer items only when a user is logged in and
                    // the home uses the springboard layout.
                    if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                        bindClickListeners();
                        updateUpsellDrawerItems();
                        refreshPartnerApps();
                    }
                }
            }
        }
    }

    /**
     * Static fields live for the whole process and keep their values across activity instances.
     */
    private static boolean homeShown;
    private static int homeShowCount;
    public static long appStartMillis;
    public static boolean isShowingWelcome;
    public static boolean homeEnabled = true;
    public static boolean deepLinkHandled;
    public static boolean appsFlyerReady;
    public static boolean isPaused;
    public static boolean spinnerDisabled;
    public static String pendingDeepLink;
    /**
     * The keys are fragment simple names. The imprint row is keyed by the WebViewFragment name
     * with "Imprint" appended, so the plain WebViewFragment name maps to no row.
     */
    static private ArrayMap<String, Integer> menuItemIdByFragment = new ArrayMap<>();
    private static int launchCheckCount;
    public static int accountInfoRetryCount;
    private TextView accountTitleText;
    private TextView balanceText;
    private ImageView accountAvatarImage;
    private TextView creditText;
    private ProgressBar progressBar;
    private LinearLayout accountInfoLayout;
    private ViewGroup menuGroup;
    private ViewGroup productsMenuGroup;
    private ViewGroup accountMenuGroup;
    private ViewGroup supportMenuGroup;
    private ViewGroup extraMenuGroup;
    private SweepstakesDrawerView sweepstakesDrawer;
    private RelativeLayout inviteEarnLayout;
    private ImageView N;
    private TextView O;
    private RelativeLayout homeMenuLayout;
    private TextView homeMenuText;
    private RelativeLayout rewardsMenuLayout;
    private TextView rewardsMenuText;
    private RelativeLayout ordersMenuLayout;
    private TextView ordersMenuText;
    private RelativeLayout accountMenuLayout;
    private TextView accountMenuText;
    private RelativeLayout faqsMenuLayout;
    private TextView faqsMenuText;
    private NestedScrollView drawerScrollView;
    private HomeFragment homeFragment;
    private NewPhotoDialog loadingDialog;
    private BTestHomeFragment homeFragmentB;
    private CTestHomeFragment homeFragmentC;
    private HomeBaseFragment currentHomeFragment;
    private HomeCombineFragment combineHomeFragment;
    private FeedbackQuestionTempFragment feedbackFragment;
    private PrivacyTermsFragment faqFragment;
    private SettingsFragment settingsFragment;
    private MyOrdersFragment myOrdersFragment;
    private MyRewardsFragment rewardsFragment;
    private FBYInviteAndEarnFragmentB inviteFragment;
    private ChangePasswordFragment changePasswordFragment;
    private WebViewFragment webViewFragment;
    private ProgressDialog progressDialog;
    private ImageView homeMenuIcon;
    private ImageView rewardsMenuIcon;
    private ImageView ordersMenuIcon;
    private ImageView accountMenuIcon;
    private ImageView faqsMenuIcon;
    private RelativeLayout contactMenuLayout;
    private TextView contactMenuText;
    private RelativeLayout settingsMenuLayout;
    private TextView settingsMenuText;
    private RelativeLayout imprintMenuLayout;
    private TextView imprintMenuText;
    private RelativeLayout feedbackMenuLayout;
    private TextView feedbackMenuText;
    private RelativeLayout logoutMenuLayout;
    private TextView logoutMenuText;
    private LinearLayout springBoardTopRow;
    private LinearLayout springBoardBottomRow;
    private SpringBoardItemView orderSpringBoardItem;
    private SpringBoardItemView cartSpringBoardItem;
    private SpringBoardItemView accountSpringBoardItem;
    private SpringBoardItemView giftSpringBoardItem;
    private Button signInButton;
    private LinearLayout signInLayout;
    private TextView signInHintText;
    private Button facebookLoginButton;
    private Button emailLoginButton;
    private Button createAccountButton;
    private LinearLayout loginButtonsLayout;
    private FrameLayout fragmentContainer;
    private NavigationView navigationView;
    private TextView canvasTitle;
    private TextView cardTitle;
    private TextView blanketTitle;
    private TextView maskTitle;
    private TextView notebookTitle;
    private TextView pillowTitle;
    private TextView popSocketTitle;
    private TextView holidayCardTitle;
    private TextView mcTitle;
    private TextView rewardsBadgeText;
    private TextView ordersCountText;
    private TextView versionText;
    private TextView serverText;
    private ImageView closeDrawerIcon;
    private ImageView contactMenuIcon;
    private ImageView settingsMenuIcon;
    private ImageView imprintMenuIcon;
    private ImageView feedbackMenuIcon;
    private ImageView logoutMenuIcon;
    private ImageView rewardsBadgeIcon;
    private ImageView accountNoticeIcon;
    private ImageView holidayCardIcon;
    private RelativeLayout mugLayout;
    private RelativeLayout magnetLayout;
    private RelativeLayout canvasLayout;
    private RelativeLayout cardLayout;
    private RelativeLayout blanketLayout;
    private RelativeLayout maskLayout;
    private RelativeLayout notebookLayout;
    private RelativeLayout pillowLayout;
    private RelativeLayout popSocketLayout;
    private RelativeLayout holidayCardLayout;
    private RelativeLayout mcLayout;
    private TextView mugTitle;
    private TextView magnetTitle;
    private ShowMcRibReceiver mcRibReceiver;
    private PreferenceReadyReceiver preferenceReadyReceiver;
    protected ImageView brandingImage;
    protected Button primaryButton;
    protected Button beginButton;
    public JSONObject cachedHomeConfig;
    private MenuItem menuItem;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView userNameText;
    private TextView userEmailText;
    private RelativeLayout headerLayout;
    private TextView headerTitle;
    protected Handler handler = new Handler();
    private ArrayList<View> drawerViews = new ArrayList<>();
    private boolean initialized = false;
    private boolean isImprintScreen = false;
    private final Handler mainHandler = new Handler();
    public boolean checkingOrder = false;
    public boolean activityStarted = false;
    private long lastBackPressMillis = 0L;
    private long lastDrawerClickTime = 0L;
    private boolean clickEnabled = true;
    private UpsellDialog upsellDialog = null;
    private HomeShamrockFragment shamrockFragment = null;
    private HomeMcGiftCardFragment mcGiftCardFragment = null;
    private Fragment currentFragment = null;
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are swallowed so a refresh broadcast arriving while views are unavailable
            // cannot crash the activity.
            try {
                updateDrawerState();
                updateHeader();
            } catch (Exception e) {
                // ignored
            }
        }
    };
    private final BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false and is treated as a failed fetch.
            if (intent.getBooleanExtra("isGetAccountInfoSuccessfully", false)) {
                // Resetting on success gives a later failure streak its full two retries again.
                accountInfoRetryCount = 0;
                updateAccountInfo();
            } else if (AccountManager.hasLogin()
                    && !AccountManager.isAccountInfoLoading && accountInfoRetryCount < 2) {
                // retry fetching the account info a limited number of times
                accountInfoRetryCount++;
                fetchAccountInfo();
            }
        }
    };
    private final BroadcastReceiver holidayCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The holiday card status is refreshed only while logged in. Failures are logged, not
            // thrown.
            if (AccountManager.hasLogin()) {
                try {
                    refreshHolidayCardStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private final BroadcastReceiver rewardsBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccountManager.hasLogin()) {
                try {
                    intent.getIntExtra("new_earned_count", 0);
                    // The badge is shown only when RewardsManager reports a new badge. Otherwise
                    // it is hidden.
                    setRewardsBadgeVisibility(!RewardsManager.getInstance().hasNewBadge() ? View.GONE
                            : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private final BroadcastReceiver rewardsShowHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The return to home happens only while the rewards page is visible. It is posted
                // 300 ms later on the drawer layout.
                if (rewardsFragment != null && rewardsFragment.isVisible() && drawerLayout != null) {
                    drawerLayout.postDelayed(() -> showHome(), 300L);
                }
            } catch (Exception e) {
                // ignored
            }
        }

        private void showHome() {
            showHomeFromRewards();
        }
    };
    private final BroadcastReceiver homeBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The banner is shown only when the current fragment is a home fragment. A null
            // current fragment fails the check.
            if (currentFragment instanceof HomeBaseFragment) {
                ((HomeBaseFragment) currentFragment).showBanner();
            }
        }
    };
    // Shows the welcome screen or the home screen, only once
    private final Runnable homeLaunchRunnable = new Runnable() {
        private boolean done = false;

        @Override
        public void run() {
            if (!done) {
                if (shouldShowWelcome()) {
                    isShowingWelcome = true;
                    Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
                    Bundle bundle = new Bundle();
                    // The welcome screen is started with displaywelcome set to false.
                    bundle.putBoolean("displaywelcome", false);
                    intent.putExtras(bundle);
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivityForResult(intent, 101);
                    TrackerHelper.sendView(StartActivity.this, "and_welcome_fixing");
                    TrackerHelper.sendView(StartActivity.this, "com_welcome_fixing");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once the welcome screen has been started, the home container is
                            // shown 500 ms later behind it, and pending actions are checked.
                            getHomeContainer().setVisibility(View.VISIBLE);
                            showHomeContent();
                            checkPendingActions();
                            done = true;
                        }
                    }, 500L);
                } else {
                    // The home view is tracked only in the branch without the welcome screen.
                    AmplitudeTracker.homeScreenDisplayed();
                    TrackerHelper.sendView(StartActivity.this, "and_home");
                    TrackerHelper.sendView(StartActivity.this, "com_home");
                    getHomeContainer().setVisibility(View.VISIBLE);
                    showHomeContent();
                    done = true;
                }
            }
        }
    };
    private final BroadcastReceiver launchReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing before posting keeps at most one pending run, however many update
            // broadcasts arrive.
            mainHandler.removeCallbacks(homeLaunchRunnable);
            mainHandler.post(homeLaunchRunnable);
        }
    };
    private BroadcastReceiver inviteEarnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The receiver is registered for this action only, but it still checks the action
            // itself.
            if (action != null && action.equals("action_show_invite_earn")) {
                if (N != null) {
                    N.setImageResource(R.drawable.ic_drawer_share);
                }
                View slidingLayout = findViewById(R.id.sliding_menu_inviteearn);
                if (slidingLayout != null) {
                    O.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.reprint_text_main_color));
                    O.setText(LocaleUtils.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
                }
            }
        }
    };

    static {
        menuItemIdByFragment.put(HomeFragment.class.getSimpleName(), R.id.menu_home_layout);
        menuItemIdByFragment.put(MyRewardsFragment.class.getSimpleName(), R.id.menu_rewards_layout);
        menuItemIdByFragment.put(MyOrdersFragment.class.getSimpleName(), R.id.menu_myorders_layout);
        menuItemIdByFragment.put(FBYInviteAndEarnFragmentB.class.getSimpleName(), R.id.menu_inviteearn_layout);
        menuItemIdByFragment.put(ChangePasswordFragment.class.getSimpleName(), R.id.menu_account_layout);
        menuItemIdByFragment.put(PrivacyTermsFragment.class.getSimpleName(), R.id.menu_faqs_layout);
        menuItemIdByFragment.put(FeedbackQuestionTempFragment.class.getSimpleName(), R.id.menu_contactus_layout);
        menuItemIdByFragment.put(SettingsFragment.class.getSimpleName(), R.id.menu_settings_layout);
        menuItemIdByFragment.put(WebViewFragment.class.getSimpleName() + "Imprint", R.id.menu_imprint_layout);
        // The static block runs once per class load, not once per activity, so these counters are
        // not reset when the activity is recreated.
        launchCheckCount = 0;
        accountInfoRetryCount = 0;
    }

    private void setTransparentStatusBar() {
        Window window = this.getWindow();
        // The status bar color and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS need API 21. The layout flags
        // let content draw under the now transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prepareLaunch();
        // a launcher intent on top of an existing task just brings that task forward
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory("android.intent.category.LAUNCHER")
                    && "android.intent.action.MAIN".equals(intent.getAction())) {
                finish();
                return;
            }
        }
        // Set only once per process, so recreating the activity keeps the first start time.
        if (appStartMillis == 0L) {
            appStartMillis = System.currentTimeMillis();
        }
        AccountManager.checkDuplicatedCartID();
        SessionController.sharedController().restoreSession();
        Price.restorePriceTable();
        setTransparentStatusBar();
        // Applied before setContentView so the layout inflates with this theme.
        setTheme(R.style.Theme_VPI);
        // Set before any launch broadcast arrives, so isShowingWelcome reflects the welcome
        // decision from the start.
        isShowingWelcome = shouldShowWelcome();
        PurpleRainApp.isLowEndDevice = DeviceUtils.isPoorDevice(this);
        McActivityManager.mcribCanvasDeepLink = PreferenceStore.instance()
                .getString("mcrib_canvas_deeplink", "");
        NotificationController.getInstance().init();
        Intent intent = getIntent();
        // A Facebook app link takes priority. The intent's data string is used only when there is
        // no target URL.
        Uri targetUrl = AppLinkUtils.getTargetUrlFromInboundIntent(AppLinks.getAppLinkData(intent));
        if (targetUrl != null) {
            String url = targetUrl.toString();
            if (!TextUtils.isEmpty(url)) {
                DeepLinkManager.sharedController().saveDeepLink(url, DeepLinkManager.Source.FACEBOOK);
                handleDeepLink(url);
            }
        } else {
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                // Data strings containing "af_dp" are saved with the AppsFlyer source. Any other
                // link is saved from the full intent.
                if (dataString.contains("af_dp")) {
                    DeepLinkManager.sharedController().saveDeepLink(dataString, DeepLinkManager.Source.APPSFLYER);
                } else {
                    DeepLinkManager.sharedController().saveDeepLinkFromIntent(intent);
                }
                handleDeepLink(dataString);
            }
        }
        UserAttributes.setUserAttributes();
        setContentView(R.layout.welcome_home_actionbar_activity);
        initLayout();
        AccountManager.loadSweepstakesDrawerInfo();
        setupSweepstakesDrawer();
        setupNavigation();
        setupViews();
        setupHomeFragment();
        FontManager.getInstance().init();
        // After 2 s the launch goes on without attribution data.
        handler.postDelayed(() -> onAttributionTimeout(), 2000L);
        AppLinkData.fetchDeferredAppLinkData(this, data -> onDeferredAppLinkData(data));
        if (!Price.isClientAppsFlyerDisable()) {
            // Returning users do not wait for attribution. New users wait until attribution
            // reports or until the 2 s timeout posted above.
            if (AccountManager.isReturningUser()) {
                appsFlyerReady = true;
            } else {
                appsFlyerReady = false;
            }
            startAppsFlyerTracking();
        } else {
            // With AppsFlyer disabled, attribution is finished at once with false, so the timeout
            // does nothing.
            appsFlyerReady = true;
            onAttributionFinished(false);
        }
        // App_Launch_Time counts launches that get past the early finish above. It is 0 only on
        // first launch, which is tracked as an install. Example: the first launch reads 0 and
        // stores 1, and the second reads 1 and stores 2.
        int launchTime = PreferenceStore.instance().getInt("App_Launch_Time", 0);
        if (launchTime == 0) {
            InstallTracker.getInstance().trackFirstLaunch();
            TrackerHelper.doGADimensionByAppLaunch(true);
        } else {
            TrackerHelper.doGADimensionByAppLaunch(false);
        }
        PreferenceStore.instance().putInt("App_Launch_Time", launchTime + 1);
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReceiver, new IntentFilter("refresh_remain_count"));
        LocalBroadcastManager.getInstance(this).registerReceiver(holidayCardReceiver, new IntentFilter("refresh_holiday_card_status"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(rewardsBadgeReceiver, new IntentFilter(RewardsManager.ACTION_PREFIX + "_new_badge"));
        LocalBroadcastManager.getInstance(this).registerReceiver(launchReadyReceiver, new IntentFilter(UserAttributes.ACTION_UPDATED));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(rewardsShowHomeReceiver, new IntentFilter(RewardsManager.ACTION_PREFIX + "_show_home"));
        LocalBroadcastManager.getInstance(this).registerReceiver(homeBannerReceiver, new IntentFilter("showHomeBanner"));
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteEarnReceiver, new IntentFilter("action_show_invite_earn"));
        mcRibReceiver = new ShowMcRibReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mcRibReceiver, new IntentFilter("action_show_mcrib"));
        preferenceReadyReceiver = new PreferenceReadyReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(preferenceReadyReceiver, new IntentFilter("action_preference_ready"));
        ImageLoader.getInstance().loadImage(Price.getRewardsWelcomeUrl(), (ImageView) null, null);
        AppsFlyerTracker.getInstance().init(this, getApplication());
        AppsFlyerTracker.getInstance().handleIntent(intent);
        HomeSettings.INSTANCE.getSweepStakeLiveData().observe(this, new Observer<SweepStake>() {
            @Override
            public void onChanged(SweepStake stake) {
                Logger.i("SweepstakesDrawer", "onChanged");
                refreshPartnerApps();
                sweepstakesDrawer.bind(stake);
            }
        });
        // The device data request waits 10 s after launch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceDataRequester.requestDeviceDataAtLaunch(StartActivity.this);
            }
        }, 10000L);
    }

    // Goes on without attribution data if it has not arrived in time
    private void onAttributionTimeout() {
        // appsFlyerReady is set before calling onAttributionFinished, so this path calls it at
        // most once, and never if attribution already set the flag.
        if (!appsFlyerReady) {
            appsFlyerReady = true;
            onAttributionFinished(false);
        }
    }

    private void onDeferredAppLinkData(AppLinkData data) {
        if (data != null) {
            String url = data.getTargetUri().toString();
            if (!TextUtils.isEmpty(url)) {
                DeepLinkManager.sharedController().saveDeepLink(url, DeepLinkManager.Source.FACEBOOK);
                // Reset so the newly saved deferred link is treated as not yet handled.
                deepLinkHandled = false;
                DeepLinkManager manager = DeepLinkManager.sharedController();
                if (manager.isUpsellLink(url)) {
                    // An upsell link is opened only after the welcome flow is finished. Otherwise
                    // it stays saved. The promo overlay is refreshed in both cases.
                    if (isWelcomeFinished()) {
                        manager.setUpsellSource(this, UpsellSource.PCU_FROM_DEEPLINK);
                        manager.openDeepLink(this, url);
                    }
                    try {
                        PromoOverlayManager.getInstance().refreshPromoOverlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.d("deeplink_test", "facebook---appLinkData = null!");
        }
    }

    public boolean shouldUseHomeAnimator() {
        // True when either the home animator upsell or the AB test promo applies.
        return HomeAnimatorUtils.isHomeAnimatorUspell() ||
                PromoOverlayManager.getInstance().shouldShowAbTestPromo();
    }

    /**
     * @return the home fragment matching the current AB test or MC promotion
     */
    public HomeBaseFragment getHomeFragment() {
        // The checks run in this order: Shamrock first, then McGiftCard, then the combine home.
        // Each fragment is created once and reused on later calls.
        if (HomeAnimatorUtils.isShamrock()) {
            if (shamrockFragment == null) {
                shamrockFragment = new HomeShamrockFragment();
            }
            return shamrockFragment;
        } else if (HomeAnimatorUtils.isMcGiftCard()) {
            if (mcGiftCardFragment == null) {
                mcGiftCardFragment = new HomeMcGiftCardFragment();
            }
            return mcGiftCardFragment;
        } else {
            UpsellMcType mcType = McHomeActions.getMcType();
            McActivityModel mcActivityModel = McActivityManager.getInstance().getActivityModel((String) null);
            // A "po_without_home_banner" link type overrides the MC type read from McHomeActions.
            if (mcActivityModel != null && TextUtils.equals(mcActivityModel.getLinkType(), "po_without_home_banner")) {
                mcType = UpsellMcType.McPOWithoutHomeBanner;
            }
            if (combineHomeFragment == null) {
                combineHomeFragment = HomeCombineFragment.getInstance(mcType);
            } else {
                // The existing combine fragment is switched to the new type rather than replaced,
                // so the same instance is always returned.
                combineHomeFragment.switchMcType(mcType);
            }
            // Runs on every call that reaches the combine branch, including the check in
            // isHomeFragmentCurrent.
            showMcPromoDialog();
            return combineHomeFragment;
        }
    }

    /**
     * @return true if the shown home fragment is the one the AB test asks for
     * e.g. if (AB test type: Shamrock) && (current fragment: HomeShamrockFragment) return true
     */
    public boolean isHomeFragmentCurrent() {
        // With no home fragment shown yet, the current one always counts as current.
        if (currentHomeFragment == null) {
            return true;
        }
        if (currentHomeFragment instanceof HomeCombineFragment) {
            // Calling getHomeFragment here has side effects: it may create and cache a fragment,
            // switch the combine fragment's MC type, and call showMcPromoDialog.
            return getHomeFragment() instanceof HomeCombineFragment;
        }
        HomeAnimatorUtils.HomeAnimatorUpsellType upsellType = getCurrentHomeType();
        // A null type means the fragment is neither Shamrock nor McGiftCard, and that also counts
        // as current.
        return upsellType == null || HomeAnimatorUtils.isEqualBetweenCurrentHomeAndABTest(upsellType);
    }

    public HomeAnimatorUtils.HomeAnimatorUpsellType getCurrentHomeType() {
        // Returns null for any home fragment other than the two animator types, including
        // HomeCombineFragment.
        return currentHomeFragment instanceof HomeShamrockFragment ? HomeAnimatorUtils.HomeAnimatorUpsellType.Shamrock :
                (currentHomeFragment instanceof HomeMcGiftCardFragment ? HomeAnimatorUtils.HomeAnimatorUpsellType.McGiftCard : null);
    }

}
