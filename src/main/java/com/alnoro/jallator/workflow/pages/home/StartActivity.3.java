package com.alnoro.jallator.workflow.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AccountResetHandler;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcRibFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Home screen activity that hosts the home fragment and the left drawer. It tracks drawer opens
 * and the Begin button taps.
 */
public class StartActivity extends FBYActivity {

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private NestedScrollView drawerScrollView;
    protected Button beginButton;
    private TextView greetingLabel;
    protected Button primaryButton;
    private TextView bannerText;
    protected ImageView brandingImage;

    private ArrayList<View> drawerViews = new ArrayList<>();
    private ImageView holidayBadge;
    private ImageView closeIcon;
    private ImageView canvasIcon;
    private ImageView giftIcon;

    private RelativeLayout rewardsLayout;
    private RelativeLayout myDealsLayout;
    private RelativeLayout accountLayout;
    private RelativeLayout accountLayout2;
    private RelativeLayout inviteLayout;

    private LinearLayout bottomBar;
    private LinearLayout bottomBar3;
    private LinearLayout accountInfoLayout;
    private FrameLayout fragmentContainer;
    private RelativeLayout holidayCardLayout;
    private RelativeLayout imprintLayout;
    private RelativeLayout feedbackLayout;

    private TextView balanceText;
    private TextView accountLabel;
    private TextView emailText;
    private TextView headerText;
    private TextView settingsText;
    private TextView inviteTitle;
    private TextView inviteEarnLabel;
    private TextView drawerFooterTitle;
    private SweepstakesDrawerView sweepstakesDrawer;
    private TextView serverKindText;

    // Fragments
    private HomeFragment homeFragment;
    private HomeBaseFragment currentHomeFragment;

    private ImageView accountNotice;
    private ImageView accountEmailNotice;

    private ImageView inviteEarnIcon;


    private ImageView giftBadge;
    private ImageView inkBadge;
    private ImageView fcIcon;
    private ImageView cardBadge;
    private ImageView mcCanvasNotice;
    private ImageView mcMenuNotice;

    private boolean initialized = false;
    private ImageView logoImage;

    public boolean activityStarted = false;

    /**
     * The greeting tap counter reuses these two fields despite their names. lastBackPressMillis
     * holds the start of the current 5-second window and lastDrawerClickTime holds the tap count.
     */
    private long lastBackPressMillis = 0;
    private long lastDrawerClickTime = 0;

    private Fragment currentFragment = null;

    /**
     * Static, so the value is shared by every StartActivity instance and outlives any single one.
     */
    public static String pendingDeepLink = null;

