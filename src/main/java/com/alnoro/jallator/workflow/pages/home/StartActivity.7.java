package com.alnoro.jallator.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NewPhotoDialog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.workflow.pages.account.ChangePasswordFragment;
import com.alnoro.jallator.workflow.pages.account.MyOrdersFragment;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardLinkBinder;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnFragmentB;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.fpfr.R;

public class StartActivity extends FBYActivity {
	private DrawerLayout drawerLayout;
	private androidx.legacy.a.a_2 drawerToggle;
	private TextView accountNameText;
	private TextView balanceText;
	private NestedScrollView drawerScrollView;
	private RelativeLayout shareEarnLayout;

	private ViewGroup cardLinkContainer;
	private ViewGroup applyTransparentStatusBar;
	private ViewGroup drawerFooter;
	private ViewGroup fcLinkGroup;
	private ViewGroup giftLinkContainer;
	private TextView homeLink;
	private TextView siteLink;
	private TextView stiLink;
	private TextView serverKindText;
	private RelativeLayout settingsLayout;
	private TextView settingsText;
	private RelativeLayout feedbackLayout;
	private TextView feedbackText;
	private RelativeLayout rateLayout;
	private ImageView cardBadge;
	private ImageView inkBadge;
	private ImageView fcIcon;
	private ImageView giftBadge;
	private ImageView giftIcon;

	private HomeFragment homeFragment;
	private CTestHomeFragment homeFragmentC;
	private HomeCombineFragment combineHomeFragment;
	private FBYInviteAndEarnFragmentB inviteFragment;
	private SettingsFragment settingsFragment;
	private FeedbackQuestionTempFragment feedbackFragment;
	private PrivacyTermsFragment faqFragment;
	private ChangePasswordFragment changePasswordFragment;
	private WebViewFragment webViewFragment;
	private boolean isImprintScreen = false;
	private BTestHomeFragment homeFragmentB;
	private Fragment currentFragment = null;

	private MenuItem menuItem;
	private ProgressDialog progressDialog;
	private NewPhotoDialog loadingDialog;
	/**
	 * This flag is static, so its value is shared by every instance of this activity.
	 */
	public static boolean isTransitioning = false;
	private boolean initialized = false;

	// Used to retry page switches until the activity is ready
	private final Handler mainHandler = new Handler();

	private long lastDrawerClickTime = 0;

	/**
	 * Only the "action_preference_ready" broadcast is handled, and only for a logged-in user on
	 * the springboard home. A null intent or a null action is ignored.
	 */
	private class PreferenceReadyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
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

	// Invite & Earn
	private void onInviteAndEarnDrawerClick() {
		// The tap is tracked before the login check, so it is counted whether the invite page or
		// the sign-up dialog follows.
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
		// Every drawer entry uses two delays: 200 ms before c() on the drawer, then another 300 ms
		// before the target runs. The page or activity therefore opens about 500 ms after the tap.
		drawerLayout.postDelayed(this::closeDrawerForWelcome, 200);
	}

