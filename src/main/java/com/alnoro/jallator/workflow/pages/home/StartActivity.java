/*
 * Runs the app's home screen: it puts one home page at a time into R.id.root_layout, builds and
 * rewires the left drawer, and drives the launch sequence. onCreate restores session and price
 * state, routes any inbound deep link and binds the views, then beginLaunch posts
 * homeLaunchRunnable. That runnable shows either the welcome activity (request 101) or the home,
 * then resumes a pending checkout and tries auto-login. Auto-login results and AppsFlyer
 * attribution (or a 2-second timeout) both feed requestMergedData, which fetches only once
 * appVersionPending and appsFlyerReady are both set. Local broadcasts refresh the drawer, badges
 * and home page, and drawer taps act after a 200 ms then 300 ms delay.
 */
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
import com.alnoro.jallator.workflow.pages.upsell.UpsellPage;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.applinks.AppLinkUtils;
import com.zalrolix.analytics.install.InstallTracker;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.ui.BraintreeDeviceData;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.views.UpsellDialog;
import java.util.ArrayList;
import org.json.JSONObject;
import android.graphics.Typeface;
import com.alnoro.jallator.Cart;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import android.content.DialogInterface;
import android.view.MotionEvent;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import com.alnoro.jallator.tools.AccountResetHandler;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcRibFragment;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.repository.FPABTestRepository;
import android.content.SharedPreferences;
import android.view.Gravity;
import com.alnoro.jallator.info.ForceUpdateHelper;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorFragment;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AdIdHelper;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.update.UpdateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import org.json.JSONException;
import com.alnoro.jallator.DeepLinkManager.DeepLinkSource;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.utilities.networking.RequestTimeoutTracker;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager.EventType;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import java.util.List;
import android.text.Layout;
import android.view.KeyEvent;
import androidx.appcompat.app.AlertDialog;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardLinkBinder;
import com.alnoro.jallator.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import android.content.ActivityNotFoundException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import com.alnoro.jallator.utilities.networking.UserPreferences;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsWelcomeActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.review.AppReviewHelper;
import com.zalrolix.repository.PreferencesRepository;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.home.view.FreePCUDrawerItemView;
import com.alnoro.wrenda.commonlibrary.autologin.LoginCredentials;
import com.alnoro.wrenda.commonlibrary.autologin.PackageInfoReader;
import com.alnoro.wrenda.commonlibrary.autologin.PackageMatch;
import com.alnoro.wrenda.commonlibrary.autologin.PackageMatcher;
import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import org.json.JSONArray;
import com.appsflyer.AppsFlyerConversionListener;
import com.alnoro.jallator.facedetect.FaceResultStore;
import com.alnoro.jallator.tools.PhotoCheckUtils;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.workflow.pages.home.view.AppTrayView;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.zalrolix.fplib.callback.PhotoSelectionListener;
import com.zalrolix.fplib.callback.UpsellListener;
import com.zalrolix.fplib.callback.WorkflowListener;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Home activity that hosts the navigation drawer and springboard items. It also handles deep
 * links, resumes a checkout left pending, and decides how the launch screen is shown.
 *
 * Home screen activity that hosts the home fragment and the left drawer. It tracks drawer opens
 * and the Begin button taps.
 *
 * Home screen host. It swaps home fragments into R.id.root_layout, wires the side-drawer items and
 * refreshes their labels. The static fields are shared by every instance of the activity.
 *
 * Home screen that owns the navigation drawer. Most drawer entries wait 200 ms after the tap, call
 * drawerLayout.closeDrawers(), then run their action 300 ms later, so the action starts about 500 ms after
 * the tap.
 */
public class StartActivity extends FBYActivity {

