package com.alnoro.jallator.workflow.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.DeepLinkManager.DeepLinkSource;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.RequestTimeoutTracker;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager.EventType;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;

/**
 * Home screen host. It swaps home fragments into R.id.root_layout, wires the side-drawer items and
 * refreshes their labels. The static fields are shared by every instance of the activity.
 */
public class StartActivity extends FBYActivity {
	/**
	 * While true, onStop leaves the request timeout tracker running and does not report the home
	 * screen as hidden.
	 */
	public static boolean	isTransitioning = false;
	public static String	pendingDeepLink = null;
	/**
	 * Rebinds drawer listeners and entries only for the "action_preference_ready" action, and only
	 * when logged in on the spring board layout. Any other intent, or a null one, is ignored.
	 */
	private class PreferenceReadyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null && action.equals("action_preference_ready")) {
				if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
					bindClickListeners();
					updateUpsellDrawerItems();
					refreshPartnerApps();
				}
			}
		}
	}
	public static int		pendingCount	= 0;
	private boolean			isImprintScreen	= false;
	public boolean			checkingOrder	= false;
	public boolean			activityStarted	= false;

	private TextView		serverKindText;
	private Fragment		currentFragment	= null;
	private BTestHomeFragment	homeFragmentB;
	private CTestHomeFragment	homeFragmentC;

	private DrawerLayout		drawerLayout;
	private RelativeLayout	homeMenuLayout, myDealsLayout, accountLayout, inviteEarnLayout, inviteEarnLayout2, rewardsLayout, accountLayout2, contactUsLayout, imprintLayout, mugLayout2, blanketLayout, maskLayout, popSocketLayout, pillowLayout, canvasLayout, cardItem, magnetItem, notebookLayout, holidayCardLayout, feedbackLayout, newsLayout, mugLayout, bottomBar2;
	private TextView		canvasIconText, freeBadge2, mugDrawerTitle, magnetDrawerTitle, freeCountView, blanketIconText, freeBadge4, freeBadge5, freeBadge6;
	private TextView		greetingLabel, badgeLabel, headerLabel;
	private TextView		learnAboutText, writeReviewText, orderHistoryText;
	private SpringBoardItemView	orderSpringBoardItem, cartSpringBoardItem, accountSpringBoardItem, giftItem;
	protected Button		beginButton;
	private Button		photoAffectionButton, jallaTorButton, helpButton, actionButton;
	private LinearLayout	bottomBar3;
	private MenuItem		menuItem;
	private androidx.legacy.a.a_2	drawerToggle;

	@Override
	protected void onStop() {
		super.onStop();
		// A stop caused by a transition keeps timeout tracking alive. Any other stop ends it and
		// records the home screen as hidden.
		if (!isTransitioning) {
			RequestTimeoutTracker.getInstance().stop();
			AmplitudeTracker.homeScreenHidden();
		}
	}

	@Override
	public void refreshLabels() {
		super.refreshLabels();
		// Each view is looked up by id and may be absent from the current layout, so every one is
		// null-checked. Any exception aborts the rest of the refresh silently.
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
			Button errorBtn = (Button) findViewById(R.id.sliding_menu_shoppingcart);
			if (errorBtn != null) {
				errorBtn.setText(LocaleUtils.getString(R.string.shopping_cart));
			}
			errorBtn = (Button) findViewById(R.id.welcome_home_loginout_txt);
			if (errorBtn != null) {
				errorBtn.setText(LocaleUtils.getString(R.string.signout_alnoro));
			}
			// beginButton is looked up lazily, so labels can be refreshed before the field is
			// assigned elsewhere.
			if (beginButton == null) {
				beginButton = (Button) findViewById(R.id.begin_button);
			}
			if (beginButton != null) {
				beginButton.setText(LocaleUtils.getString(R.string.button_begin_str));
			}
			if (orderSpringBoardItem != null) {
				orderSpringBoardItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (cartSpringBoardItem != null) {
				cartSpringBoardItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (accountSpringBoardItem != null) {
				accountSpringBoardItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (giftItem != null) {
				giftItem.setBadgeText(LocaleUtils.getString(R.string.TXT_NEW));
			}
			if (canvasIconText != null) {
				canvasIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (freeBadge2 != null) {
				freeBadge2.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (blanketIconText != null) {
				blanketIconText.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (freeBadge4 != null) {
				freeBadge4.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (freeBadge5 != null) {
				freeBadge5.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			if (freeBadge6 != null) {
				freeBadge6.setText(LocaleUtils.getString(R.string.TXT_FREE));
			}
			// Lets the options menu be rebuilt so its titles pick up the new locale strings.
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

	protected void showFragment(Fragment fragment) {
		if (fragment == null) {
			return;
		}

		// The imprint flag adds an "Imprint" suffix to the tab key for one call only, then resets.
		if (isImprintScreen) {
			highlightTab(fragment.getClass().getSimpleName() + "Imprint");
			isImprintScreen = false;
		} else {
			highlightTab(fragment.getClass().getSimpleName());
		}
		androidx.fragment.app.q transaction = getSupportFragmentManager().a();
		// An already added fragment takes f() instead of being inserted again.
		if (fragment.isAdded()) {
			transaction.f(fragment);
		} else {
			// On top of the B/C home fragments the new one is added to the back stack instead of replacing them
			if (currentFragment == homeFragmentB || currentFragment == homeFragmentC) {
				transaction.a(R.id.root_layout, fragment);
				transaction.a((String) null);
			} else {
				transaction.b(R.id.root_layout, fragment);
			}
		}

		// If b() throws IllegalStateException, c() is tried instead. A failure there is only
		// printed.
		try {
			transaction.b();
		} catch (IllegalStateException localIllegalStateException) {
			try {
				transaction.c();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Set even when both commit calls failed, so later back-stack decisions use this fragment.
		currentFragment = fragment;

		// Without a drawer, status bar and toolbar colours are left unchanged. The rewards page
		// gets its own colours; every other fragment resets to the primary ones.
		if (drawerLayout == null) {
			return;
		}
		if (fragment instanceof MyRewardsFragment) {
			drawerLayout.setStatusBarBackground(R.color.reward_color_status_bar);
			getToolbar().setBackgroundResource(R.color.reward_color_primary);
		} else {
			drawerLayout.setStatusBarBackground(R.color.dark_primary_color);
			getToolbar().setBackgroundResource(R.color.primary_color);
		}
	}

	/**
	 * Called again on every preference-ready broadcast. setOnClickListener replaces any earlier
	 * listener, so repeat calls do not stack. Account-only items are bound only when logged in;
	 * the logged-out branch does not clear listeners set by an earlier call.
	 */
	private void bindClickListeners() {
		if (homeMenuLayout != null && drawerLayout != null) {
			homeMenuLayout.setOnClickListener(v -> onMenuButtonClick(v));
		}
		initBadgeViews();
		if (actionButton != null) {
			actionButton.setOnClickListener(this::onOrderButtonClick);
		}
		if (mugLayout2 != null) {
			mugLayout2.setOnClickListener(v -> onMugsItemClick(v));
		}
		if (magnetItem != null) {
			magnetItem.setOnClickListener(v -> onMagnetItemClick(v));
		}
		if (canvasLayout != null) {
			canvasLayout.setOnClickListener(v -> onCanvasMenuClick(v));
		}
		if (cardItem != null) {
			cardItem.setOnClickListener(v -> onRibDeluxeMenuClick(v));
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
		if (AccountManager.hasLogin()) {
			refreshDrawerState(true);
			if (holidayCardLayout != null) {
				holidayCardLayout.setOnClickListener(v -> onHolidayCardMenuClick(v));
			}
			updateAccountDrawer();
			if (rewardsLayout != null) {
				rewardsLayout.setOnClickListener(v -> onRewardsMenuClick(v));
			}
			// Rewards entry is shown only while the rewards variation is active; otherwise it is
			// removed from the layout.
			if (RewardsManager.getInstance().isRewardsVariationActive()) {
				if (rewardsLayout != null) {
					rewardsLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (rewardsLayout != null) {
					rewardsLayout.setVisibility(View.GONE);
				}
			}
			if (accountLayout != null) {
				accountLayout.setOnClickListener(v -> onMyOrdersMenuClick(v));
			}
			if (myDealsLayout != null) {
				myDealsLayout.setOnClickListener(v -> onPcuMenuClick(v));
			}
			if (accountLayout2 != null) {
				accountLayout2.setOnClickListener(v -> onDrawerCloseClick(v));
			}
		} else {
			refreshDrawerState(false);
		}
		// One listener is shared by feedbackLayout and bottomBar3, so both trigger onLogoutClick.
		View.OnClickListener clickListener = (v) -> onLogoutClick(v);
		if (inviteEarnLayout != null) {
			inviteEarnLayout.setOnClickListener(v -> onAccountMenuClick(v));
		}
		if (feedbackLayout != null) {
			feedbackLayout.setOnClickListener(clickListener);
		}
		if (bottomBar3 != null) {
			bottomBar3.setOnClickListener(clickListener);
		}
		if (newsLayout != null) {
			newsLayout.setOnClickListener(v -> onWelcomeClick(v));
		}
		if (bottomBar2 != null) {
			bottomBar2.setOnClickListener(v -> onFaqClick(v));
		}
		if (contactUsLayout != null) {
			contactUsLayout.setOnClickListener(v -> onFeedbackClick(v));
		}
		if (inviteEarnLayout2 != null) {
			inviteEarnLayout2.setOnClickListener(v -> onRateClick(v));
		}
		if (photoAffectionButton != null) {
			photoAffectionButton.setOnClickListener(v -> onHomeLinkClick(v));
		}
		if (jallaTorButton != null) {
			jallaTorButton.setOnClickListener(v -> onSiteLinkClick(v));
		}
		if (helpButton != null) {
			helpButton.setOnClickListener(v -> onStiLinkClick(v));
		}
		if (mugLayout != null) {
			mugLayout.setOnClickListener(v -> onSettingsClick(v));
		}
		if (imprintLayout != null) {
			imprintLayout.setOnClickListener(v -> onImprintClick((View) v));
		}
		// Pushes the drawer header below the status bar in portrait only. For example, a status
		// height of 63 px gives topMargin 63; landscape always gives 0.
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
	 * refresh lands about 500 ms after the tap: 200 ms before c(), then 300 ms more.
	 */
	private void onMenuButtonClick(View view) {
		homeMenuLayout.setEnabled(false);
		drawerLayout.postDelayed(() -> {
			closeDrawerThenRefresh();
		}, 200);
		homeMenuLayout.setEnabled(true);
	}

	/**
	 * c() runs first and the home fragment is switched 300 ms later. Every drawer action below
	 * uses this same 200 ms + 300 ms staging.
	 */
	private void closeDrawerThenRefresh() {
		drawerLayout.c();
		drawerLayout.postDelayed(() -> {
			refreshSpringBoard();
		}, 300);
	}

	private void refreshSpringBoard() {
		switchHomeFragment();
	}

	private void onOrderButtonClick(View view) {
		// No drawer means the tap does nothing at all.
		if (drawerLayout == null) {
			return;
		}
		drawerLayout.postDelayed(() -> {
			closeDrawerForOrder();
		}, 200);
	}

	private void closeDrawerForOrder() {
		drawerLayout.c();
		drawerLayout.postDelayed(() -> {
			startOrderFlow();
		}, 300);
	}

	/**
	 * If prices are not ready, only the network check and its alert run, and the cart is not
	 * opened.
	 */
	private void startOrderFlow() {
		if (Price.isReady()) {
			openCartOrEmptyCart();
		} else {
			NetworkUtils.checkNetworkAvailableAndAlert(this);
		}
	}

	private void onMugsItemClick(View view) {
		// With no network the tap ends here, before the drawer null check.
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
		drawerLayout.c();
		drawerLayout.postDelayed(() -> {
			openMugsOffer();
		}, 300);
	}

	/**
	 * An McActivityModel, when present, takes priority over the generic mug upsell. Tracking at
	 * the end runs on both branches.
	 */
	private void openMugsOffer() {
		boolean isExistingUser = AccountManager.isReturningUser();
		McActivityModel actModel = McActivityManager.getShamrockModel(isExistingUser);
		if (actModel != null) {
			McMenuTracking.trackMcMenuDrawerClick(McHomeActions.getMcType(), "click_drawer_shamrock");
			String deepLinkUrl = actModel.getDeepLinkUrl();
			// An empty deep link skips both open calls but still falls through to the tracking
			// below.
			if (!TextUtils.isEmpty(deepLinkUrl)) {
				// The URL goes both to DeepLinkManager, tagged with the FACEBOOK source, and to
				// this activity's openDeepLink.
				DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkSource.FACEBOOK);
				openDeepLink(deepLinkUrl);
			}
		} else {
			// The fallback passes loadUpsellData's result to openDeepLink unchecked, tagged
			// OTHERS, then presents the upsell as opened from the drawer.
			String deepLinkUrl = UpsellManager.getInstance().loadUpsellData(ProductType.MUG);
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
		drawerLayout.c();
		drawerLayout.postDelayed(() -> {
			openMagnetOffer();
		}, 300);
	}

	private void openMagnetOffer() {
		// The magnet offer looks up the "mcmagnet_bday" model directly, unlike mugs, which choose
		// by returning-user status.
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
}