	private void closeDrawerForWelcome() {
		drawerLayout.c();
		drawerLayout.postDelayed(this::startWelcomeActivity, 300);
	}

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
		// The network check comes before the drawer null check, so the offline alert still shows
		// when there is no drawer.
		if (!NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this))
			return;
		if (drawerLayout == null)
			return;
		drawerLayout.postDelayed(this::closeDrawerForFaq, 200);
	}

	private void closeDrawerForFaq() {
		drawerLayout.c();
		drawerLayout.postDelayed(this::showFaq, 300);
	}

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
		drawerLayout.c();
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
		drawerLayout.c();
		drawerLayout.postDelayed(this::showRateDialog, 300);
	}

	private void showRateDialog() {
		// Of the five dialog callbacks, only d() does anything: it opens the feedback page. The
		// callbacks a, b, c and e are left empty.
		com.kopfgeldjaeger.ratememaybe.a_2 rateDialog = new com.kopfgeldjaeger.ratememaybe.a_2(StartActivity.this, true);
		rateDialog.b(LocaleUtils.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
		rateDialog.a(LocaleUtils.getString(R.string.DLG_TITLE_RATE_ASK));
		rateDialog.c(LocaleUtils.getString(R.string.BTN_RATE));
		rateDialog.e(LocaleUtils.getString(R.string.BTN_NO_THANKS));
		rateDialog.d(LocaleUtils.getString(R.string.BTN_LATER));
		rateDialog.a(new com.kopfgeldjaeger.ratememaybe.a_2.a_3() {
			@Override
			public void a() {
			}

			@Override
			public void b() {
			}

			@Override
			public void c() {
			}

			@Override
			public void d() {
				showFeedbackFragment();
			}

			@Override
			public void e() {
			}
		});
		rateDialog.k();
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
		drawerLayout.c();
		drawerLayout.postDelayed(this::openJallatorSite, 300);
	}

	private void openJallatorSite() {
		String url = LocaleUtils.getString(R.string.LINK_JALLATOR_COM);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// If no installed app handles ACTION_VIEW for the URL, startActivity throws. The error is
		// reported here and the app keeps running.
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
		drawerLayout.c();
		drawerLayout.postDelayed(this::openSiteLink, 300);
	}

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
		drawerLayout.c();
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
		drawerLayout.c();
		drawerLayout.postDelayed(this::showSettings, 300);
	}

	private void showSettings() {
		// The settings fragment is created once and reused on later visits.
		if (settingsFragment == null)
			settingsFragment = new SettingsFragment();
		showFragment(settingsFragment);
		setTitle(getResString(R.string.TXT_SETTINGS));
		if (getSupportActionBar() != null) {
			getSupportActionBar().c(0);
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
		drawerLayout.c();
		drawerLayout.postDelayed(this::showImprint, 300);
	}

	private void showImprint() {
		// A new imprint fragment is built on every visit. The imprint flag is set before the
		// fragment is shown.
		webViewFragment = WebViewFragment.newInstacne(StartActivity.this, -1, UrlConfig.urlImprint(), false);
		isImprintScreen = true;
		showFragment(webViewFragment);
		setTitle(LocaleUtils.getString(R.string.TXT_IMPRINT));
	}

	// Binds the drawer items to their badges
	private void initBadgeViews() {
		// Each drawer item pairs one container with one icon view. The binders are created and
		// bound in this fixed order.
		com.alnoro.jallator.workflow.pages.home.view.PbDrawerItem pbDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.PbDrawerItem(cardLinkContainer, cardBadge);
		SpringBoardLinkBinder.create(pbDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.PtDrawerItem ptDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.PtDrawerItem(applyTransparentStatusBar, inkBadge);
		SpringBoardLinkBinder.create(ptDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.InkDrawerItem inkDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.InkDrawerItem(drawerFooter, giftBadge);
		SpringBoardLinkBinder.create(inkDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.FcDrawerItem fcDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.FcDrawerItem(fcLinkGroup, fcIcon);
		SpringBoardLinkBinder.create(fcDrawerItem).bind();

		com.alnoro.jallator.workflow.pages.home.view.GiftSpringboardItem giftDrawerItem = new com.alnoro.jallator.workflow.pages.home.view.GiftSpringboardItem(giftLinkContainer, giftIcon);
		SpringBoardLinkBinder.create(giftDrawerItem).bind();
	}

	/**
	 * Maps a drawer container id to its stored flag. A null group or an id not listed here gives
	 * false.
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
	 * Maps a drawer container id to its "seen in drawer" flag. A null group or an unlisted id
	 * counts as not seen.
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
	 * When the user is logged out, this returns before touching the badge, so the badge keeps
	 * whatever visibility it already had.
	 */
	private void updateBadge(ViewGroup itemGroup, ImageView badge, boolean isShowing, boolean isClicked) {
		if (!AccountManager.hasLogin())
			return;

		if (badge == null)
			return;

		if (!isShowing) {
			badge.setVisibility(View.GONE);
			return;
		}

		if (isClicked) {
			badge.setVisibility(View.GONE);
			return;
		}

		// Reaching this line requires the group to carry a non-null tag, because its string form
		// is the key passed to Price.
		if (!Price.isDrawerItemAttached(itemGroup.getTag().toString())) {
			badge.setVisibility(View.GONE);
			return;
		}

		// The badge ends up visible only if it has not been seen and isNewBadgeShown is false.
		// Every other path hides it.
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

	private MyOrdersFragment myOrdersFragment;
	private MyRewardsFragment rewardsFragment;

	/*
	 * Shows the account settings (change password) page
	 */
	public void showAccountSettings() {
		if (changePasswordFragment == null)
			changePasswordFragment = ChangePasswordFragment.newInstacne(StartActivity.this);
		showFragment(changePasswordFragment);
		setTitle(getResString(R.string.account_settings));
		if (getSupportActionBar() != null)
			getSupportActionBar().c(0);
	}

	/**
	 * Show account settings page when activity is ready
	 */
	public void showAccountSettingsWhenReady() {
		// Opening the page is deferred until the activity is initialized, no transition is running
		// and the window has focus. Until all three hold, the check posts itself again every 500
		// ms with no retry count, so a call made too early only delays the page.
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
			getSupportActionBar().c(0);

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
		UpsellManager.getInstance().resetUpsellSource(); // Reset upsell source
		// The upsell source is reset first so both branches start without an earlier source. A
		// missing cart, or one with no placed photos, opens the empty-cart screen.
		if (Cart.getInstance() == null || !Cart.getInstance().hasPhotosPlaced()) {
			Intent intent = new Intent(this, EmptyShoppingCartActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else {
			AccountManager.getAddressBook().open(this);
		}
	}

	private HomeBaseFragment currentHomeFragment;

	/**
	 * The home fragment is switched before listeners are bound, so the binding applies to the home
	 * now on screen.
	 */
	public void refreshHome() {
		switchHomeFragment();
		bindClickListeners();
	}

	/**
	 * Show invite and earn page
	 */
	public void showInviteAndEarn(String from) {
		// The invite fragment is created once with the drawer entry point and reused afterwards.
		if (inviteFragment == null)
			inviteFragment = FBYInviteAndEarnFragmentB.newInstacne(RewardsManager.EntryPoint.DRAWER);

		Bundle bundle = inviteFragment.getArguments();
		if (bundle == null)
			bundle = new Bundle();

		// An empty or null source leaves any earlier "fromPage" value in place.
		if (!TextUtils.isEmpty(from))
			bundle.putString("fromPage", from);
		showFragment(inviteFragment);
		setTitle(getResString(R.string.TXT_TITLE_INVITE_AND_EARN));
		if (getSupportActionBar() != null)
			getSupportActionBar().c(0);
	}

	public void showInviteDialog() {
		int title = R.string.INVITE_EARN_MESSAGE_TITLE;
		int body = R.string.INVITE_EARN_MESSAGE_BODY;
		// When the Price flag is set, the rewards strings replace the invite-and-earn strings.
		if (Price.isShowRewardsOrInviteEarnMessage()) {
			title = R.string.REWARDS_MESSAGE_TITLE;
			body = R.string.IREWARDS_MESSAGE_BODY;
		}

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
				.setPositiveButton(R.string.TXT_SIGN_UP, this::onSignUpClick)
				.setNegativeButton(R.string.TXT_NO_THANKS, null).create();
		dialog.show();
		// The message view is looked up only after show(), because the dialog's views exist only
		// then. Break strategy needs API 23 or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TextView bodyView = (TextView) dialog.findViewById(android.R.id.message);
			if (bodyView != null)
				bodyView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		}
	}

	private void onSignUpClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(StartActivity.this, SigninActivity.class);
		intent.putExtra("SelectPage", 0);
		// The sign-in flow flag is set before the activity starts.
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
			getSupportActionBar().c(0);
	}

	/**
	 * Show feedback page when activity is ready
	 */
	public void showFeedbackWhenReady() {
		// This uses the same readiness polling as showAccountSettingsWhenReady, every 500 ms, but
		// does no deep-link bookkeeping.
		if (!initialized || isTransitioning || !hasWindowFocus()) {
			mainHandler.postDelayed(this::showFeedbackWhenReady, 500);
			return;
		}
		showFeedbackFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Back on a non-home page returns to home and consumes the key. On the home page it
			// falls through to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (isTestHomeEnabled()) {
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
				// The menu key always runs c() on the drawer and is consumed.
				drawerLayout.c();
				return true;
			}

		} catch (Exception e) {
			// Any exception is only printed, and the key then goes to the default handling.
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}

	// Handles the action bar items of the home screen
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button opens the welcome screen.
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

	private void switchHomeFragment() {
		// The test-home path is taken only when a test home fragment already exists. Otherwise the
		// plain home is shown.
		if (isTestHomeEnabled() && currentHomeFragment != null) {
			if (!isHomeFragmentCurrent()) {
				currentHomeFragment = getHomeFragment();
				// When the home is not the current page, a fresh home fragment from
				// getHomeFragment() takes the root layout.
				getSupportFragmentManager().a().b(R.id.root_layout, currentHomeFragment)
						.c();
				currentFragment = currentHomeFragment;
			} else {
				showFragment(currentHomeFragment);
			}
		} else {
			showHomeFragment();
		}
		// The title is cleared on both paths.
		setTitle(null);
	}

	private void showHomeFragment() {
		// Both references are cleared so later switches take the plain-home path until a test home
		// fragment is set again.
		combineHomeFragment = null;
		currentHomeFragment = null;

		// The first call puts a new HomeFragment into the root layout. Later calls reuse it.
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
			getSupportFragmentManager().a().b(R.id.root_layout, homeFragment).c();
			currentFragment = homeFragment;
		} else {
			showFragment(homeFragment);
			setTitle(null);
		}
	}
}