    /**
     * Rebinds drawer clicks and refreshes upsell and partner rows once preferences are ready. This
     * only happens for a logged-in user on the springboard home. Null intents and null actions are
     * ignored.
     */
    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("action_preference_ready"))
            {
                if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                    bindClickListeners();
                    updateUpsellDrawerItems();
                    refreshPartnerApps();
                }
           }
        }
    }



    /**
     * The storage permission request is posted 200 ms later rather than run inline. Any exception
     * is printed and dropped.
     */
    private void openDebugMenu() {
       try {
           drawerLayout.c();
           drawerLayout.postDelayed(() -> new AccountResetHandler(StartActivity.this).ensureStoragePermission(), 200);
        }
        catch (Exception ex) {
            ex.printStackTrace();
       }
    }

    /**
     * Maps a drawer or springboard item id to its product link. Any other id yields an empty
     * string.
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
     * Brings every drawer row, badge and size in line with the login state. Each branch sets the
     * same views to opposite states, so a view added to one branch needs a matching entry in the
     * other. Views that are still null are skipped.
     */
    private void refreshDrawerState(boolean isLoggedIn) {
        updateHolidayCard();
        updateUpsellDrawerItems();

        // Toggle user-specific UI
        if (isLoggedIn) {

            // Update text
            if (bannerText != null)
            {
                // The banner's bottom margin is -6 dp when logged in and -12 dp when logged out.
                bannerText.setText(String.format(getString(R.string.MENU_HI), AccountManager.getAccountFirstName()));
                ((ViewGroup.MarginLayoutParams) bannerText.getLayoutParams()).bottomMargin = JsonUtils.dipToPixels(-6);
            }


            if (fragmentContainer != null)
                fragmentContainer.setVisibility(View.VISIBLE);

            // The logged-in layout uses 74 dp for the bottom bar's parent and a 145x26 dp logo.
            // The logged-out branch uses 64 dp and 178x32 dp, so the two branches must stay in
            // step.
            if (bottomBar != null)
            {
                ViewGroup parent = (ViewGroup) bottomBar.getParent();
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

            if (accountLayout != null)
                accountLayout.setVisibility(View.VISIBLE);

            if (myDealsLayout != null) {
                boolean showingMyDeals = UpsellManager.getInstance().shouldShowMyDealsDrawer();
                myDealsLayout.setVisibility(showingMyDeals ? View.VISIBLE : View.GONE);
                if (myDealsLayout.getVisibility() == View.VISIBLE) {
                    // The canvas badge appears only until the drawer is first seen with My Deals.
                    // The preference defaults to true, and the other drawer callback clears it
                    // through markFirstSeeDrawerMyDeals.
                    boolean firstSeeDrawer = PreferenceStore.instance().getBoolean(
                            "is_first_see_drawer_mydeals", true);
                    if (firstSeeDrawer && canvasIcon != null) {
                        canvasIcon.setVisibility(View.VISIBLE);
                    }

                    MyDealsUpsellManager.getInstance().setDrawerIcon((ImageView) myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon));
                }
            }

            if (accountLayout2 != null) {
                accountLayout2.setVisibility(View.VISIBLE);

                // A non-zero email status always shows the email notice. The account notice
                // additionally depends on showDrawerAccountNotice. With status 0, both notices are
                // hidden.
                if (AccountManager.getEmailStatus() != 0) {
                    if (accountEmailNotice != null)
                        accountEmailNotice.setVisibility(View.VISIBLE);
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
                    if (accountEmailNotice != null) {
                        accountEmailNotice.setVisibility(View.GONE);
                    }
                }
            }

            if (inviteLayout != null)
                inviteLayout.setVisibility(View.GONE);

            if (bottomBar3 != null)
                bottomBar3.setVisibility(View.GONE);

            if (emailText != null)
                emailText.setText(AccountManager.getEmail());

            if (rewardsLayout != null)
                rewardsLayout.setVisibility(View.VISIBLE);

            // Partner app rows are recognised only by a tag starting with "partner_app". Rows
            // without a tag are never touched here.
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
            if (bannerText != null)
            {
                bannerText.setText(R.string.MENU_WELCOME);
                ((ViewGroup.MarginLayoutParams) bannerText.getLayoutParams()).bottomMargin = JsonUtils.dipToPixels(-12);
            }


            if (fragmentContainer != null)
                fragmentContainer.setVisibility(View.GONE);

            if (bottomBar != null)
            {
                ViewGroup parent = (ViewGroup) bottomBar.getParent();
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
                // The rewards badge is hidden together with the row, so a stale badge cannot
                // survive a logout.
                setRewardsBadgeVisibility(View.GONE);
            }

            if (holidayBadge != null)
                holidayBadge.setVisibility(View.GONE);
            if (cardBadge != null)
                cardBadge.setVisibility(View.GONE);
            if (inkBadge != null)
                inkBadge.setVisibility(View.GONE);
            if (fcIcon != null)
                fcIcon.setVisibility(View.GONE);
            if (giftBadge != null)
                giftBadge.setVisibility(View.GONE);
            if (giftIcon != null)
                giftIcon.setVisibility(View.GONE);

            if (accountLayout != null)
                accountLayout.setVisibility(View.GONE);

            if (myDealsLayout != null) {
                myDealsLayout.setVisibility(View.GONE);
                if (canvasIcon != null)
                    canvasIcon.setVisibility(View.GONE);
            }

            if (accountLayout2 != null) {
                accountLayout2.setVisibility(View.GONE);
                if (accountNotice != null)
                    accountNotice.setVisibility(View.GONE);
                if (accountEmailNotice != null)
                    accountEmailNotice.setVisibility(View.GONE);
            }

            if (inviteLayout != null)
                inviteLayout.setVisibility(View.VISIBLE);

            if (bottomBar3 != null)
                bottomBar3.setVisibility(View.GONE);

            if (drawerViews != null) {
                for(View partnerView:drawerViews) {
                    if (partnerView.getTag() != null && partnerView.getTag().toString().startsWith("partner_app") )
                        partnerView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initUi() {
        // Set first, before any fragment or view work that follows.
        initialized = true;

        getWindow().setBackgroundDrawableResource(R.color.clrWhite);
        // Home fragment
        try {
            // A fragment commit after the activity state is saved throws IllegalStateException.
            // That is caught here so that the drawer setup below still runs.
            if (shouldUseHomeAnimator()) {
                currentHomeFragment = getHomeFragment();
                getSupportFragmentManager()
                        .a()
                        .b(R.id.root_layout, currentHomeFragment)
                        .c();
                highlightTab(HomeFragment.class.getSimpleName());
                // currentFragment records whichever home fragment was added. The drawer tracking
                // only fires when it is a HomeBaseFragment.
                currentFragment = currentHomeFragment;
            }
            else {
                homeFragment = new HomeFragment();
                getSupportFragmentManager()
                        .a()
                        .b(R.id.root_layout, homeFragment)
                        .c();
                currentFragment = homeFragment;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.a(R.drawable.drawer_shadow, GravityCompat.START);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b();
            actionBar.b(false);
            actionBar.e(true);
        }

        // Enable the drawer and toggle
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {


            // Resets both scroll views to the top, marks the home settings as not loaded, and
            // clears every first-seen badge along with its stored flag.
            @Override
            public void b(View drawerView) {
                invalidateOptionsMenu();
                updateHolidayBadge();
                HomeSettings.INSTANCE.setLoaded(false);
                navigationView.scrollTo(0, 0);
                drawerScrollView.scrollTo(0, 0);

                // The My Deals first-seen badge is marked seen only if the My Deals row was
                // actually visible. The row's visibility is decided in refreshDrawerState.
                if (myDealsLayout != null && myDealsLayout.getVisibility() == View.VISIBLE) {
                    MyDealsUpsellManager.getInstance().markFirstSeeDrawerMyDeals();
                    if (canvasIcon != null && canvasIcon.getVisibility() == View.VISIBLE) {
                        canvasIcon.setVisibility(View.GONE);
                    }
                }

                // The account is recorded as seen before the notice is hidden, so
                // refreshDrawerState can consult AccountManager.showDrawerAccountNotice and keep
                // it hidden next time.
                AccountManager.hasSeenDrawerAccount();
                if (accountNotice != null && accountNotice.getVisibility() == View.VISIBLE) {
                    accountNotice.setVisibility(View.GONE);
                }

                // Each key matches the view id the badge was bound to in initUi, not the field
                // name. For example, giftBadge is the ink notice and inkBadge is the photo tiles
                // notice.
                dismissNotice(fcIcon, "key_seen_in_drawer_fc", true);
                dismissNotice(inkBadge, "key_seen_in_drawer_pt", true);
                dismissNotice(cardBadge, "key_seen_in_drawer_pb", true);
                dismissNotice(giftBadge, "key_seen_in_drawer_ink", true);
                dismissNotice(giftIcon, "key_seen_in_drawer_gift", true);
                dismissNotice(mcCanvasNotice, "KEY_SEEN_DRAWER_MC_CANVAS", true);
                dismissNotice(mcMenuNotice, "KEY_SEEN_DRAWER_MC_MCMENU", true);
                // Uses the same preference key that the other drawer callback clears when the
                // holiday card is shown.
                dismissNotice(holidayBadge, "is_first_open_drawer_holidaycard", true);

                // Rewards are marked seen only when the reward notice was showing, so opening the
                // drawer without a pending notice leaves earned rewards untouched.
                if(closeIcon != null && closeIcon.getVisibility() == View.VISIBLE) {
                    closeIcon.setVisibility(View.GONE);
                    RewardsManager.getInstance().setSeenInDrawer(true);
                    RewardsManager.getInstance().markAllEarnedSeen();

                }


            }

            // Hides the keyboard, rebinds the drawer rows and refreshes the sweepstakes view.
            // Failures in the keyboard or refresh steps are printed and skipped so that tracking
            // still runs.
            @Override
            public void a(View drawerView) {
                invalidateOptionsMenu();

                // Hide keyboard if it's open
                try {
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

                if (AccountManager.hasLogin())
                {
                    // Reports "1" or "0" for whether the A/B results and the preferences had
                    // arrived by the time the drawer was opened. This is only reported for
                    // logged-in users.
                    JallaTorApi.getsInstance().trackMarketCollectResult("is_ab_result_recieved",
                            FPABTestRepository.isReady() ? "1" : "0",
                            null);
                    TrackerHelper.sendView(StartActivity.this,"is_ab_result_recieved");
                    JallaTorApi.getsInstance().trackMarketCollectResult("is_preference_recieved",
                            Price.isReady() ? "1" : "0",
                            null);
                    TrackerHelper.sendView(StartActivity.this, "is_preference_recieved");
                }

                // The first-open flag for the holiday card is cleared only while the card is
                // offered. Users who never see the card keep the default of true.
                if (holidayCardLayout != null && AccountManager.shouldShowHolidayCard()) {
                    boolean firstOpenDrawer = PreferenceStore.instance().getBoolean("is_first_open_drawer_holidaycard", true);
                    if (firstOpenDrawer) {
                        PreferenceStore.instance().setBoolean("is_first_open_drawer_holidaycard", false);
                    }
                }

                // The event label carries a hash of the email, not the address itself. With no
                // email, the label is an empty string.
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

        // The toggle must be registered before the action bar setup below, which binds the badge
        // views the drawer callbacks clear.
        drawerLayout.setDrawerListener(drawerToggle);
        if (actionBar != null) {
            actionBar.e(true);
            actionBar.d(true);
            actionBar.b(false);
            actionBar.a(true);
            actionBar.a(0, 2);
            actionBar.a(0, 8);

            // Prepare badge views here
            holidayBadge = (ImageView) findViewById(R.id.holidaycard_notice);
            closeIcon = (ImageView) findViewById(R.id.reward_notice);
            canvasIcon = (ImageView) findViewById(R.id.mydeals_notice);
            accountNotice = (ImageView) findViewById(R.id.account_notice);
            cardBadge = (ImageView) findViewById(R.id.photo_book_notice);
            giftBadge = (ImageView) findViewById(R.id.icon_ink_notice);
            fcIcon = (ImageView) findViewById(R.id.freeprint_card_notice);
            giftIcon = (ImageView) findViewById(R.id.icon_gift_notice);
            inkBadge = (ImageView) findViewById(R.id.photo_tiles_notice);
            serverKindText = (TextView) findViewById(R.id.server_kind_text);
            updateServerLabel();

            findViewById(R.id.welcome_drawer_layout).setVisibility(View.VISIBLE);
            brandingImage = (ImageView) findViewById(R.id.welcome_action_bar_branding);
            brandingImage.setVisibility(View.VISIBLE);
            primaryButton = (Button) findViewById(R.id.welcome_drawer_button);
            if (primaryButton != null) {
                // The greeting touch counter is installed only when the primary button exists.
                primaryButton.setOnClickListener(view -> toggleAccountDrawer(view));

                // Tapping the greeting 15 times within 5 seconds opens the debug tool
                bannerText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            long currentTime = System.currentTimeMillis();
                            // The window starts at the first touch, which resets the count to 0.
                            // Later touches within 5000 ms add one each, so the count reaches 15
                            // on the sixteenth touch. After the debug menu opens, a new window
                            // starts.
                            if (currentTime - lastBackPressMillis > 5000L) {
                                lastBackPressMillis = System.currentTimeMillis();
                                lastDrawerClickTime = 0;
                            } else {
                                lastDrawerClickTime++;
                                if (lastDrawerClickTime >= 15L) {
                                    openDebugMenu();
                                    lastBackPressMillis = System.currentTimeMillis();
                                    lastDrawerClickTime = 0;
                                }
                            }
                        }
                        // Returning false leaves the touch unconsumed, so the greeting's normal
                        // touch handling still runs alongside the counter.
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

                        // The choice dialog appears only for the McRib deluxe home while a
                        // HomeMcRibFragment is current. Every other case goes straight to the
                        // select flow.
                        if(HomeAnimatorUtils.isMcRibDeluxe()
                                && currentHomeFragment!= null
                                && currentHomeFragment instanceof HomeMcRibFragment
                         ) {
                            // The dialog is not cancelable, so the user must choose either the
                            // select flow or the banner action.
                            new androidx.appcompat.app.AlertDialog.Builder(StartActivity.this)
                                    .setCancelable(false)
                                    .setTitle(R.string.TXT_TITLE_CANVAS_BEGIN_DLG)
                                    .setPositiveButton(R.string.TXT_BUTTON_1_CANVAS_BEGIN_DLG,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    startSelectFlow();
                                                }
                                            })
                                    .setNegativeButton(R.string.TXT_BUTTON_2_CANVAS_BEGIN_DLG,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Checks the fragment type again, because the
                                                    // current home fragment may have changed before the
                                                    // dialog is answered.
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

            greetingLabel = (TextView) findViewById(R.id.home_subtitle);
            greetingLabel.setVisibility(View.GONE);
        }

        // Records the notification message id carried by the launch intent, if any.
        saveNotificationMessageId(getIntent());


        // Ask for a rating/review
        if (PurpleRainApp.initialized) {
            com.kopfgeldjaeger.ratememaybe.a_2 app = new com.kopfgeldjaeger.ratememaybe.a_2(this, false);
            app.m();
            PurpleRainApp.initialized = false;
        }

        bindClickListeners();

        // Holiday card styling failures are printed and ignored so that initUi always completes.
        try{
            updateHolidayCardStyle();
        }
        catch ( Exception e) {
            e.printStackTrace();
        }




    }

}