    /**
     * Rebuilds the logged-in drawer when the "action_preference_ready" broadcast arrives: it
     * rewires the row listeners, refreshes the upsell rows and rebuilds the partner app rows.
     * onCreate registers it, onPause removes it and onResume registers it again, so after the
     * first pause it only hears broadcasts sent while the activity is resumed.
     */
    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent carries no action, so it is ignored.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action != null) {
                // The receiver's filter already limits the action, but the string is checked again
                // before any drawer work is done.
                if (action.equals("action_preference_ready")) {
                    // Nothing changes when logged out or when a layout other than the springboard
                    // is active; the drawer then keeps whatever refreshDrawerState last applied.
                    if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                        bindClickListeners();
                        updateUpsellDrawerItems();
                        refreshPartnerApps();
                    }
                }
            }
        }
    }

    private static boolean homeShown;
    private static int homeShowCount;
    /**
     * Set once per process: onCreate writes it only while it is still 0, so a later StartActivity
     * instance keeps the first launch time.
     */
    public static long appStartMillis;
    /**
     * Set in onCreate from the stored welcome flag and again when homeLaunchRunnable starts the
     * welcome activity; the welcome's result under request 101 clears it.
     */
    public static boolean isShowingWelcome;
    public static boolean homeEnabled = true;
    /** True while a StartActivity is resumed, the home in sight. */
    public static boolean isHomeVisible;
    /**
     * Set to true whenever openDeepLink(String) routes a link, and back to false when a deferred
     * Facebook link arrives, before that link is presented.
     */
    public static boolean deepLinkHandled;
    /**
     * Gate for requestMergedData. It is true from the start for returning users or when client
     * AppsFlyer is disabled; otherwise it turns true on the first attribution callback or after
     * the 2-second timeout, whichever comes first.
     */
    public static boolean appsFlyerReady;
    /**
     * Mirrors the pause state for other code: onPause sets it after super.onPause(), and onResume
     * clears it right after super.onResume().
     */
    public static boolean isPaused;
    public static boolean spinnerDisabled;
    public static String pendingDeepLink;
    /**
     * Maps a fragment's simple class name to the drawer row that highlightTab bolds. The imprint
     * page uses WebViewFragment's name plus "Imprint", so only a WebViewFragment shown through
     * showImprint lights that row.
     */
    static private ArrayMap<String, Integer> menuItemIdByFragment = new ArrayMap<>();
    /**
     * Poll ticks counted by pollLaunchReady; reaching 40 ends the wait, about 4 seconds at one
     * tick per 100 ms. It is static, so the count carries over between instances in the same
     * process.
     */
    private static int launchCheckCount;
    /**
     * Counts consecutive failed account refreshes retried by accountInfoReceiver; it is capped at
     * 2 and reset to 0 by a successful result.
     */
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
    /**
     * The default home page, used when shouldUseHomeAnimator() is false; onKeyDown and
     * onLogoutClick test its visibility to decide whether to return home.
     */
    private HomeFragment homeFragment;
    private NewPhotoDialog loadingDialog;
    private BTestHomeFragment homeFragmentB;
    private CTestHomeFragment homeFragmentC;
    /**
     * The AB-test or promotion home (shamrock, gift card or combine). Null means the default
     * HomeFragment path is in use; showHomeFragment sets it back to null.
     */
    private HomeBaseFragment currentHomeFragment;
    /**
     * Reused across getHomeFragment calls, so a change of promotion type only calls switchMcType;
     * showHomeFragment drops it so the next animator home is built fresh.
     */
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
    /**
     * Main-thread handler for homeLaunchRunnable, the attribution timeout and the delayed device
     * data request; cancelLaunchTasks removes the launch runnable from it.
     */
    protected Handler handler = new Handler();
    /**
     * Every drawer row refreshPartnerApps may place, matched to Price drawer items by view tag.
     * Rows whose tag starts with "partner_app" are shown or hidden by refreshDrawerState according
     * to the login state.
     */
    private ArrayList<View> drawerViews = new ArrayList<>();
    /**
     * Set by initUi; showAccountSettingsWhenReady and showFeedbackWhenReady keep retrying until it
     * is true.
     */
    private boolean initialized = false;
    /**
     * One-shot flag read and cleared by showFragment, so the next fragment shown highlights the
     * imprint row instead of the row for its own class.
     */
    private boolean isImprintScreen = false;
    // Used to retry page switches until the activity is ready
    private final Handler mainHandler = new Handler();
    /**
     * True while the checkOrder request from checkLastCartOrder is in flight. During that time the
     * Begin button only shows the loading dialog, and refreshOrderState only records that the cart
     * was asked for.
     */
    public boolean checkingOrder = false;
    /**
     * Set by refreshOrderState while an order check is pending, so the check's success callback
     * runs refreshOrderState again instead of only processing a duplicate order.
     */
    public boolean activityStarted = false;
    /**
     * The greeting tap counter: the start of the current 5-second window and the taps in it.
     */
    private long greetingTapWindowStart = 0L;
    private long greetingTapCount = 0L;
    /**
     * Debounce for the holiday card and My Deals rows: a tap schedules work only while this is
     * true and then sets it false. onResume sets it back, and the holiday card launch also resets
     * it when it finishes.
     */
    private boolean clickEnabled = true;
    private UpsellDialog upsellDialog = null;
    /**
     * Created lazily by getHomeFragment and kept for the life of the activity, so repeated
     * refreshes reuse one instance.
     */
    private HomeShamrockFragment shamrockFragment = null;
    private HomeMcGiftCardFragment mcGiftCardFragment = null;
    /**
     * The fragment this activity last placed in R.id.root_layout. Home refresh, back handling,
     * banner updates and isOnHomeScreen all branch on its type.
     */
    private Fragment currentFragment = null;
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshDrawerState(AccountManager.hasLogin());
                updateAccountDrawer();
            } catch (Exception e) {
                // ignored
            }
        }
    };
    /**
     * Handles "refresh_remain_count": on success it redraws the free count; on failure it retries
     * the account request while logged in and while no refresh is already running.
     */
    private final BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra the result counts as a failure, so a broadcast carrying no extras
            // also leads to a retry.
            if (intent.getBooleanExtra("isGetAccountInfoSuccessfully", false)) {
                accountInfoRetryCount = 0;
                updateAccountDrawer();
            } else if (AccountManager.hasLogin()
                    && !AccountManager.customerRefreshing && accountInfoRetryCount < 2) {
                // retry fetching the account info a limited number of times
                accountInfoRetryCount++;
                // Trace: two failures in a row raise the count to 1 and then 2 and send two
                // retries; a third failure sends nothing until a success resets the count to 0.
                requestAccountUpdate();
            }
        }
    };
    /**
     * Handles "refresh_holiday_card_status"; only a logged-in user can see the holiday card row,
     * so the update is skipped otherwise and failures are printed.
     */
    private final BroadcastReceiver holidayCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccountManager.hasLogin()) {
                try {
                    updateHolidayCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handles the rewards "_new_badge" broadcast. Visibility comes from
     * RewardsManager.hasNewBadge(), and setRewardsBadgeVisibility still keeps the badge hidden
     * once rewards were seen in the drawer.
     */
    private final BroadcastReceiver rewardsBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccountManager.hasLogin()) {
                try {
                    intent.getIntExtra("new_earned_count", 0);
                    setRewardsBadgeVisibility(!RewardsManager.getInstance().hasNewBadge() ? View.GONE
                            : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handles the rewards "_show_home" broadcast only while the rewards page is on screen; the
     * switch back to the home runs 300 ms later on the drawer's message queue.
     */
    private final BroadcastReceiver rewardsShowHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (rewardsFragment != null && rewardsFragment.isVisible() && drawerLayout != null) {
                    drawerLayout.postDelayed(() -> showHome(), 300L);
                }
            } catch (Exception e) {
                // ignored
            }
        }

        private void showHome() {
            refreshHome();
        }
    };
    /**
     * Handles "showHomeBanner" by asking the shown home page to redraw its banner; any other page
     * ignores it.
     */
    private final BroadcastReceiver homeBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentFragment instanceof HomeBaseFragment) {
                ((HomeBaseFragment) currentFragment).updateBanner();
            }
        }
    };
    // Shows the welcome screen or the home screen, only once
    private final Runnable homeLaunchRunnable = new Runnable() {
        // Per-instance guard: after the first full run, later posts from launchReadyReceiver or
        // pollLaunchReady do nothing.
        private boolean done = false;

        @Override
        public void run() {
            if (!done) {
                // The welcome branch delays revealing the home, resuming the checkout and trying
                // auto-login by 500 ms; the home branch does all three at once.
                if (isWelcomeNotDone()) {
                    isShowingWelcome = true;
                    Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("displaywelcome", false);
                    intent.putExtras(bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Request code 101 is matched in onActivityResult, which marks the welcome
                    // done and replays any stored deep link.
                    startActivityForResult(intent, 101);
                    // Marked at once: a launch-ready broadcast within the next 500 ms runs this
                    // again, which opened a second welcome page.
                    done = true;
                    TrackerHelper.sendView(StartActivity.this, "and_welcome_fixing");
                    TrackerHelper.sendView(StartActivity.this, "com_welcome_fixing");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The container is hidden only when beginLaunch waited; it is made
                            // visible here behind the welcome activity.
                            getHomeContainer().setVisibility(View.VISIBLE);
                            resumePendingCheckout();
                            tryAutoLogin();
                        }
                    }, 500L);
                } else {
                    AmplitudeTracker.homeScreenDisplayed();
                    TrackerHelper.sendView(StartActivity.this, "and_home");
                    TrackerHelper.sendView(StartActivity.this, "com_home");
                    getHomeContainer().setVisibility(View.VISIBLE);
                    resumePendingCheckout();
                    tryAutoLogin();
                    done = true;
                }
            }
        }
    };
    /**
     * Handles UserAttributes.ACTION_UPDATED. Removing before posting leaves at most one queued
     * launch run on mainHandler however many broadcasts arrive.
     */
    private final BroadcastReceiver launchReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainHandler.removeCallbacks(homeLaunchRunnable);
            mainHandler.post(homeLaunchRunnable);
        }
    };
    /**
     * Handles "action_show_invite_earn" by restoring the invite row's icon, text colour and
     * localized title.
     */
    private BroadcastReceiver inviteEarnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null && action.equals("action_show_invite_earn")) {
                if (inviteEarnIcon != null) {
                    inviteEarnIcon.setImageResource(R.drawable.ic_drawer_share);
                }
                // This lookup uses the same view id as inviteEarnLabel, so its null check stands
                // in for a check on the label itself.
                View slidingLayout = findViewById(R.id.sliding_menu_inviteearn);
                if (slidingLayout != null) {
                    inviteEarnLabel.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.reprint_text_main_color));
                    inviteEarnLabel.setText(LocaleUtils.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
                }
            }
        }
    };

    private TextView remainingCountText;
    private TextView welcomeTitleText;
    private ImageView logoImage;
    private TextView remainingTitleText;
	private ProgressBar remainingCountProgressBar;
	private LinearLayout logoLayout;
    private ViewGroup photoBookLinkContainer;
    private ViewGroup photoTileLinkContainer;
    private ViewGroup freePrintCardLinkContainer;
    private ViewGroup inkLinkContainer;
    private ViewGroup giftLinkContainer;
    private ImageView inviteEarnIcon;
    private TextView inviteEarnLabel;
    private TextView holidayCartText;
    private RelativeLayout myOrdersLayout;
	private TextView orderHistoryText;
    private RelativeLayout myDealsLayout;
    private TextView myDealsText;
    private RelativeLayout accountLayout;
    private TextView accountSettingsText;
    private RelativeLayout faqsLayout;
    private TextView faqsText;
    private RelativeLayout contactUsLayout;
	private TextView feedbackSupportText;
    private RelativeLayout writeReviewLayout;
    private TextView writeReviewText;
	private RelativeLayout imprintLayout;
    private TextView imprintText;
    private RelativeLayout settingsLayout;
	private TextView settingsText;
    private RelativeLayout welcomeLayout;
    private TextView welcomeText;
    private RelativeLayout loginLayout;
    private TextView signInText;
	private LinearLayout menuContainer;
	private LinearLayout sortMenuLayout;
    private SpringBoardItemView photoBookItem;
    private SpringBoardItemView photoTileItem;
    private SpringBoardItemView freePrintCardItem;
    private SpringBoardItemView giftItem;
    private Button shoppingCartButton;
    private LinearLayout signOutLayout;
    private TextView accountEmailText;
    private Button photoAffectionButton;
    private Button jallaTorButton;
    private Button stiButton;
    private FrameLayout remainingCountFrame;
    private TextView canvasDrawerTitle;
    private TextView mcDrawerTitle;
	private TextView blanketDrawerTitle;
	private TextView maskDrawerTitle;
	private TextView notebookDrawerTitle;
	private TextView pillowDrawerTitle;
	private TextView popSocketDrawerTitle;
    private TextView canvasIconText;
    private TextView mcMenuIconText;
    private TextView blanketIconText;
    private TextView maskIconText;
    private TextView pillowIconText;
    private TextView popSocketIconText;
    private ImageView holidayCartIcon, rewardsIcon;
	private RelativeLayout holidayCartLayout;
	private RelativeLayout rewardsLayout;
	private RelativeLayout mcMenuLayout;
    private TextView mugDrawerTitle;
    private TextView magnetDrawerTitle;
    private TextView titleText;
    private TextView greetingLabel;
    private TextView bannerText;
    private ImageView holidayBadge;
    private ImageView rewardsNotice;
    private ImageView myDealsNotice;
    private ImageView giftNotice;
    private RelativeLayout accountLayout2;
    private RelativeLayout inviteLayout;

    private LinearLayout bottomBar;
    private LinearLayout bottomBar3;
    private RelativeLayout feedbackLayout;
    private TextView accountLabel;
    private TextView emailText;
    private TextView headerText;
    private TextView inviteTitle;
    private TextView drawerFooterTitle;
    private TextView serverKindText;

    private ImageView accountNotice;
    private ImageView accountEmailNotice;


    private ImageView inkNotice;
    private ImageView photoTilesNotice;
    private ImageView freePrintCardNotice;
    private ImageView photoBookNotice;
    private ImageView mcCanvasNotice;
    private ImageView mcMenuNotice;
  /**
   * Process-wide attempt counter for registerAndroidId; each onStart with fewer than 3 attempts
   * and no success makes one more.
   */
  private static int androidIdAttempts;
  /**
   * Set by the first successful registration; once true, onStart stops calling the server for the
   * rest of the process.
   */
  private static boolean androidIdRegistered;
  private TextView subtitleText;
  private Button actionButton;
  /**
   * While true, onStop leaves the request timeout tracker running and does not report the home
   * screen as hidden.
   * This flag is static, so its value is shared by every instance of this activity.
   */
  public static boolean isTransitioning;
  private RelativeLayout bottomBar2;
  private TextView remainCountText;
  private TextView emptyView;
  private TextView freeCountView;
  private SpringBoardItemView springBoardItemView;
  private UpsellDialog mcPromoDialog = null;

  private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AccountManager.hasLogin()) {
        try {
          updateHolidayCard();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };
  /**
   * Reset to 0 before each drawer-open account refresh and logged by requestAccountUpdate.
   */
  public static int pendingCount;
	private RelativeLayout	inviteEarnLayout2, mugLayout2, cardItem, magnetItem, newsLayout;
	private TextView		freeBadge2, freeBadge4, freeBadge5, freeBadge6;
	private TextView		badgeLabel, headerLabel;
	private TextView		learnAboutText;
	private Button		helpButton;

    private RelativeLayout newDashboardLayout;
    private ImageView blanketNotice;
    private TextView accountEmailView;
    private long pageStayTime = 0L;
	private TextView accountNameText;
	private RelativeLayout shareEarnLayout;

	private ViewGroup cardLinkContainer;
	private ViewGroup applyTransparentStatusBar;
	private ViewGroup drawerFooter;
	private ViewGroup fcLinkGroup;
	private TextView homeLink;
	private TextView siteLink;
	private TextView stiLink;
	private TextView feedbackText;
	private RelativeLayout rateLayout;
    public static String savedTag;
    /**
     * Body of the last checkOrder response. processDuplicateOrder reads it and sets it back to
     * null after a run that ends without an exception.
     */
    public JSONObject checkOrderResponse;
    private ImageView myDealsBadge;
    private ImageView rewardsBadge;

    // Links to other apps
    private ViewGroup pbLinkContainer;
    private ImageView pbBadge;
    private ViewGroup ptLinkContainer;
    private ImageView ptBadge;
    private ImageView fcBadge;
    private ViewGroup inkLinkGroup;
    private LinearLayout bottomLinksLayout;
    private RelativeLayout rateUsLayout;
    private FrameLayout freeCountContainer;
    /**
     * Registered by showOrderHistoryLoading for "save_order_load_finished"; it closes the progress
     * dialog and runs refreshOrderState again.
     */
    private final BroadcastReceiver orderLoadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismissLoadingDialog();
                refreshOrderState();
            } catch (Exception e) {
            }
        }
    };

    private TextView balanceLabel;
	private LinearLayout drawerHeaderLayout;
	private ViewGroup drawerContentGroup;
	private ViewGroup drawerFooterGroup;
	private SweepstakesDrawerView sweepstakesDrawerView;
	private TextView drawerTitleText;
	private TextView drawerSubtitleText;
	private TextView drawerBadgeText;
	private Button drawerPrimaryButton;
	private Button drawerSecondaryButton;
	private Button drawerTertiaryButton;
	private Button drawerQuaternaryButton;
	private LinearLayout drawerItemsLayout;
	private TextView drawerFooterText;
	private ArrayList<View> drawerItemViews = new ArrayList<>();
	public boolean drawerReady = false;

    static {
        menuItemIdByFragment.put(HomeFragment.class.getSimpleName(), R.id.menu_home_layout);
        menuItemIdByFragment.put(MyRewardsFragment.class.getSimpleName(), R.id.menu_rewards_layout);
        menuItemIdByFragment.put(MyOrdersFragment.class.getSimpleName(), R.id.menu_myorders_layout);
        menuItemIdByFragment.put(FBYInviteAndEarnFragmentB.class.getSimpleName(), R.id.menu_inviteearn_layout);
        menuItemIdByFragment.put(ChangePasswordFragment.class.getSimpleName(), R.id.menu_account_layout);
        menuItemIdByFragment.put(PrivacyTermsFragment.class.getSimpleName(), R.id.menu_faqs_layout);
        menuItemIdByFragment.put(FeedbackQuestionTempFragment.class.getSimpleName(), R.id.menu_contactus_layout);
        menuItemIdByFragment.put(SettingsFragment.class.getSimpleName(), R.id.menu_settings_layout);
        // The imprint key has a suffix, so showFragment must append "Imprint" to match it; a
        // WebViewFragment shown without isImprintScreen matches no row at all.
        menuItemIdByFragment.put(WebViewFragment.class.getSimpleName() + "Imprint", R.id.menu_imprint_layout);
        launchCheckCount = 0;
        accountInfoRetryCount = 0;
    }

    /**
     * On API 21 and above, lets the layout extend under the status bar and paints the bar
     * transparent; older versions keep their default window flags.
     */
    private void setTransparentStatusBar() {
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect,
            // and the translucent flag is cleared so it does not override that colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Startup order matters: session and price state are restored before any view reads them,
     * views are bound before initUi and bindClickListeners use them, and beginLaunch runs only
     * after the layout exists because it toggles R.id.root_layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Region detection runs before anything reads the region code, including needsWelcomeWait
        // in beginLaunch.
        clearSharedState();
        // a launcher intent on top of an existing task just brings that task forward
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                // finish() followed by return skips the rest of setup, so none of the receivers
                // below are registered for this instance.
                finish();
                return;
            }
        }
        if (appStartMillis == 0L) {
            appStartMillis = System.currentTimeMillis();
        }
        // Cart, session and price state are restored before any deep link is routed or any view is
        // bound.
        AccountManager.checkDuplicatedCartID();
        SessionController.sharedController().restoreSession();
        Price.restorePriceTable();
        setTransparentStatusBar();
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.Theme_VPI);
        // Static readers see whether the welcome flow is still due before beginLaunch decides what
        // to show.
        isShowingWelcome = isWelcomeNotDone();
        PurpleRainApp.isLowEndDevice = DeviceUtils.isPoorDevice(this);
        // Restores the stored canvas deep link for McActivityManager, or an empty string when none
        // was stored.
        McActivityManager.mcribCanvasDeepLink = PreferenceStore.instance()
                .getString("mcrib_canvas_deeplink", "");
        NotificationController.sharedController().loadItems();
        Intent intent = getIntent();
        // Facebook App Link data takes priority; the raw intent data is read only when it yields
        // no target URL.
        Uri targetUrl = AppLinkUtils.getTargetUrlFromInboundIntent(AppLinks.getAppLinkData(intent));
        if (targetUrl != null) {
            String url = targetUrl.toString();
            if (!TextUtils.isEmpty(url)) {
                DeepLinkManager.sharedController().openDeepLink(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(url);
            }
        } else {
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                // A data string containing "af_dp" is registered under the AppsFlyer source;
                // anything else goes through the manager's generic intent parser. Both paths then
                // call openDeepLink, which presents only once the welcome is finished.
                if (dataString.contains("af_dp")) {
                    DeepLinkManager.sharedController().openDeepLink(dataString, DeepLinkManager.DeepLinkSource.APPSFLYER);
                } else {
                    DeepLinkManager.sharedController().openFromIntent(intent);
                }
                openDeepLink(dataString);
            }
        }
        UserAttributes.setUserAttributes();
        setContentView(R.layout.welcome_home_actionbar_activity);
        setupToolbar(R.id.toolbar);
        bindViews();
        AccountManager.loadSweepstakesDrawerInfo();
        setupSweepstakesDrawer();
        initUi();
        bindClickListeners();
        beginLaunch();
        FontManager.getInstance().init();
        // Attribution timeout: if no AppsFlyer callback has set appsFlyerReady within 2 seconds,
        // onAttributionTimeout sets it and requests merged data itself.
        handler.postDelayed(() -> onAttributionTimeout(), 2000L);
        // Deferred Facebook App Link data arrives later through onDeferredAppLinkData; a null
        // result is only logged there.
        AppLinkData.fetchDeferredAppLinkData(this, data -> onDeferredAppLinkData(data));
        if (!Price.isClientAppsFlyerDisable()) {
            // Returning users do not wait for attribution: the flag is true at once, while the
            // listener is still registered for deep links. New users wait for the first callback
            // or the 2-second timeout.
            if (AccountManager.isReturningUser()) {
                appsFlyerReady = true;
            } else {
                appsFlyerReady = false;
            }
            registerAttributionListener();
        } else {
            // With client AppsFlyer disabled no listener is registered, so merged data is
            // requested right away.
            appsFlyerReady = true;
            requestMergedData(false);
        }
        // App_Launch_Time counts launches: 0 means this is the first onCreate, which records the
        // first-launch install event; the counter is then incremented, so 0 becomes 1 and 1
        // becomes 2.
        int launchTime = PreferenceStore.instance().getInt("App_Launch_Time", 0);
        if (launchTime == 0) {
            InstallTracker.getInstance().trackFirstLaunch();
            TrackerHelper.doGADimensionByAppLaunch(true);
        } else {
            TrackerHelper.doGADimensionByAppLaunch(false);
        }
        PreferenceStore.instance().putInt("App_Launch_Time", launchTime + 1);
        // Each receiver below listens on the app's local broadcast bus; onDestroy unregisters all
        // of them.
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
        // Starts loading the rewards welcome image with no target view; nothing here displays it.
        ImageLoader.getInstance().loadImage(Price.getRewardsWelcomeUrl(), (ImageView) null, null);
        AppsFlyerTracker.getInstance().init(this, getApplication());
        AppsFlyerTracker.getInstance().handleIntent(intent);
        // The observer is bound to this activity's lifecycle and also removed in onDestroy; each
        // new sweepstake value rebuilds the partner rows and redraws the sweepstakes row.
        HomeSettings.INSTANCE.getSweepStakeLiveData().observe(this, new Observer<SweepStake>() {
            @Override
            public void onChanged(SweepStake stake) {
                Logger.i("SweepstakesDrawer", "onChanged");
                refreshPartnerApps();
                sweepstakesDrawer.updateView(stake);
            }
        });
        // Braintree device data is requested on the main handler 10 seconds after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BraintreeDeviceData.requestDeviceDataAtLaunch(StartActivity.this);
            }
        }, 10000L);
    }

    // The home content (the fragment container), hidden until the launch decides what to show
    private View getHomeContainer() {
        return findViewById(R.id.root_layout);
    }

    // Shows the sweepstakes entry already loaded; later changes arrive through the observer
    private void setupSweepstakesDrawer() {
        // The layout may lack the sweepstakes row, so a null view skips the update.
        if (sweepstakesDrawer != null) {
            sweepstakesDrawer.updateView(HomeSettings.INSTANCE.getSweepStakeLiveData().getValue());
        }
    }

    // Drops a launch step still waiting to run
    private void cancelLaunchTasks() {
        // homeLaunchRunnable can be queued on either handler: beginLaunch and pollLaunchReady use
        // handler, while launchReadyReceiver uses mainHandler.
        handler.removeCallbacks(homeLaunchRunnable);
        mainHandler.removeCallbacks(homeLaunchRunnable);
    }

    // Goes on without attribution data if it has not arrived in time
    private void onAttributionTimeout() {
        // appsFlyerReady is set before calling requestMergedData, so this path calls it at
        // most once, and never if attribution already set the flag.
        if (!appsFlyerReady) {
            appsFlyerReady = true;
            requestMergedData(false);
        }
    }

    /**
     * Deferred Facebook links are registered like inbound ones but also reset deepLinkHandled to
     * false. Only upsell links go further: they are presented right away when the welcome is
     * finished, and for every upsell link the promo overlay requests its register time.
     */
    private void onDeferredAppLinkData(AppLinkData data) {
        if (data != null) {
            String url = data.getTargetUri().toString();
            if (!TextUtils.isEmpty(url)) {
                DeepLinkManager.sharedController().openDeepLink(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
                deepLinkHandled = false;
                DeepLinkManager manager = DeepLinkManager.sharedController();
                if (manager.isUpsellLink(url)) {
                    // Before the welcome finishes nothing is presented here; onActivityResult for
                    // the welcome later presents whatever DeepLinkManager reports as the current
                    // link.
                    if (isWelcomeFinished()) {
                        manager.presentUpsell(this, UpsellSource.PCU_FROM_DEEPLINK);
                        manager.navigateToJumpTarget(this, url);
                    }
                    try {
                        PromoOverlayManager.getInstance().requestRegisterTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.d("deeplink_test", "facebook---appLinkData = null!");
        }
    }

    /** The home's bar keeps its own drawer button and begin button, which initUi binds. */
    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    /**
     * The animator home is used either for the home animator upsell test or for an AB-test promo
     * overlay; every home refresh path asks this first.
     */
    public boolean shouldUseHomeAnimator() {
        return HomeAnimatorUtils.isHomeAnimatorUspell() ||
                PromoOverlayManager.getInstance().shouldShowAbTestPromo();
    }

    /**
     * @return the home fragment matching the current AB test or MC promotion
     */
    public HomeBaseFragment getHomeFragment() {
        // Priority order: shamrock, then gift card, then the combine home. Each type's fragment is
        // created once and cached, so repeated calls return the same instance.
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
            UpsellPage mcType = McHomeActions.getMcType();
            McActivityModel mcActivityModel = McActivityManager.getInstance().getActivityModel(null);
            // A promotion whose link type is "po_without_home_banner" forces the
            // McPOWithoutHomeBanner page type in place of the type from McHomeActions.
            if (mcActivityModel != null && TextUtils.equals(mcActivityModel.getLinkType(), "po_without_home_banner")) {
                mcType = UpsellPage.McPOWithoutHomeBanner;
            }
            if (combineHomeFragment == null) {
                combineHomeFragment = HomeCombineFragment.getInstance(mcType);
            } else {
                combineHomeFragment.switchMcType(mcType);
            }
            // The combine path also tries the MC promo dialog on each call; showMcPromoDialog
            // returns early while a dialog is showing or once its image key is stored.
            showMcPromoDialog();
            return combineHomeFragment;
        }
    }

    /**
     * @return true if the shown home fragment is the one the AB test asks for
     * e.g. if (AB test type: Shamrock) && (current fragment: HomeShamrockFragment) return true
     */
    public boolean isHomeFragmentCurrent() {
        // With no animator home shown there is nothing to compare, so it counts as current.
        if (currentHomeFragment == null) {
            return true;
        }
        if (currentHomeFragment instanceof HomeCombineFragment) {
            // The combine home stays current while the AB test still selects the combine type;
            // this call goes through getHomeFragment and so may also show the promo dialog.
            return getHomeFragment() instanceof HomeCombineFragment;
        }
        // For shamrock or gift card homes the helper compares the shown type with the AB test; any
        // other fragment type yields null and counts as current.
        HomeAnimatorUtils.HomeAnimatorUpsellType upsellType = getCurrentHomeType();
        return upsellType == null || HomeAnimatorUtils.isEqualBetweenCurrentHomeAndABTest(upsellType);
    }

    public HomeAnimatorUtils.HomeAnimatorUpsellType getCurrentHomeType() {
        // Maps the shown fragment to its upsell type; the combine home and every other type give
        // null.
        return currentHomeFragment instanceof HomeShamrockFragment ? HomeAnimatorUtils.HomeAnimatorUpsellType.Shamrock :
                (currentHomeFragment instanceof HomeMcGiftCardFragment ? HomeAnimatorUtils.HomeAnimatorUpsellType.McGiftCard : null);
    }


	/**
	 * Marks the link handled and, once the welcome is finished, presents the deep-link upsell and
	 * jumps to the link's target. Before that only the flag changes. The callers in this class
	 * register the link with DeepLinkManager first.
	 */
	public void openDeepLink(String link) {
	    deepLinkHandled = true;
		if (isWelcomeFinished()) {
			DeepLinkManager.sharedController().presentUpsell(this, UpsellSource.PCU_FROM_DEEPLINK);
			DeepLinkManager.sharedController().navigateToJumpTarget(this, link);
		}
	}

	private void resumeSession() {
		initUi();

		resumePendingCheckout();
	}

	/**
	 * Decides what to do with a checkout that may have finished while the app was away. Offline
	 * with no pending checkout it only resets callbacks; offline with a pending checkout it does
	 * nothing and the flag stays set.
	 */
	private void resumePendingCheckout() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			// A Begin-to-checkout tap that was never confirmed is checked against the server
			// first; see checkLastCartOrder.
			if (HomeState.getCheckoutClicked()) {
				checkLastCartOrder();
			} else if (AccountManager.hasLogin()) {
				// With visible orders the last purchase is handled as complete: a reorder is
				// tracked, navigation goes back to the default target, and the cart saved under
				// the last cart id is reset.
				Cart.getInstance().loadOrderList();
				LinkedList<Cart.OrderEntry> orders = Cart.getInstance().getVisibleOrders();
				if (orders != null && orders.size() > 0) {
					NavigationTracker.getInstance().trackReorder(Cart.getInstance().getItems(), NavigationTracker.ReorderReason.REASON_PURCHASED);
					((PurpleRainApp) getApplication()).navigateBack(PurpleRainApp.NavigationTarget.Default);
					// The saved id names the cart used at checkout; it is removed after the reset
					// so the same cart is not reset again.
					String lastCartId = HomeState.getLastCartId();
					if (!TextUtils.isEmpty(lastCartId)) {
						Cart cart = Cart.CartRegistry.findCartByCardId(lastCartId);
						if (cart != null) {
                            NavigationTracker.getInstance().trackReorder(Cart.getInstance().getItems(), NavigationTracker.ReorderReason.REASON_PURCHASED);
                            cart.resetCart();
                            cart.createNewCart();
                        }
						HomeState.removeLastCartId();
					}

					// With no pending upsell order the order list is cleared at once; otherwise
					// the upsell manager is told no upsell was taken, and its result decides
					// between opening the order summary and clearing.
					if (!UpsellManager.getInstance().hasPendingUpsellOrder()) {
						Cart.getInstance().clearOrders();
					} else {
						UpsellManager.getInstance().notifyNoUpsellAndClearOnFailure(new UpsellManager.UpsellCallback() {
							@Override
							public void onComplete() {
							}

							@Override
							public void onResult(JSONObject result) {
							    hideLoadingDialog();
								// A true RESULT_KEY opens the summary for the first visible order
								// at index 0; any other result, including null, clears the orders.
								if (result != null && result.optBoolean(NetworkRequests.RESULT_KEY)) {
									Context context = NavigationUtils.getCurrentContext();
									Intent orderIntent = new Intent(context, OrderSummaryActivity.class);
									orderIntent.putExtra("orderId", orders.getFirst().getShoppingCart().orderId);
									orderIntent.putExtra("orderIndex", 0);
									StartActivity.this.startActivity(orderIntent);
									StartActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
								} else {
									Cart.getInstance().clearOrders();
								}
							}
						});
						// Upsell mode is left right after the request is sent, not inside the
						// callback.
						UpsellManager.getInstance().leaveUpsellMode();
					}
				} else {// cart status is empty, then reset callback
					resetCallbacks();
				}
			} else {
				resetCallbacks();
			}
		} else {// reset callback even while there is no networking and checkout was not clicked
			if (!HomeState.getCheckoutClicked()) {
				resetCallbacks();
			}
		}
	}

	protected boolean needsWelcomeWait() {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getRegionCode())) {
			isWelcomeNotDone();
			return false;
		}
		return false;
	}

	/**
	 * When needsWelcomeWait() is true, the home container is hidden and readiness is polled every
	 * 100 ms on a worker thread; otherwise the container is shown and homeLaunchRunnable is posted
	 * at once.
	 */
	protected void beginLaunch() {
		Logger.debug("test launch screen", "count = " + launchCheckCount);
		if (needsWelcomeWait()) {
			ErrorReporter.log("WORKFLOW_WELCOME:needWaitingLaunch");
			getHomeContainer().setVisibility(View.GONE);
			ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
			// Fixed-rate polling starts with no initial delay; pollLaunchReady shuts the executor
			// down itself once it posts the launch.
			scheduledExecutorService.scheduleAtFixedRate(() -> {
				pollLaunchReady(scheduledExecutorService);
			}, 0, 100, TimeUnit.MILLISECONDS);
		} else {
			getHomeContainer().setVisibility(View.VISIBLE);
			handler.post(homeLaunchRunnable);
		}
	}

	// stops waiting once ready or after 40 polls
	private void pollLaunchReady(ScheduledExecutorService scheduledExecutorService) {
		Logger.debug("test launch screen", "count = " + launchCheckCount);
		// Trace: if the wait never clears, ticks see counts 0 through 40, and the tick that sees
		// 40 stops the poll about 4 seconds (41 ticks at 100 ms) after the first.
		if (!needsWelcomeWait() || launchCheckCount == 40) {
			Logger.error("test", "sssssss" + launchCheckCount);
			// Posting moves the launch onto the main thread, since this method runs on the
			// executor's worker thread.
			handler.post(homeLaunchRunnable);
			scheduledExecutorService.shutdown();
		}
		// The counter is incremented after the check, including on the stopping tick.
		launchCheckCount++;
	}

	/**
	 * The welcome flow is due until "welcome_done" is stored as true, which onActivityResult does
	 * for request 101.
	 */
	private static boolean isWelcomeNotDone() {
		return !PreferenceStore.instance().getBoolean("welcome_done", false);
	}

	/**
	 * JUMP_TO_PAGE picks a page for an activity already running: 0 the home, 1 account settings, 2
	 * feedback. Any other value, including the default -1, replaces the stored intent so onResume
	 * reads its extras, and saves a notification message id.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			checkIntentData(intent);

			int pos = intent.getIntExtra("JUMP_TO_PAGE", -1);

			if (pos == 0) {
				switchHomeFragment();
			} else if (pos == 1) {
				showAccountSettingsWhenReady();
			} else if (pos == 2) {
				showFeedbackWhenReady();
			} else {
				setIntent(intent);
				saveNotificationMessageId(intent);
			}
		}
	}

	/**
	 * Keeps a notification message id from the intent in preferences; an empty or missing extra
	 * leaves the stored value unchanged.
	 */
	private void saveNotificationMessageId(Intent intent) {
		if (intent != null) {
			String messageId = intent.getStringExtra("msgid_from_notification");
			if (!TextUtils.isEmpty(messageId)) {
				PreferenceStore.instance().putString("msgid_from_notification", messageId);
			}
		}
	}

	/**
	 * Looks up the drawer's views and collects the rows refreshPartnerApps may reorder into
	 * drawerViews. It runs before initUi, which reads welcomeTitleText and several row fields set
	 * here.
	 */
	private void bindViews() {

        homeMenuLayout = (RelativeLayout) findViewById(R.id.menu_home_layout);
        homeMenuText = (TextView) findViewById(R.id.sliding_menu_home);
        welcomeTitleText = (TextView) findViewById(R.id.menu_welcome_title);
        remainingTitleText = (TextView) findViewById(R.id.remaining_title);
        remainingCountText = (TextView) findViewById(R.id.sliding_menu_remaining_count);
        logoImage = (ImageView) findViewById(R.id.welcome_home_logo);

        // One bold font is shared by all the "free" icon labels below.
        Typeface fontMenuIcon = FontManager.getInstance().getTypeface(R.raw.trade_gothic_lt_pro_bold, true);

		canvasIconText = (TextView) findViewById(R.id.sliding_menu_canvas_text_icon);
		mcMenuIconText = (TextView) findViewById(R.id.sliding_menu_mcmenu_text_icon);
		canvasIconText.setTypeface(fontMenuIcon);
		mcMenuIconText.setTypeface(fontMenuIcon);
        blanketIconText = (TextView) findViewById(R.id.sliding_menu_blanket_text_icon);
        blanketIconText.setTypeface(fontMenuIcon);
		maskIconText = (TextView) findViewById(R.id.sliding_menu_mask_text_icon);
		maskIconText.setTypeface(fontMenuIcon);
		popSocketIconText = (TextView) findViewById(R.id.sliding_menu_popsocket_text_icon);
		popSocketIconText.setTypeface(fontMenuIcon);
		pillowIconText = (TextView) findViewById(R.id.sliding_menu_pillow_text_icon);
		pillowIconText.setTypeface(fontMenuIcon);

        photoBookLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_photobook_link_container);
		photoTileLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_phototile_link_container);
		freePrintCardLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_card_link_container);
		giftLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_gift_link_container);

        // The sweepstakes row is also added to drawerViews, so Price's drawer order can move it
        // like any other row.
        sweepstakesDrawer = (SweepstakesDrawerView) findViewById(R.id.mSweepstakesDrawerView);

        shoppingCartButton = (Button) findViewById(R.id.sliding_menu_shoppingcart);
        holidayCartText = (TextView) findViewById(R.id.sliding_menu_holidaycart);
        loginLayout = (RelativeLayout) findViewById(R.id.menu_login_layout);
        signInText = (TextView) findViewById(R.id.sliding_menu_sign_photaffection);
		signOutLayout = (LinearLayout) findViewById(R.id.sliding_menu_signout_photaffection);
        accountEmailText = (TextView) findViewById(R.id.account_email);
        accountInfoLayout = (LinearLayout) findViewById(R.id.menu_account_information);
        remainingCountFrame = (FrameLayout) findViewById(R.id.remaining_count_frame);
		remainingCountProgressBar = (ProgressBar) findViewById(R.id.loading_remaining_count);
		logoLayout = (LinearLayout) findViewById(R.id.layout_logo);

        inviteEarnLayout = (RelativeLayout) findViewById(R.id.menu_inviteearn_layout);
        inviteEarnIcon = (ImageView) findViewById(R.id.sliding_menu_inviteearn_icon);
        // The layout may not include this icon, so it is only set when found.
        if (inviteEarnIcon != null) {
            inviteEarnIcon.setImageResource(R.drawable.ic_drawer_share);
        }
		inviteEarnLabel = (TextView) findViewById(R.id.sliding_menu_inviteearn);

        myOrdersLayout = (RelativeLayout) findViewById(R.id.menu_myorders_layout);
        orderHistoryText = (TextView) findViewById(R.id.sliding_menu_orderhistory);
        myDealsLayout = (RelativeLayout) findViewById(R.id.menu_mydeals_layout);
        myDealsText = (TextView) findViewById(R.id.sliding_menu_mydeals);
		accountLayout = (RelativeLayout) findViewById(R.id.menu_account_layout);
		accountSettingsText = (TextView) findViewById(R.id.sliding_menu_accountsettings);
        accountNoticeIcon = (ImageView) findViewById(R.id.account_notice_drawer);
        welcomeLayout = (RelativeLayout) findViewById(R.id.menu_welcome_layout);
		welcomeText = (TextView) findViewById(R.id.sliding_menu_welcome);
		faqsLayout = (RelativeLayout) findViewById(R.id.menu_faqs_layout);
		faqsText = (TextView) findViewById(R.id.sliding_menu_faqs);
		contactUsLayout = (RelativeLayout) findViewById(R.id.menu_contactus_layout);
		feedbackSupportText = (TextView) findViewById(R.id.sliding_menu_feedbacksupport);
		writeReviewLayout = (RelativeLayout) findViewById(R.id.menu_writereview_layout);
		writeReviewText = (TextView) findViewById(R.id.sliding_menu_writereview);
		imprintLayout = (RelativeLayout) findViewById(R.id.menu_imprint_layout);
		imprintText = (TextView) findViewById(R.id.sliding_menu_imprint);
		settingsLayout = (RelativeLayout) findViewById(R.id.menu_settings_layout);
		settingsText = (TextView) findViewById(R.id.sliding_menu_settings);

        photoAffectionButton = (Button) findViewById(R.id.sliding_menu_photoaffection);
        jallaTorButton = (Button) findViewById(R.id.sliding_menu_jallator);

		mugDrawerTitle = (TextView) findViewById(R.id.sliding_menu_mug);
		magnetDrawerTitle = (TextView) findViewById(R.id.sliding_menu_magnet);
		canvasDrawerTitle = (TextView) findViewById(R.id.sliding_menu_canvas);
		mcDrawerTitle = (TextView) findViewById(R.id.sliding_menu_mcmenu);
        blanketDrawerTitle = (TextView) findViewById(R.id.sliding_menu_blanket);
		maskDrawerTitle = (TextView) findViewById(R.id.sliding_menu_mask);
		notebookDrawerTitle = (TextView) findViewById(R.id.sliding_menu_notebook);
		popSocketDrawerTitle = (TextView) findViewById(R.id.sliding_menu_popsocket);
		pillowDrawerTitle = (TextView) findViewById(R.id.sliding_menu_pillow);

		menuContainer = (LinearLayout) findViewById(R.id.menu_linear_layout);
		sortMenuLayout = (LinearLayout) findViewById(R.id.sort_menu_linear_layout);
		holidayCartIcon = (ImageView) findViewById(R.id.sliding_menu_holidaycart_icon);

		rewardsLayout = (RelativeLayout) findViewById(R.id.menu_rewards_layout);
		rewardsIcon = (ImageView) findViewById(R.id.sliding_menu_rewards_icon);

		holidayCartLayout = (RelativeLayout) findViewById(R.id.sliding_menu_holidaycart_layout);
		mugLayout = (RelativeLayout) findViewById(R.id.sliding_menu_mug_layout);
        magnetLayout = (RelativeLayout) findViewById(R.id.sliding_menu_magnet_layout);
        canvasLayout = (RelativeLayout) findViewById(R.id.sliding_menu_canvas_layout);
        mcMenuLayout = (RelativeLayout) findViewById(R.id.sliding_menu_mcmenu_layout);
        blanketLayout = (RelativeLayout) findViewById(R.id.sliding_menu_blanket_layout);
		maskLayout = (RelativeLayout) findViewById(R.id.sliding_menu_mask_layout);
		notebookLayout = (RelativeLayout) findViewById(R.id.sliding_menu_notebook_layout);
		popSocketLayout = (RelativeLayout) findViewById(R.id.sliding_menu_popsocket_layout);
		pillowLayout = (RelativeLayout) findViewById(R.id.sliding_menu_pillow_layout);

		// One listener serves the four springboard items and the ink row; onSpringBoardClick tells
		// them apart by view id.
		View.OnClickListener springBoardClickListener = view -> onSpringBoardClick(view);
		photoBookItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pb);
		photoBookItem.setOnClickListener(springBoardClickListener);
		photoTileItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pt);
		photoTileItem.setOnClickListener(springBoardClickListener);
		freePrintCardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fc);
		freePrintCardItem.setOnClickListener(springBoardClickListener);
		giftItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_gift);
		giftItem.setOnClickListener(springBoardClickListener);
		inkLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_ink_link_container);
		inkLinkContainer.setOnClickListener(springBoardClickListener);
		giftLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_gift_link_container);

        // The add order here is not the display order; refreshPartnerApps takes the order from
        // Price's drawer list and finds rows by tag.
        drawerViews.add(homeMenuLayout);
        drawerViews.add(loginLayout);
        drawerViews.add(accountInfoLayout);
        drawerViews.add(sweepstakesDrawer);
        drawerViews.add(inviteEarnLayout);
        drawerViews.add(myOrdersLayout);
        drawerViews.add(myDealsLayout);
        drawerViews.add(photoBookLinkContainer);
        drawerViews.add(photoTileLinkContainer);
        drawerViews.add(freePrintCardLinkContainer);
        drawerViews.add(inkLinkContainer);
        drawerViews.add(giftLinkContainer);
        drawerViews.add(accountLayout);
        drawerViews.add(faqsLayout);
        drawerViews.add(contactUsLayout);
        drawerViews.add(writeReviewLayout);
        drawerViews.add(settingsLayout);
        drawerViews.add(rewardsLayout);
        drawerViews.add(holidayCartLayout);
        drawerViews.add(mugLayout);
        drawerViews.add(magnetLayout);
        drawerViews.add(canvasLayout);
        drawerViews.add(mcMenuLayout);
        drawerViews.add(blanketLayout);
        drawerViews.add(pillowLayout);
        drawerViews.add(maskLayout);
        drawerViews.add(notebookLayout);
        drawerViews.add(popSocketLayout);

        // The country decides which site button is added: the US shows the photo affection button,
        // the UK the STI button, and other countries hide the site row while still adding it to
        // the list.
        if (LocaleUtils.isUS()) {
            photoAffectionButton.setVisibility(View.VISIBLE);
            drawerViews.add((View) photoAffectionButton.getParent());
            jallaTorButton.setVisibility(View.GONE);
        } else if (LocaleUtils.isUK()) {
            // The STI button is looked up only for the UK, so stiButton stays null elsewhere and
            // bindClickListeners skips it.
            stiButton = (Button) findViewById(R.id.sliding_menu_sti);
            stiButton.setVisibility(View.VISIBLE);
            drawerViews.add((View) stiButton.getParent());
            jallaTorButton.setVisibility(View.GONE);
        } else {
            jallaTorButton.setVisibility(View.GONE);
            ((View) jallaTorButton.getParent()).setVisibility(View.GONE);
            drawerViews.add((View) jallaTorButton.getParent());
        }

        // the imprint entry is only shown for Germany and Austria
        if (!LocaleUtils.isDE() && !LocaleUtils.isAT()) {
            imprintLayout.setVisibility(View.GONE);
        } else {
            imprintLayout.setVisibility(View.VISIBLE);
            drawerViews.add(imprintLayout);
        }

		// Both containers are scrolled back to the top whenever the drawer opens or is toggled
		// open.
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		drawerScrollView = (NestedScrollView) findViewById(R.id.drawer);
    }

    /**
     * Records that the item was tapped, sends an analytics event, then opens the item's link
     * outside the app. The stored "key_new_*" and "key_clicked_gift" flags are what
     * isNewBadgeShown reads.
     */
    private void onSpringBoardClick(View view) {

		String link = getLinkForItem(view.getId());

		switch (view.getId()) {
			case R.id.SpringBoardItemView_fc:
				PreferenceStore.instance().putBoolean("key_new_fc", true);
				AnalyticsManager.getInstance().trackEvent("click_fc_springboard_drawer_d", null, null);
				break;

			case R.id.SpringBoardItemView_gift:
				PreferenceStore.instance().putBoolean("key_clicked_gift", true);
				AnalyticsManager.getInstance().trackEvent("click_gift_springboard_drawer_d", null, null);
				break;

			case R.id.SpringBoardItemView_pb:
				PreferenceStore.instance().putBoolean("key_new_pb", true);
				AnalyticsManager.getInstance().trackEvent("click_pb_springboard_drawer_d", null, null);
				break;

			case R.id.SpringBoardItemView_pt:
				PreferenceStore.instance().putBoolean("key_new_pt", true);
				AnalyticsManager.getInstance().trackEvent("click_pt_springboard_drawer_d", null, null);
				break;

			case R.id.sliding_menu_freeprint_ink_link_container:
				PreferenceStore.instance().putBoolean("key_new_ink", true);
				AnalyticsManager.getInstance().trackEvent("click_ink_springboard_drawer_d", null, null);
				break;

			default:
				break;
		}

        // An empty link, from an unknown view or an unconfigured item, still records the tap and
        // the event but opens nothing.
        if (!TextUtils.isEmpty(link)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                // FLAG_ACTIVITY_NEW_TASK opens the target in its own task; a missing handler or
                // any other failure is caught and printed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	}



    /**
     * The drawer is closed first and the handler runs 200 ms later. Permission results for request
     * code 1 arrive in onRequestPermissionsResult, which then shows the password dialog.
     */
    private void openDebugMenu() {
       try {
           drawerLayout.closeDrawers();
           drawerLayout.postDelayed(() -> new AccountResetHandler(StartActivity.this).ensureStoragePermission(), 200);
        }
        catch (Exception ex) {
            ex.printStackTrace();
       }
    }

    /**
     * Maps a springboard or ink view id to its configured link; any other id returns "", which
     * onSpringBoardClick treats as no link.
     */
    private String getLinkForItem(int viewId) {
        switch(viewId)
        {
            case R.id.SpringBoardItemView_pb:
                return Price.getPBLink();
            case R.id.SpringBoardItemView_fc:
                return Price.getFCLink();
            case R.id.SpringBoardItemView_pt:
                return Price.getPTLink();
            case R.id.sliding_menu_freeprint_ink_link_container:
                return Price.getInkLink();
            case R.id.SpringBoardItemView_gift:
                return Price.getGiftLink();
        }
        return "";
    }

    /**
     * Applies the logged-in or logged-out layout to the drawer header and rows; both branches
     * first refresh the holiday card and upsell rows. The header is 74 dp tall with a 145×26 dp
     * logo when logged in, and 64 dp with a 178×32 dp logo when logged out.
     */
    private void refreshDrawerState(boolean isLoggedIn) {
        updateHolidayCard();
        updateUpsellDrawerItems();

        // Toggle user-specific UI
        if (isLoggedIn) {

            // Update text
            if (welcomeTitleText != null)
            {
                // The greeting is formatted with the account's first name; its bottom margin is
                // pulled up by 6 dp here and by 12 dp in the logged-out branch.
                welcomeTitleText.setText(String.format(getString(R.string.MENU_HI), AccountManager.getAccountFirstName()));
                ((ViewGroup.MarginLayoutParams) welcomeTitleText.getLayoutParams()).bottomMargin = JsonUtils.dipToPixels(-6);
            }


            if (fragmentContainer != null)
                fragmentContainer.setVisibility(View.VISIBLE);

            if (accountInfoLayout != null)
            {
                ViewGroup parent = (ViewGroup) accountInfoLayout.getParent();
                if (parent != null)
                    parent.getLayoutParams().height = JsonUtils.dipToPixels(74);
            }

            if (logoImage != null)
            {
                logoImage.getLayoutParams().width = JsonUtils.dipToPixels(145);
                logoImage.getLayoutParams().height = JsonUtils.dipToPixels(26);
            }

            if (accountLabel != null)
                accountLabel.setVisibility(View.VISIBLE);

            if (myOrdersLayout != null)
                myOrdersLayout.setVisibility(View.VISIBLE);

            if (myDealsLayout != null) {
                boolean showingMyDeals = UpsellManager.getInstance().shouldShowMyDealsDrawer();
                myDealsLayout.setVisibility(showingMyDeals ? View.VISIBLE : View.GONE);
                // The notice follows the visibility just set above, so a hidden My Deals row never
                // shows it.
                if (myDealsLayout.getVisibility() == View.VISIBLE) {
                    // The My Deals notice appears only until the drawer is first seen with My Deals.
                    // The preference defaults to true, and the other drawer callback clears it
                    // through markFirstSeeDrawerMyDeals.
                    boolean firstSeeDrawer = PreferenceStore.instance().getBoolean(
                            "is_first_see_drawer_mydeals", true);
                    if (firstSeeDrawer && myDealsNotice != null) {
                        myDealsNotice.setVisibility(View.VISIBLE);
                    }

                    MyDealsUpsellManager.getInstance().setDrawerIcon((ImageView) myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon));
                }
            }

            if (accountLayout != null) {
                accountLayout.setVisibility(View.VISIBLE);

                // A non-zero email status shows the account row's notice icon; the separate drawer
                // notice also needs AccountManager.showDrawerAccountNotice() to be true.
                if (AccountManager.getEmailStatus() != 0) {
                    if (accountNoticeIcon != null)
                        accountNoticeIcon.setVisibility(View.VISIBLE);
                    boolean show = AccountManager.showDrawerAccountNotice();
                    if (show) {
                        if (accountNotice != null)
                            accountNotice.setVisibility(View.VISIBLE);
                    } else {
                        if (accountNotice != null)
                            accountNotice.setVisibility(View.GONE);
                    }
                } else {
                    if (accountNotice != null) {
                        accountNotice.setVisibility(View.GONE);
                    }
                    if (accountNoticeIcon != null) {
                        accountNoticeIcon.setVisibility(View.GONE);
                    }
                }
            }

            if (loginLayout != null)
                loginLayout.setVisibility(View.GONE);

            if (signOutLayout != null)
                signOutLayout.setVisibility(View.VISIBLE);

            if (accountEmailText != null)
                accountEmailText.setText(AccountManager.getEmail());

            if (rewardsLayout != null)
                rewardsLayout.setVisibility(View.VISIBLE);

            // Only rows whose tag starts with "partner_app" are toggled; other rows in drawerViews
            // keep their own visibility rules.
            if (drawerViews != null) {
                for(View partnerView:drawerViews) {
                    if (partnerView.getTag() != null && partnerView.getTag().toString().startsWith("partner_app") )
                        partnerView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // Update text
            if (welcomeTitleText != null)
            {
                welcomeTitleText.setText(R.string.MENU_WELCOME);
                ((ViewGroup.MarginLayoutParams) welcomeTitleText.getLayoutParams()).bottomMargin = JsonUtils.dipToPixels(-12);
            }


            if (fragmentContainer != null)
                fragmentContainer.setVisibility(View.GONE);

            if (accountInfoLayout != null)
            {
                ViewGroup parent = (ViewGroup) accountInfoLayout.getParent();
                if (parent != null)
                    parent.getLayoutParams().height = JsonUtils.dipToPixels(64);
            }

            if (logoImage != null)
            {
                logoImage.getLayoutParams().width = JsonUtils.dipToPixels(178);
                logoImage.getLayoutParams().height = JsonUtils.dipToPixels(32);
            }

            if (accountLabel != null)
                accountLabel.setVisibility(View.GONE);

            if (rewardsLayout != null) {
                rewardsLayout.setVisibility(View.GONE);
                // The rewards badge is hidden together with the row when logged out.
                setRewardsBadgeVisibility(View.GONE);
            }

            // Logging out hides every product notice and badge, so a logged-out drawer shows none
            // of them.
            if (holidayBadge != null)
                holidayBadge.setVisibility(View.GONE);
            if (photoBookNotice != null)
                photoBookNotice.setVisibility(View.GONE);
            if (photoTilesNotice != null)
                photoTilesNotice.setVisibility(View.GONE);
            if (freePrintCardNotice != null)
                freePrintCardNotice.setVisibility(View.GONE);
            if (inkNotice != null)
                inkNotice.setVisibility(View.GONE);
            if (giftNotice != null)
                giftNotice.setVisibility(View.GONE);

            if (myOrdersLayout != null)
                myOrdersLayout.setVisibility(View.GONE);

            if (myDealsLayout != null) {
                myDealsLayout.setVisibility(View.GONE);
                if (myDealsNotice != null)
                    myDealsNotice.setVisibility(View.GONE);
            }

            if (accountLayout != null) {
                accountLayout.setVisibility(View.GONE);
                if (accountNotice != null)
                    accountNotice.setVisibility(View.GONE);
                if (accountNoticeIcon != null)
                    accountNoticeIcon.setVisibility(View.GONE);
            }

            if (loginLayout != null)
                loginLayout.setVisibility(View.VISIBLE);

            if (signOutLayout != null)
                signOutLayout.setVisibility(View.GONE);

            if (drawerViews != null) {
                for(View partnerView:drawerViews) {
                    if (partnerView.getTag() != null && partnerView.getTag().toString().startsWith("partner_app") )
                        partnerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Puts the first home page into R.id.root_layout, builds the drawer toggle with its open and
     * close side effects, wires the greeting and Begin buttons, and binds the drawer rows.
     * initialized is set first, so the WhenReady retries can proceed once this has run.
     */
    private void initUi() {
        initialized = true;

        getWindow().setBackgroundDrawableResource(R.color.clrWhite);
        // Home fragment
        try {
            // The animator path picks the AB-test home and highlights the home row; the default
            // path creates a new HomeFragment.
            if (shouldUseHomeAnimator()) {
                currentHomeFragment = getHomeFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.root_layout, currentHomeFragment)
                        .commit();
                highlightTab(HomeFragment.class.getSimpleName());
                currentFragment = currentHomeFragment;
            }
            else {
                homeFragment = new HomeFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.root_layout, homeFragment)
                        .commit();
                currentFragment = homeFragment;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }

        // Enable the drawer and toggle
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {


            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                updateHolidayBadge();
                HomeSettings.INSTANCE.setLoaded(false);
                navigationView.scrollTo(0, 0);
                drawerScrollView.scrollTo(0, 0);

                if (myDealsLayout != null && myDealsLayout.getVisibility() == View.VISIBLE) {
                    // The first open with My Deals visible records that the row was seen, which
                    // stops refreshDrawerState and updateMyDealsDrawer from showing the notice
                    // again.
                    MyDealsUpsellManager.getInstance().markFirstSeeDrawerMyDeals();
                    if (myDealsNotice != null && myDealsNotice.getVisibility() == View.VISIBLE) {
                        myDealsNotice.setVisibility(View.GONE);
                    }
                }

                // Recorded on every open, whether or not the account notice was shown.
                AccountManager.hasSeenDrawerAccount();
                if (accountNotice != null && accountNotice.getVisibility() == View.VISIBLE) {
                    accountNotice.setVisibility(View.GONE);
                }

                // Each key matches the view id the notice was bound to in initUi.
                dismissNotice(freePrintCardNotice, "key_seen_in_drawer_fc", true);
                dismissNotice(photoTilesNotice, "key_seen_in_drawer_pt", true);
                dismissNotice(photoBookNotice, "key_seen_in_drawer_pb", true);
                dismissNotice(inkNotice, "key_seen_in_drawer_ink", true);
                dismissNotice(giftNotice, "key_seen_in_drawer_gift", true);
                dismissNotice(mcCanvasNotice, "KEY_SEEN_DRAWER_MC_CANVAS", true);
                dismissNotice(mcMenuNotice, "KEY_SEEN_DRAWER_MC_MCMENU", true);
                dismissNotice(holidayBadge, "is_first_open_drawer_holidaycard", true);

                // The rewards notice is cleared only if it was visible; the seen flag then keeps
                // setRewardsBadgeVisibility from showing it again.
                if(rewardsNotice != null && rewardsNotice.getVisibility() == View.VISIBLE) {
                    rewardsNotice.setVisibility(View.GONE);
                    RewardsManager.getInstance().setSeenInDrawer(true);
                    RewardsManager.getInstance().markAllEarnedSeen();

                }


            }

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();

                // Hide keyboard if it's open
                try {
                    // Any failure hiding the keyboard is printed and the close handling goes on.
                    JsonUtils.hideSoftKeyboard(StartActivity.this, getCurrentFocus());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                bindClickListeners();
                updateHolidayCardStyle();

                try {
                    HomeSettings.INSTANCE.setLoaded(true);
                    sweepstakesDrawer.refresh();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                trackPartnerImpressions();

                // The "click_drawer_of_home" event is sent only when the drawer closed over a home
                // page.
                if (currentFragment != null && currentFragment instanceof HomeBaseFragment) {
                    JallaTorApi.getsInstance().trackMarketCollectResult("click_drawer_of_home", null, new JallaTorApi.ApiCallback()
                    {

                        @Override
                        public void onSuccess(JSONObject response) {
                            Logger.d("click_normal", "click_drawer_of_home");
                        }

                        @Override
                        public void onError(JSONObject response) {
                            Logger.d("click_normal", "click_drawer_of_home failed!");
                        }
                    });
                    TrackerHelper.sendView(StartActivity.this, "click_drawer_of_home");
                }

                // For logged-in users, reports whether AB results and preferences had arrived, as
                // "1" or "0".
                if (AccountManager.hasLogin())
                {
                    JallaTorApi.getsInstance().trackMarketCollectResult("is_ab_result_recieved",
                            FPABTestRepository.isReady() ? "1" : "0",
                            null);
                    TrackerHelper.sendView(StartActivity.this,"is_ab_result_recieved");
                    JallaTorApi.getsInstance().trackMarketCollectResult("is_preference_recieved",
                            Price.isReady() ? "1" : "0",
                            null);
                    TrackerHelper.sendView(StartActivity.this, "is_preference_recieved");
                }

                // After the first close with the holiday card row shown, the flag becomes false,
                // so updateHolidayBadge keeps the badge hidden from then on.
                if (holidayCartLayout != null && AccountManager.shouldShowHolidayCard()) {
                    boolean firstOpenDrawer = PreferenceStore.instance().getBoolean("is_first_open_drawer_holidaycard", true);
                    if (firstOpenDrawer) {
                        PreferenceStore.instance().setBoolean("is_first_open_drawer_holidaycard", false);
                    }
                }

                // The event label is a hash of the stored email, or "" when no email is stored.
                String accountHash = "";
                if(!TextUtils.isEmpty(AccountManager.getEmail()))
                    accountHash = HashUtils.getStringHash(AccountManager.getEmail());
                TrackerHelper.sendEvent(StartActivity.this, "Left Drawer", "Open", accountHash, 1L, false);
                trackVisibleItems();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // These two calls clear the home and title display options, leaving the bar's custom
            // content from the layout.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

            // Prepare badge views here
            holidayBadge = (ImageView) findViewById(R.id.holidaycard_notice);
            rewardsNotice = (ImageView) findViewById(R.id.reward_notice);
            myDealsNotice = (ImageView) findViewById(R.id.mydeals_notice);
            accountNotice = (ImageView) findViewById(R.id.account_notice);
            photoBookNotice = (ImageView) findViewById(R.id.photo_book_notice);
            inkNotice = (ImageView) findViewById(R.id.icon_ink_notice);
            freePrintCardNotice = (ImageView) findViewById(R.id.freeprint_card_notice);
            giftNotice = (ImageView) findViewById(R.id.icon_gift_notice);
            photoTilesNotice = (ImageView) findViewById(R.id.photo_tiles_notice);
            serverKindText = (TextView) findViewById(R.id.server_kind_text);
            updateServerLabel();

            findViewById(R.id.welcome_drawer_layout).setVisibility(View.VISIBLE);
            brandingImage = (ImageView) findViewById(R.id.welcome_action_bar_branding);
            brandingImage.setVisibility(View.VISIBLE);
            primaryButton = (Button) findViewById(R.id.welcome_drawer_button);
            if (primaryButton != null) {
                // The drawer button in the custom bar toggles the drawer.
                primaryButton.setOnClickListener(view -> toggleAccountDrawer(view));

                // Tapping the greeting 15 times within 5 seconds opens the debug tool
                welcomeTitleText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            long currentTime = System.currentTimeMillis();
                            // Trace: the first tap after more than 5 seconds opens a new window
                            // with count 0, and taps 2 to 16 raise it to 15, so 16 taps within 5
                            // seconds open the debug tool and start a new window.
                            if (currentTime - greetingTapWindowStart > 5000L) {
                                greetingTapWindowStart = System.currentTimeMillis();
                                greetingTapCount = 0;
                            } else {
                                greetingTapCount++;
                                if (greetingTapCount >= 15L) {
                                    openDebugMenu();
                                    greetingTapWindowStart = System.currentTimeMillis();
                                    greetingTapCount = 0;
                                }
                            }
                        }
                        // Returning false leaves the touch unconsumed, so the greeting's normal
                        // touch handling still runs.
                        return false;
                    }
                });
            }

            beginButton = (Button) findViewById(R.id.begin_button);
            beginButton.setVisibility(View.VISIBLE);
            if (beginButton != null) {
                beginButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each Begin tap is tracked; with the McRib Deluxe home on screen a dialog
                        // asks first, otherwise the photo selection flow starts at once.
                        AmplitudeTracker.homeScreenButtonTapped("Begin");
                        JallaTorApi.getsInstance().trackMarketCollectResult("click_begin_of_home", null, new JallaTorApi.ApiCallback() {

                            @Override
                            public void onSuccess(JSONObject response) {
                                Logger.d("click_normal", "click_begin_of_home");
                            }

                            @Override
                            public void onError(JSONObject response) {
                                Logger.d("click_normal", "click_begin_of_home failed!");
                            }
                        });
                        TrackerHelper.sendView(StartActivity.this, "click_begin_of_home");

                        // Both the AB flag and the shown fragment must match, so the dialog never
                        // appears over another home.
                        if(HomeAnimatorUtils.isMcRibDeluxe()
                                && currentHomeFragment!= null
                                && currentHomeFragment instanceof HomeMcRibFragment
                         ) {
                            new androidx.appcompat.app.AlertDialog.Builder(StartActivity.this)
                                    .setCancelable(false)
                                    .setTitle(R.string.TXT_TITLE_CANVAS_BEGIN_DLG)
                                    .setPositiveButton(R.string.TXT_BUTTON_1_CANVAS_BEGIN_DLG,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The positive button starts photo selection; the
                                                    // negative one hands the tap to the McRib banner.
                                                    startSelectFlow();
                                                }
                                            })
                                    .setNegativeButton(R.string.TXT_BUTTON_2_CANVAS_BEGIN_DLG,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (currentHomeFragment!=null && currentHomeFragment instanceof HomeMcRibFragment )
                                                        ((HomeMcRibFragment) currentHomeFragment).onBannerTapped(false, true);
                                                }
                                            })
                                    .show();
                            AmplitudeTracker.homeBeginDlg();

                            JallaTorApi.getsInstance().trackMarketCollectResult("click_begin_dlg_of_home", null, new JallaTorApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Logger.d("click_normal", "click_begin_dlg_of_home");
                                }

                                @Override
                                public void onError(JSONObject response) {
                                    Logger.d("click_normal", "click_begin_dlg_of_home failed!");
                                }
                            });
                            TrackerHelper.sendView(StartActivity.this, "click_begin_dlg_of_home");

                        }
                        else
                            startSelectFlow();
                    }
                });

            }

            // The subtitle stays hidden until setTitle receives a non-empty title.
            greetingLabel = (TextView) findViewById(R.id.home_subtitle);
            greetingLabel.setVisibility(View.GONE);
        }

        // A message id in the launch intent is saved here; onNewIntent saves ids from later
        // intents.
        saveNotificationMessageId(getIntent());


        // Ask for a rating/review
        if (PurpleRainApp.initialized) {
            RateMeMaybe rateMeMaybe = new RateMeMaybe(this, false);
            rateMeMaybe.run();
            PurpleRainApp.initialized = false;
        }

        bindClickListeners();

        try{
            updateHolidayCardStyle();
        }
        catch ( Exception e) {
            e.printStackTrace();
        }




    }

  /**
   * Opens or closes the drawer. On open, a logged-in user with no refresh running gets a fresh
   * account request and a spinner in place of the free count; otherwise the last count stays on
   * screen.
   */
  private void toggleAccountDrawer(View currentAnchorView) {
    if (drawerLayout.isDrawerOpen(navigationView)) {
      drawerLayout.closeDrawers();
    } else {
      // update credit count
      if (AccountManager.hasLogin() && !AccountManager.customerRefreshing) {
        pendingCount = 0;
        requestAccountUpdate();
        remainingCountText.setVisibility(View.GONE);
        remainingCountProgressBar.setVisibility(View.VISIBLE);
        accountInfoLayout.setGravity(Gravity.CENTER);
      } else {
        Logger.d("remaincount", "AccountManager.customerRefreshing = " + AccountManager.customerRefreshing);
        remainingCountText.setVisibility(View.VISIBLE);
        remainingCountProgressBar.setVisibility(View.GONE);
        accountInfoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      }

      if (AccountManager.hasLogin()) {
        if (accountEmailText != null) {
          accountEmailText.setText(AccountManager.getEmail());
        }
      }

      try {
        updateHolidayCardStyle();
      } catch (Exception e) {
        e.printStackTrace();
      }

      drawerLayout.openDrawer(navigationView);
      navigationView.scrollTo(0, 0);
      drawerScrollView.scrollTo(0, 0);
    }
  }

  /**
   * While an order check runs, Begin only shows the loading dialog. Otherwise a duplicate order
   * found by the last check leads to its order summary instead of photo selection.
   */
  private void startSelectFlow() {
    if (!checkingOrder) {
      if (processDuplicateOrder())
        return;
      launchSelectPhoto();
    } else {
      showLoadingDialog();
    }
  }

  /**
   * Enables or disables both bar buttons together; a missing button is skipped.
   */
  public void setButtonsEnabled(boolean enabled) {
    if (primaryButton != null)
      primaryButton.setEnabled(enabled);
    if (beginButton != null)
      beginButton.setEnabled(enabled);
  }

  // The picker opens over the home screen, so the drawer is closed first
  public void onStartSelectPhoto() {
    if (drawerLayout != null) {
      drawerLayout.closeDrawers();
    }
  }

  public void launchSelectPhoto() {
    HomeBaseFragment.startSelectPhoto(this);
  }

  /**
   * The seen flag is written only when the notice was actually visible, and always with the given
   * value.
   */
  private void dismissNotice(ImageView image, String key, boolean shouldDismiss) {
    if (image != null && image.getVisibility() == View.VISIBLE) {
      PreferenceStore.instance().putBoolean(key, shouldDismiss);
      image.setVisibility(View.GONE);
    }
  }

  /**
   * The server name appears in the drawer on every server but LIVE; a failure is printed.
   */
  public void updateServerLabel() {
    try {
      if (AppConfig.getServerKind() == ServerKind.LIVE) {
        serverKindText.setVisibility(View.GONE);
      } else {
        serverKindText.setText(AppConfig.getServerKind().name());
        serverKindText.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The view is found on first use. Once the "seen" key is stored the notice stays hidden; before
   * that it follows whether the MC activity row applies.
   */
  private void updateCanvasNotice(boolean isMcActivity) {
    if (mcCanvasNotice == null) {
      mcCanvasNotice = (ImageView)findViewById(R.id.mc_canvas_notice);
    }

    if (PreferenceStore.instance().getBoolean("KEY_SEEN_DRAWER_MC_CANVAS", false)) {
      mcCanvasNotice.setVisibility(View.GONE);
    } else {
      mcCanvasNotice.setVisibility(isMcActivity ? View.VISIBLE : View.GONE);
    }
  }

  private void updateMcMenuNotice(boolean isMcActivity) {
    if (mcMenuNotice == null) {
      mcMenuNotice = (ImageView)findViewById(R.id.mc_mcmenu_notice);
    }

    if (PreferenceStore.instance().getBoolean("KEY_SEEN_DRAWER_MC_MCMENU", false)) {
      mcMenuNotice.setVisibility(View.GONE);
    } else {
      mcMenuNotice.setVisibility(isMcActivity ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * One ProgressDialog is shared with showOrderHistoryLoading, and hideLoadingDialog and
   * dismissLoadingDialog both close it. Nothing is shown once the activity is finishing.
   */
  public void showLoadingDialog() {
    if (!isFinishing()) {
      try {
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.TXT_LOADING);
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void hideLoadingDialog() {
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A non-empty title replaces the branding image and hides Begin; an empty or null one restores
   * the branding and shows Begin again 300 ms later. Both reward branding images are hidden in
   * every case.
   */
  @Override
  public void setTitle(CharSequence title) {
    try {
      if (title != null && !title.equals("")) {
        brandingImage.setVisibility(View.GONE);
        greetingLabel.setText(title);
        greetingLabel.setVisibility(View.VISIBLE);
        if (beginButton != null) {
          // make sure home button is hidden.
          beginButton.setVisibility(View.GONE);
        }
      } else {
        brandingImage.setVisibility(View.VISIBLE);
        brandingImage.setImageResource(R.drawable.action_bar_branding);
        greetingLabel.setVisibility(View.GONE);
        if (beginButton != null) {
          beginButton
              .postDelayed(() -> showHomeButton(), 300);
        }
      }

      findViewById(R.id.welcome_action_bar_branding_reward).setVisibility(View.GONE);
      findViewById(R.id.welcome_action_bar_branding_reward_fr).setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showHomeButton() {
    beginButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 101 is the welcome activity started by homeLaunchRunnable. Its return marks the
    // welcome done, sends the home view events, and on the main looper replays any stored deep
    // link before refreshing the home page.
    if (requestCode == 101) {
      isShowingWelcome = false;
      PreferenceStore.instance().putBoolean("welcome_done", true);
      // A result code of 111 also rebuilds the home and the drawer listeners.
      if (111 == resultCode) {
        refreshHome();
      }

      AmplitudeTracker.homeScreenDisplayed();

      TrackerHelper.sendView(this, "and_home");
      TrackerHelper.sendView(this, "com_home");

      // Clearing this lets onStop report the home as hidden again.
      isTransitioning = false;
      PreferenceStore.instance().putBoolean("is_welcome_finished", true);

      // Posted to the main looper so the replay runs after this result handling returns.
      PurpleRainApp.getLastInstance().postOnMain(new Runnable() {
        @Override
        public void run() {
          DeepLinkManager.DeepLinkItem deepLinkItem = DeepLinkManager.sharedController().getCurrentDeepLink();
          if (deepLinkItem != null) {
            String link = deepLinkItem.url;
            if (!TextUtils.isEmpty(link)) {
              DeepLinkManager.sharedController().presentUpsell(StartActivity.this, UpsellSource.PCU_FROM_DEEPLINK);
              DeepLinkManager.sharedController().navigateToJumpTarget(StartActivity.this, link);
            }
          }

          refreshHomeFragment();
        }
      });
    } else if (requestCode == MyLockedRewardsFragment.REQUEST_CODE_REWARDS
        && resultCode == MyLockedRewardsFragment.RESULT_BACK_TO_HOME) {
      refreshHome();
    }

    // Every result, whatever its code, is also passed on to the update manager.
    UpdateManager.onUpdateStatusResult(requestCode, resultCode);
  }

  /**
   * Stores the choice in a private preferences file (mode 0 is MODE_PRIVATE); apply() writes it in
   * the background.
   */
  public void saveLicenseAccepted(boolean isAccepted) {
    SharedPreferences settings = getSharedPreferences("StartLicenseAcceptMark", 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("accept", isAccepted);
    editor.apply();
  }

  /**
   * Clears the order-check flags, closes the NewPhotoDialog, removes the sweepstakes observer and
   * unregisters every local receiver; an unregister failure is swallowed.
   */
  @Override
  protected void onDestroy() {
    checkingOrder = false;
    activityStarted = false;
    cachedHomeConfig = null;

    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
    HomeSettings.INSTANCE.getSweepStakeLiveData().removeObservers(this);
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(holidayCardReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(rewardsBadgeReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(launchReadyReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(rewardsShowHomeReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mcRibReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(homeBannerReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteEarnReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(orderLoadFinishedReceiver);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // A launch run still queued is dropped when the activity pauses.
    cancelLaunchTasks();
    // These two receivers are registered only while the activity is in the foreground. onResume
    // registers both again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mcRibReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver);
    if (drawerLayout != null) {
      drawerLayout.closeDrawers();
    }
    resetSessionState();
    super.onPause();
    // Set after super.onPause(), and isHomeVisible goes false with it.
    isPaused = true;
    isHomeVisible = false;
  }

  @Override
  protected void onResume() {
    // Each resume refreshes badges, the menu item, listeners and partner rows, runs one-time
    // intent jumps, checks the minimum version and refreshes the home page.
    super.onResume();
    isPaused = false;
    isHomeVisible = true;
    TrackerHelper.sendTaplyticsView(this, "Home-Start");

    initBadgeViews();

    invalidateOptionsMenu();

    // The menu item shows only for a logged-in user.
    if (menuItem != null) {
      if (AccountManager.hasLogin()) {
        menuItem.setVisible(true);
      } else {
        menuItem.setVisible(false);
      }
    }

    // force upgrade if need.
    if (!ForceUpdateHelper.meetMinimumVersion(this)) {
      // An app below the minimum version gets the update dialog on every resume until it is
      // updated.
      ForceUpdateHelper.showUpdateDialog(this);
    }

    bindClickListeners();

    // Both extras are removed after use, so a later resume with the same intent does not repeat
    // the jump.
    if (getIntent() != null) {
      if (getIntent()
          .getBooleanExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false)) {
        HomeFragment.startSelectPhoto(this);
        getIntent().removeExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO");
      }

      if (getIntent()
          .getBooleanExtra("INTENT_PARAM_SHOW_HOME", false)) {
        switchHomeFragment();
        getIntent().removeExtra("INTENT_PARAM_SHOW_HOME");
      }
    }
    clickEnabled = true;

    refreshPartnerApps();

    // The debug menu password is fetched on a new thread whenever it is still empty at resume.
    if (TextUtils.isEmpty(Price.debugMenuPassword)) {
      new Thread(() -> StartActivity.fetchDebugPassword()) {
      }.start();
    }

    // Clears the MC activity chosen by an earlier promo tap before the home refreshes.
    McActivityManager.getInstance().setCurrentActivity(null);
    refreshHomeFragment();

    // onCreate registers these too; dropping any earlier entry first keeps a single registration.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mcRibReceiver);
    LocalBroadcastManager.getInstance(this).registerReceiver(mcRibReceiver, new IntentFilter("action_show_mcrib"));
    LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver);
    LocalBroadcastManager.getInstance(this).registerReceiver(preferenceReadyReceiver, new IntentFilter("action_preference_ready"));

    AdIdHelper.startGetGAIDTask();
  }

  private static void fetchDebugPassword() {
    Price.debugMenuPassword = NetworkRequests.getDebugMenuPW(UrlConfig.getDebugPWUrl());
  }

  /**
   * Shows the MC promotion once per promo image: the image URL is the preference key, stored only
   * after the image loads. A load that never completes leaves the key unset, so a later refresh
   * tries again.
   */
  private void showMcPromoDialog() {
    if (mcPromoDialog != null && mcPromoDialog.isShowing()) {
      return;
    }

    final McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
    if (model != null && (TextUtils.equals(model.getLinkType(),
        "po_without_home_banner")
        || TextUtils.equals(model.getLinkType(),
        "po_and_home_banner"))) {
      if (!PreferenceStore.instance().getBoolean(model.getMcPo(), false)) {
        mcPromoDialog = new UpsellDialog(this, null);
        mcPromoDialog.setImageUrl(model.getMcPo());
        mcPromoDialog.setTrackPoView(true);
        mcPromoDialog.setLoadedListener(new UpsellDialog.OnImageLoadedListener() {
          @Override
          public void onImageLoaded() {
            PreferenceStore.instance().putBoolean(model.getMcPo(), true);
          }
        });
        mcPromoDialog.setShowCloseButton(true);

        try {
          // The dialog's layout settings come from the model's "mc_po_ui" object; malformed JSON
          // is printed and the dialog shows without them.
          JSONObject jo = new JSONObject(model.getJsonString()).optJSONObject("mc_po_ui");
          mcPromoDialog.applyTemplateJson(jo);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        mcPromoDialog.setCloseListener(view -> onMcPromoCloseClick(view));
        mcPromoDialog.setAddAnotherListener(added -> onMcPromoAction(model, added));
        // Not cancelable, so only the close button or the action button dismisses it.
        mcPromoDialog.setCancelable(false);
        mcPromoDialog.show();
      }
    }
  }

  private void onMcPromoCloseClick(View v) {
    mcPromoDialog.dismiss();
    McMenuTracking.ampTrackMcMenuPODismissed();
  }

  /**
   * Accepting sets the promotion as the current MC activity and routes its deep link; declining
   * only tracks the close.
   */
  private void onMcPromoAction(McActivityModel model, boolean added) {
    mcPromoDialog.dismiss();
    if (added) {
      // track
      McMenuTracking.trackMcPoClick();
      McMenuTracking.ampTrackMcMenuPOClicked();

      McActivityManager.getInstance().setCurrentActivity(model);
      String link = model.getDeepLinkUrl();
      if (!TextUtils.isEmpty(link)) {
        DeepLinkManager.sharedController()
            .openDeepLink(link, DeepLinkManager.DeepLinkSource.FACEBOOK);
        openDeepLink(link);
      }
    } else {
      McMenuTracking.trackMCPoClose();
    }
  }

  /**
   * Reconciles the shown page with the current AB test. From the default home with the animator
   * now wanted, it shows the cached animator home if still current or installs a new one. Without
   * the animator, an animator or combine page, or a hidden default home, is replaced by the
   * default home. Gift card and shamrock homes then refresh their images.
   */
  public void refreshHomeFragment() {
    if (shouldUseHomeAnimator() && currentFragment != null && currentFragment instanceof HomeFragment) {
      if (currentHomeFragment != null && isHomeFragmentCurrent()) {
        showFragment(currentHomeFragment);
        setTitle(null);
      } else {
        currentHomeFragment = getHomeFragment();
        // replace() is used for a new home so the old one leaves the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, currentHomeFragment).commit();
        currentFragment = currentHomeFragment;
      }

    } else {
      if (!shouldUseHomeAnimator() && (currentFragment != null && currentFragment instanceof HomeAnimatorFragment || currentFragment != null && currentFragment instanceof HomeCombineFragment ||
          currentFragment != null && currentFragment instanceof HomeFragment && !currentFragment.isVisible())) {
        showHomeFragment();
      } else {
        if (shouldUseHomeAnimator()) {
          if (!isHomeFragmentCurrent()) {
            currentHomeFragment = getHomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, currentHomeFragment).commit();
            currentFragment = currentHomeFragment;
          }
        }
      }
    }
    if (HomeAnimatorUtils.isMcGiftCard()) {
      if (currentFragment != null && currentFragment instanceof HomeMcGiftCardFragment) {
        ((HomeMcGiftCardFragment)currentFragment).updateCardImages();
      }
    }

    if (HomeAnimatorUtils.isShamrock()) {
      if (currentFragment != null && currentFragment instanceof HomeShamrockFragment) {
        ((HomeShamrockFragment) currentFragment).applyHeaderImage();
      }
    }

  }

  /**
   * Restyles the holiday card row and opens the drawer; nothing happens before initUi has set the
   * drawer views.
   */
  public void refreshDrawer() {
    if (drawerLayout == null || navigationView == null) {
      return;
    }

    try {
      updateHolidayCardStyle();
    } catch (Exception e) {
      e.printStackTrace();
    }

    drawerLayout.openDrawer(navigationView);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request code 1 with every permission granted registers the existing user and shows the
    // password dialog; any denial does nothing.
    if (requestCode == 1) {
      if (PermissionHelper.getInstance().isAllGranted(grantResults)) {
        // permission was granted
        new AccountResetHandler(this).registerExistingUser().showPasswordDialog();
      }
    }
  }

  @Override
  protected void onStart() {
    // Each start checks for app updates, checks Google Pay while it is not known to be available,
    // fetches rewards when the variation is active and retries the android id registration.
    Logger.s("Action", "Home Shown");
    super.onStart();
    UpdateManager.checkoutUpdate(this);

    // The Google Pay check runs only while Google Pay is not known to be available yet.
    if (!PurpleRainApp.getLastInstance().isGooglePayAvailable()) {
      PurpleRainApp.checkGooglePayAvailable(this);
    }

    if (RewardsManager.getInstance().isRewardsVariationActive()){
      RewardsManager.getInstance().fetchRewards(null);
    }

    registerAndroidId();
  }

  // registers the android id once per process, with at most three attempts
  private void registerAndroidId(){
    // Only on API 26 and above; a success or three attempts stop further calls for the process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !androidIdRegistered && androidIdAttempts < 3){
      // The attempt is counted before the request returns, so three failed or unanswered requests
      // also end the retries.
      androidIdAttempts ++;
      JallaTorApi.getsInstance().trackAndroidId(PurpleRainApp.getLastInstance(), new JallaTorApi.ApiCallback(){
        @Override
        public void onSuccess(JSONObject result) {
          androidIdRegistered  = true;
          Logger.d(" android id " , " result = success  " + result);
        }

        @Override
        public void onError(JSONObject error) {
          Logger.d(" android id " , " result = failed  " + error);
        }
      });
    }
  }

	@Override
	protected void onStop() {
		super.onStop();
		if (!isTransitioning) {
			RequestTimeoutTracker.getInstance().stop();
			AmplitudeTracker.homeScreenHidden();
		}
	}

	@Override
	public void refreshLabels() {
		super.refreshLabels();
		try {

			TextView textView = (TextView) findViewById(R.id.sliding_menu_home);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.navigate_home));
			}
			// Refresh the left slide menu
			textView = (TextView) findViewById(R.id.remaining_title);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.remain_this_month));
			}

			textView = (TextView) findViewById(R.id.sliding_menu_mug);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_FREE_PHOTO_MUG));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_holidaycart);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_RESTORE_HOLIDAY_CART));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_reward);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_MY_REWARDS));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_inviteearn);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_orderhistory);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TITLE_MY_ORDERS));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_mydeals);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.MY_DEALS_TITLE));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_welcome);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.Welcome));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_accountsettings);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.account_settings));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_sign_photaffection);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.str_log_in));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_faqs);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.FAQs));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_feedbacksupport);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.contact_us));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_writereview);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_WRITE_REVIEW));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_imprint);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_IMPRINT));
			}
			textView = (TextView) findViewById(R.id.sliding_menu_settings);
			if (textView != null) {
				textView.setText(LocaleUtils.getString(R.string.TXT_SETTINGS));
			}
			Button button = (Button) findViewById(R.id.sliding_menu_shoppingcart);
			if (button != null) {
				button.setText(LocaleUtils.getString(R.string.shopping_cart));
			}
			button = (Button) findViewById(R.id.welcome_home_loginout_txt);
			if (button != null) {
				button.setText(LocaleUtils.getString(R.string.signout_alnoro));
			}
			if (beginButton == null) {
				beginButton = (Button) findViewById(R.id.begin_button);
			}
			if (beginButton != null) {
				beginButton.setText(LocaleUtils.getString(R.string.button_begin_str));
			}
			if (photoBookItem != null) {
				photoBookItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (photoTileItem != null) {
				photoTileItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (freePrintCardItem != null) {
				freePrintCardItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (giftItem != null) {
				giftItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (canvasIconText != null) {
				canvasIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (mcMenuIconText != null) {
				mcMenuIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (blanketIconText != null) {
				blanketIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (maskIconText != null) {
				maskIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (popSocketIconText != null) {
				popSocketIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (pillowIconText != null) {
				pillowIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			invalidateOptionsMenu();

		} catch (Exception e) {
		}
	}

	private void registerGcm() {
		try {
			PushTokenUploader.StartRegistryGCM(PurpleRainApp.getLastInstance().getApplicationContext());

		} catch (Exception e) {
		}
	}

	/**
	 * Shows an added fragment or puts a new one into R.id.root_layout, highlights its drawer row,
	 * records it as currentFragment and recolours the bars.
	 */
	protected void showFragment(Fragment fragment) {
		if (fragment == null) {
			return;
		}

		if (isImprintScreen) {
			highlightTab(fragment.getClass().getSimpleName() + "Imprint");
			isImprintScreen = false;
		} else {
			highlightTab(fragment.getClass().getSimpleName());
		}
		androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// An already added fragment is shown instead of being inserted again.
		if (fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			// On top of the B/C home fragments the new one is added to the back stack instead of replacing them
			if (currentFragment == homeFragmentB || currentFragment == homeFragmentC) {
				transaction.add(R.id.root_layout, fragment);
				transaction.addToBackStack(null);
			} else {
				transaction.replace(R.id.root_layout, fragment);
			}
		}

		// If commit() throws IllegalStateException, commitAllowingStateLoss() is tried instead. A
		// failure there is only printed.
		try {
			transaction.commit();
		} catch (IllegalStateException ex) {
			try {
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentFragment = fragment;

		if (drawerLayout == null) {
			return;
		}
		// The rewards page gets its own status bar and toolbar colours; every other page restores
		// the primary ones.
		if (fragment instanceof MyRewardsFragment) {
			drawerLayout.setStatusBarBackground(R.color.reward_color_status_bar);
			getToolbar().setBackgroundResource(R.color.reward_color_primary);
		} else {
			drawerLayout.setStatusBarBackground(R.color.dark_primary_color);
			getToolbar().setBackgroundResource(R.color.primary_color);
		}
	}

	/**
	 * Wires every drawer row to its handler and applies the login-dependent layout. It is called
	 * from onCreate, initUi, onResume, drawer close and several receivers; each call replaces the
	 * previous listeners.
	 */
	private void bindClickListeners() {
		// The home row needs drawerLayout, which initUi sets; a call before initUi leaves this row
		// unbound.
		if (homeMenuLayout != null && drawerLayout != null) {
			homeMenuLayout.setOnClickListener(v -> onMenuButtonClick(v));
		}
		initBadgeViews();
		if (shoppingCartButton != null) {
			shoppingCartButton.setOnClickListener(this::onOrderButtonClick);
		}
		if (mugLayout != null) {
			mugLayout.setOnClickListener(v -> onMugsItemClick(v));
		}
		if (magnetLayout != null) {
			magnetLayout.setOnClickListener(v -> onMagnetItemClick(v));
		}
		if (canvasLayout != null) {
			canvasLayout.setOnClickListener(v -> onCanvasMenuClick(v));
		}
		if (mcMenuLayout != null) {
			mcMenuLayout.setOnClickListener(v -> onRibDeluxeMenuClick(v));
		}
		if (blanketLayout != null) {
			blanketLayout.setOnClickListener(v -> onBlanketMenuClick(v));
		}
		if (maskLayout != null) {
			maskLayout.setOnClickListener(v -> onMaskMenuClick(v));
		}
		if (notebookLayout != null) {
			notebookLayout.setOnClickListener(v -> onNotebookMenuClick(v));
		}
		if (popSocketLayout != null) {
			popSocketLayout.setOnClickListener(v -> onPopSocketMenuClick(v));
		}
		if (pillowLayout != null) {
			pillowLayout.setOnClickListener(v -> onPillowMenuClick(v));
		}
		// Holiday card, rewards, orders, My Deals and account rows get listeners only while logged
		// in; refreshDrawerState hides them otherwise.
		if (AccountManager.hasLogin()) {
			refreshDrawerState(true);
			if (holidayCartLayout != null) {
				holidayCartLayout.setOnClickListener(v -> onHolidayCardMenuClick(v));
			}
			updateAccountDrawer();
			if (rewardsLayout != null) {
				rewardsLayout.setOnClickListener(v -> onRewardsMenuClick(v));
			}
			// Rewards row visibility here follows the rewards variation, after refreshDrawerState
			// already showed the row.
			if (RewardsManager.getInstance().isRewardsVariationActive()) {
				if (rewardsLayout != null) {
					rewardsLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (rewardsLayout != null) {
					rewardsLayout.setVisibility(View.GONE);
				}
			}
			if (myOrdersLayout != null) {
				myOrdersLayout.setOnClickListener(v -> onMyOrdersMenuClick(v));
			}
			if (myDealsLayout != null) {
				myDealsLayout.setOnClickListener(v -> onPcuMenuClick(v));
			}
			if (accountLayout != null) {
				accountLayout.setOnClickListener(v -> onAccountSettingsMenuClick(v));
			}
		} else {
			refreshDrawerState(false);
		}
		// One listener is shared by loginLayout and signOutLayout, so both trigger onLogoutClick.
		View.OnClickListener clickListener = (v) -> onLogoutClick(v);
		if (inviteEarnLayout != null) {
			inviteEarnLayout.setOnClickListener(v -> onAccountMenuClick(v));
		}
		if (loginLayout != null) {
			loginLayout.setOnClickListener(clickListener);
		}
		if (signOutLayout != null) {
			signOutLayout.setOnClickListener(clickListener);
		}
		if (welcomeLayout != null) {
			welcomeLayout.setOnClickListener(v -> onWelcomeClick(v));
		}
		if (faqsLayout != null) {
			faqsLayout.setOnClickListener(v -> onFaqClick(v));
		}
		if (contactUsLayout != null) {
			contactUsLayout.setOnClickListener(v -> onFeedbackClick(v));
		}
		if (writeReviewLayout != null) {
			writeReviewLayout.setOnClickListener(v -> onRateClick(v));
		}
		if (photoAffectionButton != null) {
			photoAffectionButton.setOnClickListener(v -> onHomeLinkClick(v));
		}
		if (jallaTorButton != null) {
			jallaTorButton.setOnClickListener(v -> onSiteLinkClick(v));
		}
		if (stiButton != null) {
			stiButton.setOnClickListener(v -> onStiLinkClick(v));
		}
		if (settingsLayout != null) {
			settingsLayout.setOnClickListener(v -> onSettingsClick(v));
		}
		if (imprintLayout != null) {
			imprintLayout.setOnClickListener(v -> onImprintClick(v));
		}
		// The home row sits below the status bar in portrait (top margin = status bar height) and
		// at the top in landscape.
		if (homeMenuLayout != null) {
			int top = JsonUtils.getStatusHeight(this);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) homeMenuLayout.getLayoutParams();

			if (!JsonUtils.isScreenLandScape(this)) {
				params.topMargin = top;
			} else {
				params.topMargin = 0;
			}
			homeMenuLayout.setLayoutParams(params);
		}
	}

	/**
	 * The view is disabled and re-enabled in the same call, before the delayed close runs. The
	 * refresh lands about 500 ms after the tap: 200 ms before closeDrawers(), then 300 ms more.
	 */
	private void onMenuButtonClick(View view) {
		homeMenuLayout.setEnabled(false);
		drawerLayout.postDelayed(() -> {
			closeDrawerThenRefresh();
		}, 200);
		homeMenuLayout.setEnabled(true);
	}

	/**
	 * closeDrawers() runs first and the home fragment is switched 300 ms later. Every drawer action below
	 * uses this same 200 ms + 300 ms staging.
	 */
	private void closeDrawerThenRefresh() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(() -> {
			refreshSpringBoard();
		}, 300);
	}

	private void refreshSpringBoard() {
		switchHomeFragment();
	}

	/**
	 * Opens the cart after the usual 200 ms + 300 ms staging; unlike most rows, no network check
	 * runs at tap time.
	 */
	private void onOrderButtonClick(View view) {
		if (drawerLayout == null) {
			return;
		}
		drawerLayout.postDelayed(() -> {
			closeDrawerForOrder();
		}, 200);
	}

	private void closeDrawerForOrder() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(() -> {
			startOrderFlow();
		}, 300);
	}

	/**
	 * Without price data the network alert is shown instead of the cart.
	 */
	private void startOrderFlow() {
		if (Price.isReady()) {
			openCartOrEmptyCart();
		} else {
			NetworkUtils.checkNetworkAvailableAndAlert(this);
		}
	}

	/**
	 * The network is checked at tap time; offline, the alert is shown and nothing is scheduled.
	 */
	private void onMugsItemClick(View view) {
		if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
			if (drawerLayout == null) {
				return;
			}
			drawerLayout.postDelayed(() -> {
				closeDrawerForMugs();
			}, 200);
		}
	}

	private void closeDrawerForMugs() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(() -> {
			openMugsOffer();
		}, 300);
	}

	/**
	 * A shamrock promotion model takes priority and routes through its deep link; otherwise the
	 * mug upsell link is loaded and the drawer upsell is presented. Tracking runs in both cases.
	 */
	private void openMugsOffer() {
		boolean isExistingUser = AccountManager.isReturningUser();
		McActivityModel actModel = McActivityManager.getShamrockModel(isExistingUser);
		if (actModel != null) {
			McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_shamrock");
			String deepLinkUrl = actModel.getDeepLinkUrl();
			if (!TextUtils.isEmpty(deepLinkUrl)) {
				DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkSource.FACEBOOK);
				openDeepLink(deepLinkUrl);
			}
		} else {
			String deepLinkUrl = UpsellManager.getInstance().loadUpsellData(ProductType.MUG);
			// The mug path registers the link under the OTHERS source and presents the drawer
			// upsell directly, without going through openDeepLink.
			DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkSource.OTHERS);
			DeepLinkManager.sharedController().presentUpsell(this, UpsellSource.PCU_FROM_DRAWER);
		}
		McMenuTracking.ampTrackMcABDrawerClick(McHomeActions.getMcType());
		TrackerHelper.sendTaplyticsView(this, "Mugs from Drawer");
		TrackerHelper.sendView(this, "Mugs from Drawer");
		trackDeepLinkItemView(EventType.ItemClick, ProductType.MUG.getValue(), "");
	}

	private void onMagnetItemClick(View view) {
		if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
			if (drawerLayout == null) {
				return;
			}
			drawerLayout.postDelayed(() -> {
				closeDrawerForMagnet();
			}, 200);
		}
	}

	private void closeDrawerForMagnet() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(() -> {
			openMagnetOffer();
		}, 300);
	}

	/**
	 * The "mcmagnet_bday" promotion model is tried first; without it the magnet upsell link is
	 * loaded and presented from the drawer.
	 */
	private void openMagnetOffer() {
		McActivityModel actModel = McActivityManager.getInstance().getActivityModel("mcmagnet_bday");
		if (actModel != null) {
			String deepLinkUrl = actModel.getDeepLinkUrl();
			if (!TextUtils.isEmpty(deepLinkUrl)) {
				DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkSource.FACEBOOK);
				openDeepLink(deepLinkUrl);
			}
		} else {
			String deepLinkUrl = UpsellManager.getInstance().loadUpsellData(ProductType.MAGNET);
			DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkSource.OTHERS);
			DeepLinkManager.sharedController().presentUpsell(this, UpsellSource.PCU_FROM_DRAWER);
		}
		TrackerHelper.sendTaplyticsView(this, "Magnet from Drawer");
		TrackerHelper.sendView(this, "Magnet from Drawer");
		trackDeepLinkItemView(EventType.ItemClick, ProductType.MAGNET.getValue(), "");
	}

    private void onCanvasMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;

            drawerLayout.postDelayed(() -> dismissDrawerForCanvas(), 200);

        }
    }

    private void dismissDrawerForCanvas(){
        drawerLayout.closeDrawers();

        // Scheduled after closeDrawers() returns, so the launch runs 300 ms after it, or 500 ms after the
        // tap.
        drawerLayout.postDelayed(()->launchCanvasFromDrawer(), 300);
    }

    /**
     * Turns off the McRib Deluxe state and routes the Deluxe model's link; with no model or an
     * empty link only the tracking runs.
     */
    private void launchCanvasFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_deluxe");

        McActivityModel mcModel = McActivityManager.getMcRibDeluxeModel();
        McRibDeluxeUpsellState.getInstance().setMcEnabled(false);

        if (mcModel != null) {
            String deepLink = mcModel.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }
        }



        AmplitudeTracker.mcCanvasDrawerClick();
        TrackerHelper.sendTaplyticsView(this, "Canvas from Drawer");
        TrackerHelper.sendView(this, "Canvas from Drawer");
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.CANVAS_SHIP.getValue(), "");
    }

    private void onRibDeluxeMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;

            drawerLayout.postDelayed(() -> dismissDrawerForRibDeluxe(), 200);
        }
    }

    private void dismissDrawerForRibDeluxe(){
        drawerLayout.closeDrawers();

        drawerLayout.postDelayed(()-> launchRibDeluxeFromDrawer(), 300);
    }

    /**
     * Uses the current MC activity model; with none, only the first drawer click event is sent.
     */
    private void launchRibDeluxeFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), null);
        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);

        if (model != null) {
            String deepLink = model.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink)) {
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                openDeepLink(deepLink);
            }

            McMenuTracking.ampTrackMcMenuDrawerClick();
            TrackerHelper.sendTaplyticsView(this,model.getActivityName() + " from Drawer");
            TrackerHelper.sendView(this,model.getActivityName() + " from Drawer");
            trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, model.getActivityName(), null);
        }
    }

    private void onBlanketMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForBlanket(), 200);
        }
    }

    private void dismissDrawerForBlanket(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> launchBlanketFromDrawer(), 300);
    }

    private void launchBlanketFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcblanket");

        // The blanket drawer notice is switched off on every launch, whether or not a model
        // exists.
        McActivityModel mcModel = McActivityManager.getMcBlanketModel();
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
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.BLANKET.getValue(), "");
    }

    private void onMaskMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForMask(), 200);
        }
    }

    private void dismissDrawerForMask(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> launchMaskFromDrawer(), 300);
    }

    private void launchMaskFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcmask");

        // Two promotion ids are tried in order; the second is used only when the first has no
        // model.
        McActivityModel mcModel = McActivityManager.getInstance().getActivityModel("mcmask_2006");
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
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.MASK.getValue(), "");
    }


    private void onNotebookMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForNotebook(), 200);
        }
    }

    private void dismissDrawerForNotebook(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> launchNotebookFromDrawer(), 300);
    }

    private void launchNotebookFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcnotebook");

        // Only the "mcnotebook_2105" model is used; tracking reports the item as a journal.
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
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.JOURNAL.getValue(), "");
    }

    private void onPopSocketMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForPopSocket(), 200);
        }
    }

    private void dismissDrawerForPopSocket(){
        drawerLayout.closeDrawers();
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
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.POPSOCKET.getValue(), "");
    }

    private void onPillowMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForPillow(), 200);
        }
    }

    private void dismissDrawerForPillow(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> launchPillowFromDrawer(), 300);
    }

    private void launchPillowFromDrawer(){
        McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_mcdreamy");

        // The pillow item uses the Dreamy AB-test model and clears the Dreamy drawer notice.
        McActivityModel mcModel = McActivityManager.getMcDreamyABTestModel();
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
        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.PILLOW.getValue(), "");
    }

    /**
     * The first tap schedules the launch and sets clickEnabled false; further taps only keep it
     * false until the launch finishes or the activity resumes.
     */
    private void onHolidayCardMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if (drawerLayout == null) return;
            if (clickEnabled) drawerLayout.postDelayed(() -> dismissDrawerForHolidayCard(), 200);
            clickEnabled = false;
        }
    }

    private void dismissDrawerForHolidayCard(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> launchHolidayCardFromDrawer(), 300);
    }

    /**
     * Sets up an upsell session for the holiday card from the drawer, adds the default shipping
     * address when logged in, then opens the card screen if the promo page was already shown, or
     * the full-screen promo page otherwise.
     */
    private void launchHolidayCardFromDrawer(){
        UpsellSession.getInstance().enterUpsellMode();

        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DRAWER);
        UpsellSession.getInstance().setProductAndOrder(ProductType.HOLIDAY_CARD, null);
        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.drawer_holidaycard);

        if (AccountManager.hasLogin()) {
            if (AccountManager.getAddressBook().getDefaultAddress() != null) {
                ShippingAddress address = AccountManager.getAddressBook().getDefaultAddress();
                if (address != null) {
                    UpsellSession.getInstance().setShippingAddress(address);
                }
            }
        }

        // The listener only acts when My Deals closes, passing false to proceedAfterCheckout.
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

        trackDeepLinkItemView(AnalyticsManager.EventType.ItemClick, ProductType.HOLIDAY_CARD.getValue(), "");

        // Re-enables the holiday card row once its screen has been started.
        clickEnabled = true;


    }

    /**
     * The click is recorded at tap time, before the delayed close.
     */
    private void onRewardsMenuClick(View view) {
        if (drawerLayout == null) return;
        RewardsManager.getInstance().markDrawerRewardClicked();
        drawerLayout.postDelayed(() -> dismissDrawerForRewards(), 200);
    }

    private void dismissDrawerForRewards(){
        drawerLayout.closeDrawers();

        drawerLayout.postDelayed(()-> openRewardsAfterClose(), 300);
    }

    private void openRewardsAfterClose(){
        openRewards();
    }


    private void onMyOrdersMenuClick(View view) {
        if (NetworkUtils.checkNetworkAvailableAndAlert(this)) {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForMyOrders(), 200);
        }
    }

    private void dismissDrawerForMyOrders(){
        // Unlike the other entries, closeDrawers() is not called before this delay. It runs inside
        // showMyOrdersFragment, 500 ms after the tap.
        drawerLayout.postDelayed(() -> showMyOrdersFragment(), 300);
    }

    private void showMyOrdersFragment(){
        drawerLayout.closeDrawers();

        // A new list on every open: the list loads its orders once, when its page is made, and an
        // open while it is shown (back from an order started on it) only showed the old one.
        myOrdersFragment = MyOrdersFragment.newInstance(null, "from_my_orders", null);

        showFragment(myOrdersFragment);
        setTitle(getResString(com.zalrolix.fpfr.R.string.TITLE_MY_ORDERS));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * The click is recorded at once; opening is debounced by clickEnabled, which stays false until
     * onResume sets it again.
     */
    private void onPcuMenuClick(View view) {
        if (drawerLayout == null) return;
        MyDealsUpsellManager.getInstance().markDrawerMyDealsClicked();
        if (clickEnabled) drawerLayout.postDelayed(() -> openPcuFromDrawer(), 200);
        clickEnabled = false;
    }

    private void openPcuFromDrawer() {
        // Here closeDrawers() and opening My Deals share one callback, 200 ms after the tap, with no second
        // delay.
        drawerLayout.closeDrawers();
        UpsellManager.removePCUDeeplinkFromNormalWorkflow();

        // My Deals callbacks route back here: a trigger resets the facade session, checkout
        // completes the upsell order, and close or purchase both hand over to proceedAfterCheckout
        // with the given flag.
        MyDealsUpsellManager.getInstance().openMyDeals(this, new MyDealsStatus.StatusListener() {
            @Override
            public void onTrigger(MyDealsStatus.TriggerType triggerType, MyDealsStatus.DeepLinkParam deepLinkParam) {
                MyDealsFacade.getInstance().resetSession();
            }

            @Override
            public void onCheckout(FragmentActivity activity) {
                MyDealsUpsellManager.getInstance().completeUpsellOrder((Activity) activity, (MyDealsStatus.CompletionType) null);
            }

            @Override
            public void onCheckout(boolean isPurchased) {
                MyDealsUpsellManager.getInstance().proceedAfterCheckout(StartActivity.this, isPurchased);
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
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> showAccountSettings(), 300);
    }

    /**
     * Serves both the login and sign-out rows: logged in, it logs out at once with no drawer
     * delay; logged out, it opens email sign-in after the usual staging. A fast double click is
     * ignored.
     */
    private void onLogoutClick(View view) {
        if (JsonUtils.isFastDoubleClick()) return;

        if (AccountManager.hasLogin()) {
            // Logout
            AccountManager.logoutByUser();

            // Start request merge
            List<String> types = new ArrayList<>();
            // After logout, AB, activity, register and preferences data are fetched again in one
            // merged request with no callback.
            types.add("ab");
            types.add("activity");
            types.add("register");
            types.add("preferences");
            MergeApiClient.getInstance().fetchMergedData(true, false, types, null);

            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);

            // refresh logout state
            refreshDrawerState(false);

            // If My Orders is currently showing, go back to Home
            if (myOrdersFragment != null && myOrdersFragment.isVisible() && homeFragment != null) {
                switchHomeFragment();
            }

            if (changePasswordFragment != null && changePasswordFragment.isVisible() && homeFragment != null) {
                switchHomeFragment();
            }
        } else {
            if(drawerLayout == null) return;
            drawerLayout.postDelayed(() -> dismissDrawerForSignIn(), 200);
        }
    }

    private void dismissDrawerForSignIn(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> openEmailSignIn(), 300);
    }

    private void openEmailSignIn(){
        NavigationUtils.SignWithEmail(this, this);
    }

    /**
     * Opens Invite & Earn after the usual staging; logged-out users get the sign-up dialog
     * instead.
     */
    private void onAccountMenuClick(View view) {
        if(drawerLayout == null) return;
        drawerLayout.postDelayed(() -> dismissDrawerThenRun(), 200);
    }

    private void dismissDrawerThenRun(){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> onInviteAndEarnDrawerClick(), 300);
    }

	// Invite & Earn
	private void onInviteAndEarnDrawerClick() {
		HomeFragment.trackHomeInviteScreen("click_invite_and_earn", "drawer");
		if (AccountManager.hasLogin()) {
			showInviteAndEarn("drawer");
		} else {
			showInviteDialog();
		}
	}

	// Welcome & Faq
	private void onWelcomeClick(View view) {
		if (drawerLayout == null)
			return;
		// Every drawer entry uses two delays: 200 ms before closeDrawers() on the drawer, then another 300 ms
		// before the target runs. The page or activity therefore opens about 500 ms after the tap.
		drawerLayout.postDelayed(this::closeDrawerForWelcome, 200);
	}

	private void closeDrawerForWelcome() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::startWelcomeActivity, 300);
	}

	/**
	 * displaywelcome is true here, unlike the launch-time start in homeLaunchRunnable, and no
	 * result is requested, so onActivityResult does not run for it.
	 */
	private void startWelcomeActivity() {
		Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("displaywelcome", true);
		intent.putExtras(bundle);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
	}

	private void onFaqClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForFaq, 200);
	}

	private void closeDrawerForFaq() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::showFaq, 300);
	}

	/**
	 * A new FAQ page instance is made for each open.
	 */
	private void showFaq() {
		faqFragment = PrivacyTermsFragment.newInstacne(StartActivity.this, 0);
		showFragment(faqFragment);
		setTitle(getResString(R.string.FAQs));
	}

	// Feedback
	private void onFeedbackClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForFeedback, 200);
	}

	private void closeDrawerForFeedback() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::openFeedbackFromDrawer, 300);
	}

	private void openFeedbackFromDrawer() {
		showFeedbackFragment();
	}

	// Rate
	private void onRateClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		try {
			if (drawerLayout == null)
				return;
			drawerLayout.postDelayed(this::closeDrawerForRate, 200);
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}

	private void closeDrawerForRate() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::showRateDialog, 300);
	}

	private void showRateDialog() {
		// Of the five dialog callbacks, only handleFeedback() does anything: it opens the feedback
		// page. The other callbacks are left empty.
		RateMeMaybe rateDialog = new RateMeMaybe(StartActivity.this, true);
		rateDialog.setDialogMessage(LocaleUtils.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
		rateDialog.setDialogTitle(LocaleUtils.getString(R.string.DLG_TITLE_RATE_ASK));
		rateDialog.setPositiveBtn(LocaleUtils.getString(R.string.BTN_RATE));
		rateDialog.setNegativeBtn(LocaleUtils.getString(R.string.BTN_NO_THANKS));
		rateDialog.setNeutralBtn(LocaleUtils.getString(R.string.BTN_LATER));
		rateDialog.setAdditionalListener(new RateMeMaybe.OnRMMUserChoiceListener() {
			@Override
			public void handlePositive() {
			}

			@Override
			public void handleNeutral() {
			}

			@Override
			public void handleNegative() {
			}

			@Override
			public void handleFeedback() {
				showFeedbackFragment();
			}

			@Override
			public void handleCancel() {
			}
		});
		// forceShow is used here, unlike the run() call in initUi.
		rateDialog.forceShow();
	}

	// Home link
	private void onHomeLinkClick(View view) {
		AmplitudeTracker.PADrawerrTapped();
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForHomeLink, 200);
	}

	private void closeDrawerForHomeLink() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::openJallatorSite, 300);
	}

	/**
	 * Opens the locale's site link in an external handler; a missing handler is reported.
	 */
	private void openJallatorSite() {
		String url = LocaleUtils.getString(R.string.LINK_JALLATOR_COM);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}

	// SITE_LINK
	private void onSiteLinkClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForSiteLink, 200);
	}

	private void closeDrawerForSiteLink() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::openSiteLink, 300);
	}

	/**
	 * Uses the same LINK_JALLATOR_COM string as openJallatorSite.
	 */
	private void openSiteLink() {
		String url = LocaleUtils.getString(R.string.LINK_JALLATOR_COM);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}

	// STI_LINK
	private void onStiLinkClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForStiLink, 200);
	}

	private void closeDrawerForStiLink() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::openStiLink, 300);
	}

	private void openStiLink() {
		String url = LocaleUtils.getString(R.string.LINK_STI);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}

	// Settings
	private void onSettingsClick(View view) {
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForSettings, 200);
	}

	private void closeDrawerForSettings() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::showSettings, 300);
	}

	/**
	 * The settings page is created once and reused.
	 */
	private void showSettings() {
		if (settingsFragment == null)
			settingsFragment = new SettingsFragment();
		showFragment(settingsFragment);
		setTitle(getResString(R.string.TXT_SETTINGS));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	// Imprint
	private void onImprintClick(View view) {
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForImprint, 200);
	}

	private void closeDrawerForImprint() {
		drawerLayout.closeDrawers();
		drawerLayout.postDelayed(this::showImprint, 300);
	}

	/**
	 * isImprintScreen is set before showFragment so the imprint row, not a plain WebViewFragment
	 * key, is highlighted.
	 */
	private void showImprint() {
		webViewFragment = WebViewFragment.newInstacne(StartActivity.this, -1, UrlConfig.urlImprint(), false);
		isImprintScreen = true;
		showFragment(webViewFragment);
		setTitle(LocaleUtils.getString(R.string.TXT_IMPRINT));
	}

	// Binds the drawer items to their badges
	private void initBadgeViews() {
		// Each binder pairs a drawer container with its notice image; the notice fields come from
		// initUi, so before it runs they are null here.
		com.alnoro.jallator.workflow.pages.home.view.PBSpringboardView pbDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.PBSpringboardView(photoBookLinkContainer, photoBookNotice);
		SpringBoardLinkBinder.create(pbDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.PTSpringboardView ptDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.PTSpringboardView(photoTileLinkContainer, photoTilesNotice);
		SpringBoardLinkBinder.create(ptDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.InkDrawerItem inkDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.InkDrawerItem(inkLinkContainer, inkNotice);
		SpringBoardLinkBinder.create(inkDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.FcDrawerItem fcDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.FcDrawerItem(freePrintCardLinkContainer, freePrintCardNotice);
		SpringBoardLinkBinder.create(fcDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.GiftSpringboardItem giftDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.GiftSpringboardItem(giftLinkContainer, giftNotice);
		SpringBoardLinkBinder.create(giftDrawerItem).bind();
	}

	/**
	 * Reports whether the item was tapped on the springboard, using the flags onSpringBoardClick
	 * stores; a null or unknown container gives false.
	 */
	private boolean isNewBadgeShown(ViewGroup parent) {
		if (parent == null)
			return false;

		switch (parent.getId()) {
		case R.id.sliding_menu_freeprint_card_link_container:
			return PreferenceStore.instance().getBoolean("key_new_fc", false);
		case R.id.sliding_menu_freeprint_ink_link_container:
			return PreferenceStore.instance().getBoolean("key_new_ink", false);
		case R.id.sliding_menu_gift_link_container:
			return PreferenceStore.instance().getBoolean("key_clicked_gift", false);
		case R.id.sliding_menu_photobook_link_container:
			return PreferenceStore.instance().getBoolean("key_new_pb", false);
		case R.id.sliding_menu_phototile_link_container:
			return PreferenceStore.instance().getBoolean("key_new_pt", false);
		}
		return false;
	}

	/**
	 * Reads the "seen in drawer" flags that dismissNotice writes when the drawer opens with the
	 * notice visible.
	 */
	private boolean isBadgeSeen(ViewGroup itemGroup) {
		if (itemGroup == null)
			return false;

		switch (itemGroup.getId()) {
		case R.id.sliding_menu_freeprint_card_link_container:
			return PreferenceStore.instance().getBoolean("key_seen_in_drawer_fc", false);
		case R.id.sliding_menu_freeprint_ink_link_container:
			return PreferenceStore.instance().getBoolean("key_seen_in_drawer_ink", false);
		case R.id.sliding_menu_gift_link_container:
			return PreferenceStore.instance().getBoolean("key_seen_in_drawer_gift", false);
		case R.id.sliding_menu_photobook_link_container:
			return PreferenceStore.instance().getBoolean("key_seen_in_drawer_pb", false);
		case R.id.sliding_menu_phototile_link_container:
			return PreferenceStore.instance().getBoolean("key_seen_in_drawer_pt", false);
		}
		return false;
	}

	/**
	 * Badge decision for a link row: hidden when the item is switched off, the app is installed,
	 * or the row is not attached in Price data; otherwise shown until the drawer has shown it once
	 * or the item was tapped. Logged out, or with no badge view, nothing changes.
	 */
	private void updateBadge(ViewGroup itemGroup, ImageView badge, boolean isShowing, boolean isInstalled) {
		if (!AccountManager.hasLogin())
			return;

		if (badge == null)
			return;

		if (!isShowing) {
			badge.setVisibility(View.GONE);
			return;
		}

		if (isInstalled) {
			badge.setVisibility(View.GONE);
			return;
		}

		// The row's tag must be set; it names the item checked by Price.isDrawerItemAttached.
		if (!Price.isDrawerItemAttached(itemGroup.getTag().toString())) {
			badge.setVisibility(View.GONE);
			return;
		}

		// Trace: not seen and never tapped shows the badge; seen, or tapped on the springboard,
		// hides it.
		if (!isBadgeSeen(itemGroup)) {
			badge.setVisibility(View.VISIBLE);
			if (!isNewBadgeShown(itemGroup)) {
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.GONE);
			}
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/*
	 * Shows the account settings (change password) page
	 */
	public void showAccountSettings() {
		// The account settings page is created once and reused.
		if (changePasswordFragment == null)
			changePasswordFragment = ChangePasswordFragment.newInstacne(StartActivity.this);
		showFragment(changePasswordFragment);
		setTitle(getResString(R.string.account_settings));
		if (getSupportActionBar() != null)
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Show account settings page when activity is ready
	 */
	public void showAccountSettingsWhenReady() {
		// Until initUi has run, no transition is in progress and the window has focus, the call is
		// retried every 500 ms with no limit.
		if (!initialized || isTransitioning || !hasWindowFocus()) {
			// Retry after activity is ready using Handler
			mainHandler.postDelayed(this::retryShowAccountSettings, 500);
			return;
		}
		// Activity is ready, show the page immediately
		if (changePasswordFragment == null)
			changePasswordFragment = ChangePasswordFragment.newInstacne(StartActivity.this);
		showFragment(changePasswordFragment);
		setTitle(getResString(R.string.account_settings));
		if (getSupportActionBar() != null)
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Mark deep link jump as completed
		if (DeepLinkManager.sharedController().getCurrentDeepLink() != null
				&& DeepLinkManager.sharedController().getJumpType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS) {
			DeepLinkManager.sharedController().markJumped();
			DeepLinkManager.sharedController().saveDeepLinks();
		}
	}

	/**
	 * Retry showing account settings (called by Handler)
	 */
	private void retryShowAccountSettings() {
		showAccountSettingsWhenReady();
	}

	private void openCartOrEmptyCart() {
		// Clears the upsell source, then opens the empty cart screen when no photos are placed, or
		// the address book step otherwise.
		UpsellManager.getInstance().resetUpsellSource(); // Reset upsell source
		if (Cart.getInstance() == null || !Cart.getInstance().hasPhotosPlaced()) {
			Intent intent = new Intent(this, EmptyShoppingCartActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else {
			AccountManager.getAddressBook().open(this);
		}
	}

	public void refreshHome() {
		// Returns to the home page and rebinds the drawer.
		switchHomeFragment();
		bindClickListeners();
	}

	/**
	 * Show invite and earn page
	 */
	public void showInviteAndEarn(String from) {
		if (inviteFragment == null)
			inviteFragment = FBYInviteAndEarnFragmentB.newInstacne(RewardsManager.EntryPoint.DRAWER);

		Bundle bundle = inviteFragment.getArguments();
		if (bundle == null)
			bundle = new Bundle();

		if (!TextUtils.isEmpty(from))
			bundle.putString("fromPage", from);
		showFragment(inviteFragment);
		setTitle(getResString(R.string.TXT_TITLE_INVITE_AND_EARN));
		if (getSupportActionBar() != null)
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public void showInviteDialog() {
		int title = R.string.INVITE_EARN_MESSAGE_TITLE;
		int body = R.string.INVITE_EARN_MESSAGE_BODY;
		// Price decides between rewards and invite wording; the sign-up button opens
		// SigninActivity on its first page.
		if (Price.isShowRewardsOrInviteEarnMessage()) {
			title = R.string.REWARDS_MESSAGE_TITLE;
			body = R.string.IREWARDS_MESSAGE_BODY;
		}

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
				.setPositiveButton(R.string.TXT_SIGN_UP, this::onSignUpClick)
				.setNegativeButton(R.string.TXT_NO_THANKS, null).create();
		dialog.show();
		// On API 23 and above the message uses the simple break strategy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TextView bodyView = (TextView) dialog.findViewById(android.R.id.message);
			if (bodyView != null)
				bodyView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		}
	}

	private void onSignUpClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(StartActivity.this, SigninActivity.class);
		intent.putExtra("SelectPage", 0);
		SigninActivity.isSignInFlowActive = true;
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void showFeedbackFragment() {
		if (feedbackFragment == null)
			feedbackFragment = new FeedbackQuestionTempFragment();
		showFragment(feedbackFragment);
		setTitle(getResString(R.string.contact_us));
		if (getSupportActionBar() != null)
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Show feedback page when activity is ready
	 */
	public void showFeedbackWhenReady() {
		// Retries every 500 ms until the same readiness conditions as showAccountSettingsWhenReady
		// hold, then shows feedback.
		if (!initialized || isTransitioning || !hasWindowFocus()) {
			mainHandler.postDelayed(this::showFeedbackWhenReady, 500);
			return;
		}
		showFeedbackFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Back from any non-home page returns home and is consumed; on the home page it falls
			// through to the default handling. Any exception is printed and also falls through.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (shouldUseHomeAnimator()) {
					if (!currentHomeFragment.isVisible()) {
						switchHomeFragment();
						return true;
					}
				} else {
					if (!homeFragment.isVisible()) {
						switchHomeFragment();
						return true;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				// The menu key always runs closeDrawers() on the drawer and is consumed.
				drawerLayout.closeDrawers();
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}

	// Handles the action bar items of the home screen
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon opens the welcome screen and finishes this activity.
		if (item.getItemId() == android.R.id.home)
			openWelcome();
		else if (item.getItemId() == R.string.navigate_cart) {
			refreshOrderState();
		} else if (item.getItemId() == R.string.navigate_share) {
			Intent intent = new Intent(this, FBYInviteAndEarnActivity.class);
			intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if (item.getItemId() == R.id.navigate_next) {
			if (settingsFragment != null)
				settingsFragment.onOptionsItemSelected(item);
		} else if (item.getItemId() != R.id.navigate_next) {
			return NavigationUtils.CommangMenuOperation(this, this, 0, item);
		}
		return true;
	}

	/**
	 * With an animator home in use, it reinstalls a home that no longer matches the AB test or
	 * shows the current one; otherwise it shows the default home. The title is cleared either way,
	 * so the branding and Begin return.
	 */
	private void switchHomeFragment() {
		if (shouldUseHomeAnimator() && currentHomeFragment != null) {
			if (!isHomeFragmentCurrent()) {
				currentHomeFragment = getHomeFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, currentHomeFragment)
						.commit();
				currentFragment = currentHomeFragment;
			} else {
				showFragment(currentHomeFragment);
			}
		} else {
			showHomeFragment();
		}
		setTitle(null);
	}

	private void showHomeFragment() {
		// Clearing both animator references makes the next animator refresh build a new home. The
		// default home is created and committed on first use and shown through showFragment after
		// that.
		combineHomeFragment = null;
		currentHomeFragment = null;

		if (homeFragment == null) {
			homeFragment = new HomeFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commit();
			currentFragment = homeFragment;
		} else {
			showFragment(homeFragment);
			setTitle(null);
		}
	}

    /**
     * Open Rewards Controller
     */
    public void openRewards() {
        // Requires the network. When the rewards screen is enabled, a welcome activity is started
        // first, and the rewards page is shown in the home container either way.
        if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
            return;

        if (RewardsManager.getInstance().isRewardsScreenEnabled()) {
            Intent intent = new Intent(StartActivity.this, MyRewardsWelcomeActivity.class);
            intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
            // FLAG_ACTIVITY_NO_HISTORY keeps the rewards welcome off the back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

        if (rewardsFragment == null) {
            rewardsFragment = MyRewardsFragment.newInstance(RewardsManager.EntryPoint.DRAWER, null);
        }
        showFragment(rewardsFragment);
        setTitle(getResString(R.string.TXT_REWARDS));
        adjustBrandingReward();
        if (getSupportActionBar() != null)
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Starts the welcome screen with a slide and finishes this activity.
     */
    private void openWelcome() {
        Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Every configuration change locks the activity to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Uses the last checkOrder response: it returns true only when the response reports both
     * result and duplicateOrder, and then tracks the duplicate, navigates back and opens the order
     * summary when an order id is present. Progress markers go to UserPreferences, and the finally
     * block clears the order-check flags on every path.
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
                            String vendorOrderId = checkOrderResponse.optString("orderID");
                            // optString returns "" for a missing key, so without an id no summary
                            // opens, yet the case still counts as handled.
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

            try {
                // The response is consumed here, so the next call returns false until a new check
                // arrives, and the pending checkout flag is cleared.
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

    public void refreshOrderState() {
        // While a check runs, the request is recorded for the callback to replay; otherwise a
        // duplicate order takes priority over opening the cart.
        if (checkingOrder) {
            activityStarted = true;
            return;
        }

        if (processDuplicateOrder()) {
            return;
        }

        openCartOrEmptyCart();
    }

    public void showOrderHistoryLoading() {
        // Shows the shared progress dialog and registers orderLoadFinishedReceiver; if the dialog
        // is already showing, nothing is registered again.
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
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setRewardsBadgeVisibility(int visibility) {
        // VISIBLE is applied only if rewards were not yet seen in the drawer; any other value is
        // applied directly. The rewards icon is refreshed while the row shows.
        if (rewardsNotice != null) {
            if (visibility == View.VISIBLE) {
                if (!RewardsManager.getInstance().isSeenInDrawer()) {
                    rewardsNotice.setVisibility(visibility);
                }
            } else {
                rewardsNotice.setVisibility(visibility);
            }
        }
        if (rewardsLayout != null && rewardsLayout.getVisibility() == View.VISIBLE) {
            RewardsManager.getInstance().setDrawerIcon(rewardsIcon);
        }
    }

    private void updateHolidayCard() {
        // Shows the holiday card row with its preference-driven title when allowed, then refreshes
        // the My Deals row.
        if (holidayCartLayout != null) {
            if (AccountManager.shouldShowHolidayCard()) {
                holidayCartLayout.setVisibility(View.VISIBLE);
                String titleName = PreferencesRepository.getNameForHCPCU();
                holidayCartText.setText(titleName);
            } else {
                holidayCartLayout.setVisibility(View.GONE);
            }
        }
        updateMyDealsDrawer();
    }

    private void updateHolidayCardStyle() {
        // Without a holiday card order this year the row uses the red icon and highlight colour;
        // Price colours then override these, and the badge is updated.
        if (holidayCartLayout != null) {
            if (!AccountManager.hasPlacedHolidayCardOrderThisYear()) {
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts_red);
                holidayCartText.setTextColor(getResources().getColor(R.color.holidaycard_draw_text));
            } else {
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts);
                holidayCartText.setTextColor(Color.BLACK);
            }
            applyDrawerItemColor("holidaycard", true, holidayCartText, holidayCartIcon);
        }
        updateHolidayBadge();
    }

    private void updateHolidayBadge() {
        // The badge shows only for a logged-in user while the first-open flag is still true.
        if (holidayCartLayout != null) {
            if (AccountManager.shouldShowHolidayCard()) {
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
        // During an MC activity only the MC row can show, and only when a free upsell exists;
        // every product row is hidden. Otherwise the MC row is hidden and each product row follows
        // its own free upsell, with its title from Price.
        if (McActivityManager.getInstance().isMcActivity()) {
            if (mcMenuLayout != null) {
                McActivityModel activityModel = McActivityManager.getInstance().
                        getActivityModel(null);
                if (UpsellManager.getInstance().hasFreeUpsell(null)) {
                    mcMenuLayout.setVisibility(View.VISIBLE);
                    mcDrawerTitle.setText(activityModel.getLeftDrawerTitle());
                    updateMcMenuNotice(true);
                } else {
                    mcMenuLayout.setVisibility(View.GONE);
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
            if (mcMenuLayout != null) {
                mcMenuLayout.setVisibility(View.GONE);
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
        // Same rule as refreshDrawerState for the My Deals row and its first-seen notice.
        if (myDealsLayout != null) {
            if (UpsellManager.getInstance().shouldShowMyDealsDrawer()) {
                myDealsLayout.setVisibility(View.VISIBLE);
                if (PreferenceStore.instance().getBoolean("is_first_see_drawer_mydeals", true)) {
                    if (myDealsNotice != null)
                        myDealsNotice.setVisibility(View.VISIBLE);
                } else {
                    if (myDealsNotice != null)
                        myDealsNotice.setVisibility(View.GONE);
                }
            } else {
                myDealsLayout.setVisibility(View.GONE);
                if (myDealsNotice != null)
                    myDealsNotice.setVisibility(View.GONE);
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
        // With useMarket, opens the app's store page by package name in a new task and logs when
        // no store app handles it; otherwise hands off to the in-app review helper.
        if (useMarket) {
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

    /**
     * Asks the server whether the last checkout cart produced an order. The cart id comes from the
     * last saved checkout, else from the current cart, which is loaded first if it has no id.
     * checkingOrder is set before the request goes out.
     */
    private void checkLastCartOrder() {
        final String lastOrderCartId = HomeState.getLastCartId();
        String cartId = lastOrderCartId;
        if (TextUtils.isEmpty(cartId)) {
            if (null == Cart.getInstance().getCartId()) {
                Cart.getInstance().loadCart();
            }
            cartId = Cart.getInstance().getCartId();
        }
        checkingOrder = true;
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
                        NavigationTracker.getInstance().track(Cart.getInstance().getCartId(),
                                NavigationTracker.ReorderReason.REASON_DUPLICATED);
                        // reset cart
                        cart.resetCart();
                        // create new cart
                        cart.createNewCart();
                    }
                    String vendorOrderId = json.optString("orderID");
                    if (!TextUtils.isEmpty(vendorOrderId)) {
                        // The purchase is tracked as a normal print order paid by credit card.
                        ProductType productType = ProductType.NORMAL_PRINT;
                        // clear the split
                        Cart.getInstance().resetSplit();
                        // get the order info from the response
                        OrderSummary summary = new OrderSummary();
                        OrderSummary.convertPayResponseToOrderInfo(json, summary);
                        Cart.OrderEntry entry = new Cart.OrderEntry();
                        entry.setOrderInfo(json.toString());
                        entry.setPayMethod("cc");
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

                // The saved cart id is removed and the response stored for processDuplicateOrder
                // before the flag is cleared.
                HomeState.removeLastCartId();
                checkOrderResponse = json;
                checkingOrder = false;
                UserPreferences.getInstance().put("checkOrder-result", "success");
                try {
                    // If the cart was asked for during the check, refreshOrderState runs now;
                    // otherwise only the duplicate check runs.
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
                // On error the dialog closes and the failure is recorded.
                hideLoadingDialog();
                UserPreferences.getInstance().put("checkOrder-result", "failed");
            }
        });
        UserPreferences.getInstance().put("checkOrder-called", "checkOrder-called");
    }

    /**
     * Requests a fresh account record; success redraws the drawer, and failure is reported through
     * AccountManager's result broadcast.
     */
    private void requestAccountUpdate() {
        Logger.d("remaincount", "updateAccountInfoAsync--->m_retryTimes_getAccountInfo = " + pendingCount);

        AccountManager.requestUpdate(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                updateAccountDrawer();
            }

            @Override
            public void onError(JSONObject json) {
                AccountManager.broadcastResultOfUpdateAccountInfo(false);
            }
        });
    }

    /**
     * Redraws the free-count area and the product and link rows. The count frame width follows the
     * number's digits: 7 gives 32 dp with a -62 dp margin, 42 gives 62 dp with -22 dp, 150 gives
     * 98 dp with -6 dp. Any exception is printed and broadcast as a failed update.
     */
    private void updateAccountDrawer() {
        try {
            if (AccountManager.hasLogin() && remainingCountText != null) {
                Typeface font = FontManager.getInstance().getTypeface(R.raw.roboto_light, true);
                if (font != null) {
                    remainingCountText.setTypeface(font);
                }

                int freeCount = AccountManager.getFreeCount();
                if (freeCount > 99) {
                    ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = JsonUtils.dipToPixels(-6);
                    remainingCountFrame.getLayoutParams().width = JsonUtils.dipToPixels(98);
                } else if (freeCount >= 0 && freeCount < 10) {
                    ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = JsonUtils.dipToPixels(-62);
                    remainingCountFrame.getLayoutParams().width = JsonUtils.dipToPixels(32);
                } else {
                    ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = JsonUtils.dipToPixels(-22);
                    remainingCountFrame.getLayoutParams().width = JsonUtils.dipToPixels(62);
                }

                remainingCountText.setText(String.valueOf(freeCount));
                remainingCountText.setVisibility(View.VISIBLE);
                remainingCountProgressBar.setVisibility(View.GONE);
                accountInfoLayout.setGravity(Gravity.CENTER);
            } else {
                // Logged out, the spinner shows in place of the count.
                remainingCountText.setVisibility(View.GONE);
                remainingCountProgressBar.setVisibility(View.VISIBLE);
                accountInfoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }

            updateUpsellDrawerItems();

            updateBadge(photoBookLinkContainer, photoBookNotice, Price.showPBLinkInDrawer(), JsonUtils.isPBInstalled(this));
            updateBadge(photoTileLinkContainer, photoTilesNotice, Price.showPTLinkInDrawer(), JsonUtils.isPTInstalled(this));
            updateBadge(giftLinkContainer, giftNotice, Price.showGiftLinkInDrawer(), JsonUtils.isGiftInstalled(this));
            updateCountryLinks();
        } catch (Exception e) {
            e.printStackTrace();
            AccountManager.broadcastResultOfUpdateAccountInfo(false);
        }
    }

    private void updateCountryLinks() {
        // The UK shows only the free print card row and the US only the ink row, each with its
        // badge; other countries hide both.
        if (LocaleUtils.isUK()) {
            inkLinkContainer.setVisibility(View.GONE);
            updateBadge(freePrintCardLinkContainer, freePrintCardNotice, Price.showFCLinkInDrawer(), JsonUtils.isFCUKInstalled(this));
        } else if (LocaleUtils.isUS()) {
            freePrintCardLinkContainer.setVisibility(View.GONE);
            updateBadge(inkLinkContainer, inkNotice, Price.showInkLinkInDrawer(), JsonUtils.isInkUSInstalled(this));
        } else {
            inkLinkContainer.setVisibility(View.GONE);
            freePrintCardLinkContainer.setVisibility(View.GONE);
        }
    }

    public boolean isOnHomeScreen() {
        // Tells whether currentFragment is a home page; animator homes count only while the
        // animator is in use.
        if (shouldUseHomeAnimator()) {
            return currentFragment instanceof HomeAnimatorFragment || currentFragment instanceof HomeFragment || currentFragment instanceof HomeCombineFragment;
        } else {
            return currentFragment instanceof HomeFragment || currentFragment instanceof HomeCombineFragment;
        }
    }

    // Bolds the tab of the given fragment and resets the other tabs to the normal style.
    private void highlightTab(String homeFragmentTag) {
        if (TextUtils.isEmpty(homeFragmentTag) || menuItemIdByFragment == null) {
            return;
        }

        Integer homeId = menuItemIdByFragment.get(homeFragmentTag);
        if (homeId != null) {
            ViewGroup tabLayout  = findViewById(homeId);
            // Only the row's first TextView is bolded, and the row's background darkened.
            for(int i=0; tabLayout != null && i<tabLayout.getChildCount(); i++) {
                View child = tabLayout.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(Typeface.DEFAULT_BOLD);
                    tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_colors_page_background_dark));
                    break;
                }
            }
            for(int i=0; i < menuItemIdByFragment.size(); i++){
                String tag = menuItemIdByFragment.keyAt(i);
                if (!TextUtils.isEmpty(tag) && !TextUtils.equals(homeFragmentTag, tag)) {
                    Integer menuId = menuItemIdByFragment.valueAt(i);
                    if (menuId != null) {
                        ViewGroup tabContainer = findViewById(menuId);
                        for(int j = 0; tabContainer != null && j<tabContainer.getChildCount(); j++) {
                            View child = tabContainer.getChildAt(j);
                            if (child instanceof TextView) {
                                TextView textView = (TextView) child;
                                // A row is reset until a TextView already in the default face is
                                // met; that row counts as not highlighted and the scan of it
                                // stops.
                                if(textView.getTypeface() != Typeface.DEFAULT) {
                                    tabContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                                    textView.setTypeface(Typeface.DEFAULT);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private void clearSharedState() {
        // Only region detection runs here; onCreate calls it before any other setup.
        LocaleManager.sharedManager().detectRegion();
    }

    private void tryAutoLogin() {
        // Auto-login runs once after an app version update. It reads credentials from a matching
        // PB app, else PT, sets the install id and locale from what it found, then logs in with
        // the session key or falls back to FC, gift and ink credentials. Every path ends in
        // onLoginResult.
        if (PurpleRainApp.getLastInstance().isVersionUpdated()) {
            Logger.d("StartActivity", "checkAutoLogin");
            // Marked at once so later launches of the same version skip the check.
            PurpleRainApp.getLastInstance().markVersionUpdated();

            PackageMatch packageMatchPB = PackageMatch.getMatchedPBPackage(LocaleManager.sharedManager(), PurpleRainApp.getLastInstance());
            PackageMatch packageMatchPT = PackageMatch.getMatchedPTPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchFC = PackageMatch.getMatchedFCPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchGift = PackageMatch.getMatchedGiftPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchInk = PackageMatch.getMatchedInkPackage(PurpleRainApp.getLastInstance());

            String loginType = "pb";
            String sessionKey = null;
            String country = null;
            String language = null;
            String instalId = null;

            if (packageMatchPB.context != null) {
                PackageInfoReader reader = new PackageInfoReader(packageMatchPB).withContext(PurpleRainApp.getLastInstance());
                instalId = reader.getInstallId();
                sessionKey = reader.getSessionKey();
                country = reader.getCountry();
                language = reader.getLanguage();
            }

            // PB data is kept only when both its session key and install id are present; otherwise
            // PT is read, and its values replace PB's when a PT app matches.
            if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(instalId)) {
                // pb credentials are complete
            } else {
                loginType = "pt";
                if (packageMatchPT.context != null) {
                    PackageInfoReader reader = new PackageInfoReader(packageMatchPT).withContext(PurpleRainApp.getLastInstance());
                    instalId = reader.getInstallId();
                    sessionKey = reader.getSessionKey();
                    country = reader.getCountry();
                    language = reader.getLanguage();
                }
            }

            // The found install id replaces the stored one and is also set as the crash report
            // user id.
            if (!TextUtils.isEmpty(instalId)) {
                Installation.writeInstalledId(instalId, true);
                FirebaseCrashlytics.getInstance().setUserId(instalId);
                AccountManager.setAutoLoginInstallId(instalId);
            }

            // Locale: an FC app forces GB English; a gift or ink app uses the found country or
            // falls back to US English; with none of these, a missing country ends the attempt as
            // a failure.
            if (packageMatchFC.context != null) {
                LocaleManager.sharedManager().setLocale("GB", "en");

            } else if (packageMatchGift.context != null) {
                if (TextUtils.isEmpty(country)) {
                    LocaleManager.sharedManager().setLocale("US", "en");
                } else {
                    LocaleManager.sharedManager().setLocale(country, language);
                }
            } else if (packageMatchInk.context != null) {
                if (TextUtils.isEmpty(country)) {
                    LocaleManager.sharedManager().setLocale("US", "en");
                } else {
                    LocaleManager.sharedManager().setLocale(country, language);
                }
            } else {
                if (TextUtils.isEmpty(country)) {
                    onLoginResult(false);
                    return;
                } else {
                    // "UK" is stored as "GB".
                    if ("UK".equalsIgnoreCase(country)) {
                        country = "GB";
                    }
                    LocaleManager.sharedManager().setLocale(country, language);
                }
            }

            if (TextUtils.isEmpty(sessionKey)) {
                Logger.e("StartActivity", "checkAutoLogin--->sessionkey == null!");
                // Fallback apps are tried in order FC, gift, ink; the first that yields
                // credentials sends the login and ends this method.
                if (tryAutoLoginWithPackage(packageMatchFC, "82", "fc", "AutoLogin.FC")) {
                    return;
                }

                if (tryAutoLoginWithPackage(packageMatchGift, "70", "fg", "AutoLogin.GIFT")) {
                    return;
                }

                if (tryAutoLoginWithPackage(packageMatchInk, "", "ink", "AutoLogin.INK")) {
                    return;
                }

                onLoginResult(false);
            } else {
                Logger.d("StartActivity", "checkAutoLogin--->sessionkey != null");
                final String autoLoginType = loginType;
                AccountManager.tryAutoLogin(loginType, sessionKey, new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The login type property records PB or PT according to the app that
                        // supplied the key.
                        AmplitudeTracker.setUserProperty("LoginType",
                                autoLoginType.equals("pb") ? "AutoLogin.PB" : "AutoLogin.PT");
                        onLoginResult(true);
                    }

                    @Override
                    public void onFailure(JSONObject result) {
                        onLoginResult(false);
                    }
                });
            }

        } else {
            onLoginResult(false);
        }
    }

    private void onLoginResult(boolean success) {
        // On success it refreshes the menu item and drawer and uploads the push token. Success or
        // not, it marks the version pending and asks for merged data, which still waits for
        // attribution.
        if(success) {
            if (menuItem != null){
                if (AccountManager.hasLogin()) {
                    menuItem.setVisible(true);
                }else {
                    menuItem.setVisible(false);
                }
            }

            refreshDrawerState(AccountManager.hasLogin());
            PushTokenUploader.uploadPushTokenDirectly(this);
        }
        PurpleRainApp.appVersionPending = true;
        requestMergedData(false);
    }

    public void requestMergedData(boolean force) {
        // Fetches register, preferences, AB, activity and customer data in one request, only once
        // auto-login has reported and attribution is ready. Trace: if the 2-second timeout calls
        // this while appVersionPending is still false, the request is skipped; onLoginResult later
        // calls again with both flags set.
        MergeApiClient.needRollNewPhotoReminder();
        if (PurpleRainApp.appVersionPending && appsFlyerReady){
            List<String> apis = new ArrayList<>();
            apis.add("register");
            apis.add("preferences");
            apis.add("ab");
            apis.add("activity");
            apis.add("customer");

            MergeApiClient.getInstance().fetchMergedData(true, force, apis, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.d("merge api","onSuccess = " + result);
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("merge api","onFailed = " + error);
                }
            });
        }else {
            Logger.e("merge api","request canceled isAutoLoginDone = " + PurpleRainApp.appVersionPending);
        }
    }

    private boolean tryAutoLoginWithPackage(final PackageMatch packageMatch,
                                            final String brand,
                                            final String platform,
                                            final String eventKey) {
        // Reads stored credentials from a matching FC, gift or ink app and sends a login with
        // them. Returns true once a login was sent, whatever its outcome; false when no app
        // matched or it had neither user nor token.
        if (packageMatch.context == null) {
            return false;
        }

        PackageMatcher packageMatcher = new PackageMatcher();
        packageMatcher.setProvider(new LoginCredentials());

        LoginCredentials credentials = (LoginCredentials)packageMatcher.match(packageMatch, PurpleRainApp.getLastInstance());

        if (credentials == null){
            return false;
        }

        String user  = credentials.getUserId();
        String token = credentials.getToken();

        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(token)){
            return false;
        }

        // Without a token, build one from the brand, the user and the current time in seconds
        if (TextUtils.isEmpty(token)) {
            long time = System.currentTimeMillis() / 1000L;
            // Trace: brand "70", user "abc" and 1234 seconds give the token "70:abc:1234".
            token = TextUtils.concat(brand, ":", user, ":", String.valueOf(time)).toString();
        }

        AccountManager.tryAutoLoginWithFcInfo(platform, token, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AmplitudeTracker.setUserProperty("LoginType", eventKey);
                onLoginResult(true);
            }

            @Override
            public void onFailure(JSONObject result) {
                onLoginResult(false);
            }
        });
        return true;
    }

    private ArrayList<Price.DrawerItem> getDrawerItems() {
        return Price.getDrawerList();
    }

    /**
     * Rebuilds sortMenuLayout in Price's drawer order: free PCU items get new views, other items
     * reuse drawerViews rows matched by tag, and partner rows are filled in or inflated. Each
     * row's last child is made visible, then hidden again on the last visible row; colours are
     * applied at the end.
     */
    private void refreshPartnerApps() {
        try {
            ArrayList<Price.DrawerItem> items = getDrawerItems();
            if (items == null || items.isEmpty()) {
                return;
            }

            // Without the menu layouts only colours are applied.
            if (menuContainer == null || sortMenuLayout == null) {
                applyDrawerItemColors();
                return;
            }

            // The first child of menuContainer is kept and everything after it removed.
            if (menuContainer.getChildCount() > 1) {
                menuContainer.removeViews(1, menuContainer.getChildCount() - 1);
            }

            sortMenuLayout.removeAllViews();

            for (int i = 0; i < items.size(); i++) {
                final Price.DrawerItem item = items.get(i);
                View view = null;
                // Free PCU items open their target as a deep link after the usual 200 ms + 300 ms
                // staging, once the network check passes.
                if (item != null && item.isFreePCUItem()) {
                    final FreePCUDrawerItemView freePCUView = new FreePCUDrawerItemView(this);
                    view = freePCUView;
                    freePCUView.bind(item);
                    freePCUView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this)){
                                if (drawerLayout == null){
                                    return;
                                }else {
                                    drawerLayout.postDelayed(() -> closeDrawerThenOpen(item), 200);
                                }
                            }
                        }

                        private void closeDrawerThenOpen(Price.DrawerItem item){
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(() -> openPartnerApp(item), 300);
                        }

                        private void openPartnerApp(Price.DrawerItem item){
                            String url = item.getTarget_url();
                            if (!TextUtils.isEmpty(url)){
                                DeepLinkManager.sharedController().openDeepLink(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
                                openDeepLink(url);
                            }
                            TrackerHelper.sendTaplyticsView(StartActivity.this, "Free PCU from Drawer");
                            TrackerHelper.sendView(StartActivity.this, "Free PCU from Drawer");
                        }
                    });
                } else {
                    for (int j = 0; j < drawerViews.size(); j++) {
                        View drawerView = drawerViews.get(j);
                        if (item != null
                                && drawerView.getTag() != null
                                && drawerView.getTag().toString().equals(item.getId())) {
                            view = drawerView;
                            break;
                        }
                    }
                }
                // Partner rows are skipped entirely when logged out, so they are not added back to
                // the layout.
                if (item.getId().startsWith("partner_app")) {
                    if (AccountManager.hasLogin()==false) {
                        continue;
                    }

                    // A missing partner row is inflated and added to drawerViews, so the next
                    // rebuild reuses it.
                    if (view == null) {
                        view = LayoutInflater.from(this).inflate(R.layout.drawer_item, sortMenuLayout, false);
                        drawerViews.add(view);
                    }

                    ImageView menuIcon = view.findViewById(R.id.menu_icon);
                    TextView menuText = view.findViewById(R.id.menu_text);
                    ImageView menuNotice = view.findViewById(R.id.menu_notice);
                    if (menuIcon != null && menuText != null && menuNotice != null) {
                        menuNotice.setVisibility(View.GONE);
                        // The icon switches to its "tapped" image once openPartnerApp has stored
                        // the clicked flag for this item.
                        boolean clicked = PreferenceStore.instance().getBoolean("fp_drawer_item_clicked_" + item.getId(), false);

                        ImageLoader.getInstance().loadImage(clicked ? item.getIcon_url_tapped() : item.getIcon_url_new(), menuIcon, null);
                        menuText.setText(item.getText());
                        if (!TextUtils.isEmpty(item.getTextColor())) {
                            menuText.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
                        }
                        if (!TextUtils.isEmpty(item.getIconColor())) {
                            menuIcon.setImageTintList(ColorStateList.valueOf(DeviceUtils.colorWithHexString(item.getIconColor())));
                        }
                    }

                    final StartActivity activity = this;
                    view.setOnClickListener(v -> activity.onPartnerItemClick(item, v));
                    // The tag is set to the item id so the next rebuild and applyDrawerItemColors
                    // find this row.
                    view.setTag(item.getId());
                }
                if (view != null) {
                    try {
                        // A row still in another parent is detached first, since a view can have
                        // only one parent.
                        if (view.getParent() != null) {
                            ViewGroup parentView = (ViewGroup) view.getParent();
                            parentView.removeView(view);
                        }
                        sortMenuLayout.addView(view);

                        ViewGroup itemGroup = (ViewGroup)view;
                        itemGroup.getChildAt(itemGroup.getChildCount() - 1).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Scans from the bottom for the last visible row and hides its last child, so the
                // final row drops it.
                for (int i = sortMenuLayout.getChildCount()-1;i>=0;i--){
                    View child = sortMenuLayout.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE){
                        ViewGroup viewGroup  = (ViewGroup)child;
                        viewGroup.getChildAt(viewGroup.getChildCount()-1).setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            applyDrawerItemColors();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPartnerItemClick(Price.DrawerItem item, View view){
        // Items without a target URL ignore taps; others open after the usual staging.
        String targetUrl = item.getTarget_url();
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }else {
            if (drawerLayout == null){
                return;
            }else {
                drawerLayout.postDelayed(() -> closeDrawerThenOpen(item), 200);
            }
        }
    }

    private void closeDrawerThenOpen(Price.DrawerItem item){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> openPartnerApp(item), 300);
    }

    private void openPartnerApp(Price.DrawerItem item){
        // Stores the clicked flag, opens the target URL in an external handler and reports the
        // click.
        PreferenceStore.instance().setBoolean("fp_drawer_item_clicked_" + item.getId(), true);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(item.getTarget_url()));
        startActivity(browserIntent);
        JallaTorApi.getsInstance().trackDrawerPartnerClick(item.getId(), item.getTarget_url(), new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.d("trackDrawerPartnerClick-onSuccess", result != null ? result.toString() : "");
            }

            @Override
            public void onError(JSONObject error) {
                Logger.d("trackDrawerPartnerClick-onFail", error != null ? error.toString() : "");
            }
        });
    }

    private void checkIntentData(Intent intent) {
        String dataString = intent.getDataString();
        if (dataString == null) {
            return;
        }

    }

    private void trackPartnerImpressions() {
        // For logged-in users, sends one impression record with the name and URL of each partner
        // row; nothing is sent when there are none.
        if (!AccountManager.hasLogin()){
            return;
        }

        ArrayList<Price.DrawerItem> items = getDrawerItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            Price.DrawerItem item = items.get(i);
            if (item.getId().startsWith("partner_app")) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", item.getId());
                    obj.put("url", item.getTarget_url());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(obj);
            }
        }

        if (array.length() > 0) {
            JallaTorApi.getsInstance().trackDrawerPartnerImpression(array, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.d("trackDrawerPartnerImpression-onSuccess", result != null ? result.toString() : "");
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("trackDrawerPartnerImpression-onFailed", error != null ? error.toString() : "");
                }
            });
        }
    }

	private void registerAttributionListener() {
		// Routes AppsFlyer attribution into deep links. Conversion data repeated by click id or
		// click time is skipped, and a click time not newer than the stored one returns without
		// proceeding. Each accepted payload is also added to the cart.
		AppsFlyerTracker.registerConversionListener(PurpleRainApp.getLastInstance().getApplicationContext(), new AppsFlyerConversionListener() {

			@Override
			public void onConversionDataSuccess(Map<String, Object> attributionData) {
				// Null data still lets the launch go on.
				if (attributionData == null) {
					proceedAfterAttribution();
					return;
				}

				if (attributionData.containsKey("click_id")) {
					String lastClickId = PreferenceStore.instance().getString("last_click_id", "");
					String clickId = String.valueOf(attributionData.get("click_id"));
					// The same click id as last time means this attribution was already handled.
					if (lastClickId != null && lastClickId.equals(clickId)) {
						proceedAfterAttribution();
						return;
					} else {
						PreferenceStore.instance().putString("last_click_id", clickId);
					}
				}

				if (attributionData.containsKey("click_time")) {
					String lastClickTime = PreferenceStore.instance().getString("last_click_time", "");
					String clickTime = String.valueOf(attributionData.get("click_time"));
					if (lastClickTime != null && lastClickTime.equals(clickTime)) {
						proceedAfterAttribution();
						return;
					} else {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
						try {
							// Trace: on the first run the stored time is "", so parsing fails and
							// is printed, and the new time is stored. Later, a click time not
							// newer than the stored one returns here without storing it.
							Date lastClickTimeDate = simpleDateFormat.parse(lastClickTime);
							Date clickTimeDate = simpleDateFormat.parse(clickTime);
							if (lastClickTimeDate.getTime() >= clickTimeDate.getTime()) {
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						PreferenceStore.instance().putString("last_click_time", clickTime);
					}
				}

				// Two separate JSON copies: extractDeepLink removes the key it uses from attr,
				// while the cart receives the full data.
				JSONObject attr = null;
				try {
					attr = new JSONObject(attributionData);
				} catch (Exception ignored) {
				}

				try {
					JSONObject obj = new JSONObject(attributionData);
					Cart.getInstance().addAppsFlyerData(obj);
				} catch (Exception ignored) {
				}

				// When a deep link is found the launch proceeds inside openDeepLink; without one
				// it proceeds here.
				String deepLink = attr != null ? extractDeepLink(attr) : null;
				if (!TextUtils.isEmpty(deepLink)) {
					openDeepLink(deepLink, attr);
				} else {
					proceedAfterAttribution();
				}
			}

			@Override
			public void onConversionDataFail(String errorMessage) {
				proceedAfterAttribution();
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				JSONObject attr = null;
				try {
					attr = new JSONObject(attributionData);
				} catch (Exception ignored) {
				}

				try {
					JSONObject obj = new JSONObject(attributionData);
					Cart.getInstance().addAppsFlyerData(obj);
				} catch (Exception ignored) {
				}

				// App-open attribution proceeds only when it carries a deep link; query parameters
				// from "link" are added to attr without overwriting existing keys.
				String deepLink = attr != null ? extractDeepLink(attr) : null;
				if (!TextUtils.isEmpty(deepLink)) {
					String url = attr.optString("link");
					if (!TextUtils.isEmpty(url)) {
						HashMap<String, String> parameters = DeepLinkManager.urlGetParameters(url);
						if (parameters != null) {
							for (String key : parameters.keySet()) {
								if (!attr.has(key)) {
									try {
										attr.put(key, parameters.get(key));
									} catch (Exception ignored) {
									}
								}
							}
						}
					}

					openDeepLink(deepLink, attr);
				}
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
			}
		});
	}

	private void openDeepLink(String deepLink, JSONObject attr) {
		// Registers the link with its attribution parameters under the AppsFlyer source, presents
		// the deep-link upsell and jumps to the returned target, then lets the launch proceed.
		if (!TextUtils.isEmpty(deepLink)) {
			String target = DeepLinkManager.sharedController().openDeepLinkWithParams(deepLink, attr, DeepLinkManager.DeepLinkSource.APPSFLYER);
			DeepLinkManager.sharedController().presentUpsell(this, UpsellSource.PCU_FROM_DEEPLINK);
			DeepLinkManager.sharedController().navigateToJumpTarget(this, target);

			proceedAfterAttribution();
		}
	}

	private String extractDeepLink(JSONObject attr) {
		if (attr == null) {
			return null;
		}
		String[] keys = {
				"deep_link_value",
				"af_dp",
				"af_sub1",
				"af_sub2",
				"af_sub3",
				"af_sub4",
				"af_sub5"
		};

		for (String key : keys) {
			if (!attr.isNull(key)) {
				String sub = attr.optString(key);
				if (!TextUtils.isEmpty(sub)) {
					try {
						sub = URLDecoder.decode(sub, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (sub != null && sub.contains("://") && !sub.endsWith("://")) {
						attr.remove(key);
						return sub;
					}
				}
			}
		}

		return null;
	}

	private void proceedAfterAttribution() {
		// Only continues once per app open, whichever attribution callback comes first.
		if (!appsFlyerReady) {
			appsFlyerReady = true;
			requestMergedData(false);
		}
	}

	/*
	 * Reads the boolean kept in preferences which indicates
	 * whether all necessary starting steps ended.
	 */
	public static boolean isWelcomeFinished() {
		// When "is_welcome_finished" was never stored, the default comes from "welcome_done", so
		// an absent key falls back to whether the welcome is done.
		return PreferenceStore.instance().getBoolean("is_welcome_finished", !isWelcomeNotDone());
	}

	public void resetSessionState() {
		// Rolls the photo reminder; onPause calls it on every pause.
		PhotoCheckUtils.instance.rollPhotoReminder();
	}

	private void registerPhotoCallbacks() {
		// Connects the photo and upsell library to this app: the photo list and face results,
		// promo and account callbacks, intent decoration and login for upsell flows, and analytics
		// for the photo selection screen.
		MyDealsFacade.getInstance().registerListeners(
				() -> buildPhotoList(),
				(face, photo) -> saveFaceResult(face, photo)
		);

		MyDealsFacade.getInstance().setUpsellListener(new UpsellListener() {
			@Override
			public void onRegisterExistingUser() {
				new AccountResetHandler(StartActivity.this).registerExistingUser();
			}

			@Override
			public void onShowPromo(Activity activity) {
				if (activity != null)
					PromoOverlayManager.getInstance().tryShow(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				PromoOverlayManager.getInstance().onActivityResume(activity);
			}

			@Override
			public void onFragmentShown(Fragment fragment, boolean showPermissionDialog, boolean comeBackCheckout) {

			}
		});

		MyDealsFacade.getInstance().setWorkflowListener(new WorkflowListener() {
			@Override
			public void decorateIntent(Intent intent) {
				// A dynamic product set to FG style adds "isFGStyle" to the upsell intent.
				DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();
				if (config != null && config.isFgStyle) {
					intent.putExtra("isFGStyle", true);
				}
			}

			@Override
			public boolean overridesCheckout() {
				return false;
			}

			@Override
			public boolean isUpsellAvailable() {
				return MyDealsFacade.getInstance().isReadyForDeals();
			}

			@Override
			public int getCustomLayoutId() {
				return 0;
			}

			@Override
			public int getCustomThemeId() {
				return 0;
			}

			@Override
			public void requestLogin(Activity activity) {
				// Only a logged-out user is sent to sign-in, on SelectPage 1, with a result
				// requested under code 101 from the calling activity.
				if (!AccountManager.hasLogin()) {
					try {
						Bundle bundle = new Bundle();
						bundle.putInt("SelectPage", 1);
						bundle.putBoolean("DirectToLogin", false);
						Intent intent = new Intent(activity, SigninActivity.class);
						intent.putExtras(bundle);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						activity.startActivityForResult(intent, 101);
						activity.overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right, com.zalrolix.fpfr.R.anim.no_animation);
					} catch (Exception e) {
						ErrorReporter.sendExceptionToGA(e);
					}
				}
			}

			@Override
			public boolean overridesNavigation() {
				return false;
			}

			@Override
			public boolean handleIntent(Activity activity, Intent intent) {
				return false;
			}
		});

		MyDealsFacade.getInstance().setPhotoSelectionListener(new PhotoSelectionListener() {
			@Override
			public void onScreenDisplayed() {
				String source = AnalyticsEventBuilder.getSource();
				if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
					AmplitudeTracker.mcPhotoSelectionScreenDisplayed(source);
				} else {
					AmplitudeTracker.photoSelectionScreenDisplayed(source);
				}
				HashMap<String, Object> properties = new HashMap<>();
				properties.put("screen_id", "select_photo");
				if (McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource())) {
					properties.put("activity_name", McActivityManager.getInstance().getActivityName());
				}
				AnalyticsManager.getInstance().trackEvent("enter_screen", properties, new ApiCallback() {
					@Override
					public void onSuccess(Object result) {
						JSONObject data = (JSONObject) result;
					}

					@Override
					public void onFailure(String error) {

					}

					@Override
					public void onFinish() {

					}
				});
			}

			@Override
			public void onHomeButtonTapped() {
				AmplitudeTracker.photoSelectionScreenHomeButtonTapped();
			}

			@Override
			public void onNextButtonTapped() {
				AmplitudeTracker.photoSelectionScreenNextButtonTapped();

				AnalyticsManager.getInstance().trackSimpleEvent("click_select_photo_next", new ApiCallback() {
					@Override
					public void onSuccess(Object result) {
						JSONObject data = (JSONObject) result;
					}

					@Override
					public void onFailure(String error) {

					}

					@Override
					public void onFinish() {

					}
				});
			}

			@Override
			public void onPhotosConfirmed() {
				List<Cart.CartItem> itemsList = Cart.getInstance().getItems();
				AmplitudeTracker.PhotoCounts counts = new AmplitudeTracker.PhotoCounts();

				// Counts cart items by photo source; Picasa items count as Google Photos and any
				// other source is ignored.
				for (Cart.CartItem item : itemsList) {
					switch (item.getSource()) {
						case JallaTor:
							counts.jallaTorPhotos++;
							break;
						case Local:
							counts.localPhotos++;
							break;
						case Facebook:
							counts.facebookPhotos++;
							break;
						case Instagram:
							counts.instagramPhotos++;
							break;
						case OneDrive:
							counts.oneDrivePhotos++;
							break;
						case Dropbox:
							counts.dropboxPhotos++;
							break;
						case Picasa:
							counts.googlePhotos++;
							break;
						case GoogleDrive:
							counts.googleDrivePhotos++;
							break;
						default:
							break;
					}
				}

				AmplitudeTracker.photoSelectionPhotosConfirmed(counts);
			}

			@Override
			public void onScreenHidden() {
				AmplitudeTracker.photoSelectionScreenHidden();
			}
		});
	}

	private static ArrayList buildPhotoList() {
		// Converts each cart item to a Photo; both the thumbnail and low-resolution paths use the
		// item's preview.
		ArrayList photoList = new ArrayList<Photo>();
		List<Cart.CartItem> items = Cart.getInstance().getItems();
		for (Cart.CartItem item : items) {
			Photo photo = new Photo();
			photo.id = item.getPhotoId();
			photo.from = Source.getSource(item.getSource().getTitle());
			photo.path = item.getUri();
			photo.thumbPath = item.getPreview();
			photo.lowResPath = item.getPreview();
			photo.width = item.getWidth();
			photo.height = item.getHeight();
			photo.latestmodifieditemstamp = item.getModifiedTime();
			photoList.add(photo);
		}

		return photoList;
	}

	private static void saveFaceResult(WDFaceResult result, Photo photo) {
		FaceResultStore.getsInstance().save(result, photo);
	}

	private void trackVisibleItems() {
		// On drawer close, sends an item-view event for each visible product row; during an MC
		// activity only the MC row is checked.
		if (McActivityManager.getInstance().isMcActivity()) {
			if (mcMenuLayout != null) {
				if (mcMenuLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, McActivityManager.getInstance().getActivityName(), "");
				}
			}
		} else {
			if (holidayCartLayout != null) {
				if (holidayCartLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.HOLIDAY_CARD.getValue(), "");
				}
			}

			if (mugLayout != null) {
				if (mugLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.MUG.getValue(), "");
				}
			}

			if (magnetLayout != null) {
				if (magnetLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.MAGNET.getValue(), "");
				}
			}

			if (canvasLayout != null) {
				if (canvasLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.CANVAS_SHIP.getValue(), "");
				}
			}

			if (blanketLayout != null) {
				if (blanketLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.BLANKET.getValue(), "");
				}
			}

			if (maskLayout != null) {
				if (maskLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.MASK.getValue(), "");
				}
			}

			if (notebookLayout != null) {
				if (notebookLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.JOURNAL.getValue(), "");
				}
			}

			if (popSocketLayout != null) {
				if (popSocketLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.POPSOCKET.getValue(), "");
				}
			}

			if (pillowLayout != null) {
				if (pillowLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(AnalyticsManager.EventType.ItemView, ProductType.PILLOW.getValue(), "");
				}
			}
		}
	}

	private void trackDeepLinkItemView(AnalyticsManager.EventType itemType, String itemId, String itemName) {
		// The label source is "deeplink_from_drawer" unless the session came from a deep link
		// whose current item is a birthday link.
		String source = "deeplink_from_drawer";
		if (UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())) {
			DeepLinkManager.DeepLinkItem linkItem = DeepLinkManager.sharedController().getCurrentDeepLink();
			if (linkItem != null && linkItem.birthday) {
				source = "deeplink_from_birthday";
			}
		}

		String tag = AnalyticsManager.getInstance().buildLabel(source, UpsellSession.getInstance().getOrderId(), itemId, itemName);
		AnalyticsManager.getInstance().trackEvent(itemType, AnalyticsManager.EventScreen.Left_Drawer, tag, null);
	}

	private void applyDrawerItemColor(String itemId, boolean isButton, TextView textView, ImageView image) {
		// Applies Price colours to one drawer item; a missing item or empty colour strings leave
		// the views unchanged.
		Price.DrawerItem item = Price.getDrawItemById(itemId, isButton);
		if (item != null) {
			if (!TextUtils.isEmpty(item.getTextColor())) {
				if (textView != null) {
					textView.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
				}
			}
			if (!TextUtils.isEmpty(item.getIconColor())) {
				if (image != null) {
					image.setImageTintList(ColorStateList.valueOf(DeviceUtils.colorWithHexString(item.getIconColor())));
				}
			}
		}
	}

	private void applyDrawerItemColors() {
		// Finds each item's row in sortMenuLayout by tag and colours its "text" and "icon"
		// children; an icon may be an ImageView, which is tinted, or a TextView, which gets the
		// text colour. An error on one row does not stop the others.
		ArrayList<Price.DrawerItem> items = getDrawerItems();
		for (Price.DrawerItem item : items) {
			try {
				ViewGroup container = (ViewGroup) sortMenuLayout.findViewWithTag(item.getId());
				if (container != null) {
					TextView textView = (TextView) container.findViewWithTag("text");
					if (!TextUtils.isEmpty(item.getTextColor())) {
						if (textView != null) {
							textView.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
						}
					}
					View iconView = container.findViewWithTag("icon");
					if (!TextUtils.isEmpty(item.getIconColor())) {
						if (iconView instanceof ImageView) {
							((ImageView)iconView).setImageTintList(ColorStateList.valueOf(DeviceUtils.colorWithHexString(item.getIconColor())));
						}
						if (iconView instanceof TextView) {
							((TextView)iconView).setTextColor(DeviceUtils.colorWithHexString(item.getIconColor()));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void resetCallbacks() {
	}

	/**
	 * Handles "action_show_mcrib": refreshes the home page and drawer for the MC promotion, starts
	 * the home app tray and stores its roll result once, rebuilds partner rows for the
	 * springboard, and tells a McRib Deluxe animator home that it is hidden.
	 */
	private class ShowMcRibReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null && action.equals("action_show_mcrib")) {
				refreshHomeFragment();
				bindClickListeners();
				updateUpsellDrawerItems();

				if (currentFragment instanceof HomeBaseFragment) {
					((HomeBaseFragment)currentFragment).startAppTray();
                    DataCache cache = DataCache.instance();
                    // The roll result is computed once and cached; later broadcasts reuse the
                    // cached value.
                    String roll = cache.getString("app_tray_realRollResult", null);
                    if (roll == null) {
                        roll = AppTrayView.getRealRollResult();
                        cache.putString("app_tray_realRollResult", roll);
                    }
				}

				if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
					refreshPartnerApps();
				}

				if (isOnHomeScreen() && HomeAnimatorUtils.isMcRibDeluxe()) {
					if (currentFragment != null && currentFragment instanceof HomeAnimatorFragment) {
						((HomeAnimatorFragment) currentFragment).onHomeHidden();
					}
				}
			}
		}
	}

}
