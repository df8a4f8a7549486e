package com.alnoro.jallator.workflow.pages.home;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.NetworkUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Home activity that hosts the navigation drawer and springboard items. It also handles deep
 * links, resumes a checkout left pending, and decides how the launch screen is shown.
 */
public class StartActivity extends FBYActivity {

    /**
     * Static, so the flag is shared by every instance and outlives activity recreation within the
     * process. openDeepLink sets it even when the link is not acted on.
     */
    public static boolean deepLinkHandled = false;
	/**
	 * Static and never reset here, so the poll count carries over between launches in the same
	 * process.
	 */
	private static int launchCheckCount = 0;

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
    private SweepstakesDrawerView sweepstakesDrawer;
    private RelativeLayout inviteEarnLayout;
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
	private NestedScrollView drawerScrollView;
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
    private LinearLayout accountInfoLayout;
    private FrameLayout remainingCountFrame;
	private NavigationView navigationView;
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
    private ImageView accountNoticeIcon;
	private RelativeLayout holidayCartLayout;
	private RelativeLayout mugLayout;
	private RelativeLayout rewardsLayout;
	private RelativeLayout magnetLayout;
	private RelativeLayout canvasLayout;
	private RelativeLayout mcMenuLayout;
	private RelativeLayout blanketLayout;
	private RelativeLayout maskLayout;
	private RelativeLayout notebookLayout;
	private RelativeLayout pillowLayout;
	private RelativeLayout popSocketLayout;
    private TextView mugDrawerTitle;
    private TextView magnetDrawerTitle;

    private MenuItem menuItem;
	private androidx.legacy.a.a_2 drawerToggle;
    private TextView titleText;
	protected Handler handler = new Handler();

    private ArrayList<View> drawerViews = new ArrayList<>();

	public boolean checkingOrder = false;
	public boolean activityStarted = false;

	/**
	 * Only an "action_preference_ready" broadcast is acted on. A null intent or any other action
	 * is ignored. The drawer is refreshed only for a logged-in user on the springboard layout.
	 */
	private class PreferenceReadyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null && action.equals("action_preference_ready")) {
				if (AccountManager.hasLogin()) {
					if (HomeAnimatorUtils.isSpringBoard()) {
						bindClickListeners();
						updateUpsellDrawerItems();
						refreshPartnerApps();
					}
				}
			}

		}

	}

	/**
	 * The link is marked handled before the welcome check. If welcome is not finished, the link is
	 * neither navigated to nor kept here. When it is followed, the upsell is presented first and
	 * the jump target is opened after it.
	 */
	public void openDeepLink(String link) {
	    deepLinkHandled = true;
		if (isWelcomeFinished()) {
			DeepLinkManager.sharedController().presentUpsell(this, UpsellSource.PCU_FROM_DEEPLINK);
			DeepLinkManager.sharedController().navigateToJumpTarget(this, link);
		}
	}

	/**
	 * The UI is initialised before checkout handling, because that handling may hide the loading
	 * dialog or start another activity.
	 */
	private void resumeSession() {
		initUi();

		resumePendingCheckout();
	}

	/**
	 * Without network, callbacks are reset only if checkout was not clicked, so a clicked checkout
	 * stays pending for a later attempt. With network, a clicked checkout is checked against the
	 * last cart order. Otherwise a logged-in user's pending orders are completed. In every
	 * remaining case the callbacks are reset.
	 */
	private void resumePendingCheckout() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			if (CheckoutState.getCheckoutClicked()) {
				checkLastCartOrder();
			} else if (AccountManager.hasLogin()) {
				Cart.getInstance().prepareOrders();
				LinkedList<Cart.OrderEntry> orders = Cart.getInstance().getPendingOrders();
				// A null list and an empty list both fall through to resetting the callbacks.
				if (orders != null && orders.size() > 0) {
					NavigationTracker.getInstance().trackReorder(Cart.getInstance().getCartItems(), NavigationTracker.ReorderReason.REASON_PURCHASED);
					((PurpleRainApp) getApplication()).navigateBack(PurpleRainApp.NavigationTarget.Default);
					// The stored cart id is removed whether or not a matching cart is found, so it
					// is used at most once.
					String lastCartId = CheckoutState.getLastCartId();
					if (!TextUtils.isEmpty(lastCartId)) {
						Cart cart = Cart.CartRegistry.findCartByCardId(lastCartId);
						if (cart != null) {
                            NavigationTracker.getInstance().trackReorder(Cart.getInstance().getCartItems(), NavigationTracker.ReorderReason.REASON_PURCHASED);
                            cart.resetCart();
                            cart.createNewCart();
                        }
						CheckoutState.removeLastCartId();
					}

					// With no pending upsell order the orders are cleared at once. Otherwise
					// clearing is left to the callback and happens only when the result is missing
					// or reports failure.
					if (!UpsellManager.getInstance().hasPendingUpsellOrder()) {
						Cart.getInstance().clearOrders();
					} else {
						UpsellManager.getInstance().notifyNoUpsellAndClearOnFailure(new UpsellManager.UpsellCallback() {
							@Override
							public void onComplete() {
							}

							@Override
							public void onResult(JSONObject result) {
							    // The loading dialog is hidden for both success and failure
							    // results.
							    hideLoadingDialog();
								if (result != null && result.optBoolean(NetworkRequests.RESULT_KEY)) {
									// The intent is built with the current navigation context but
									// started from this activity. It opens the summary for the
									// first pending order at index 0.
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
						// Upsell mode is left as soon as the request is issued, without waiting
						// for the callback.
						UpsellManager.getInstance().leaveUpsellMode();
					}
				} else {// cart status is empty, then reset callback
					resetCallbacks();
				}
			} else {
				resetCallbacks();
			}
		} else {// reset callback even while there is no networking and checkout was not clicked
			if (!CheckoutState.getCheckoutClicked()) {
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
	 * When waiting is needed, the launch view is hidden and readiness is polled every 100 ms on a
	 * single-thread executor, starting immediately. Otherwise the launch view is shown and the
	 * launch runnable is posted straight away.
	 */
	protected void beginLaunch() {
		Logger.debug("test launch screen", "count = " + launchCheckCount);
		if (needsWelcomeWait()) {
			ErrorReporter.log("WORKFLOW_WELCOME:needWaitingLaunch");
			getLaunchView().setVisibility(View.GONE);
			ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
			scheduledExecutorService.scheduleAtFixedRate(() -> {
				pollLaunchReady(scheduledExecutorService);
			}, 0, 100, TimeUnit.MILLISECONDS);
		} else {
			getLaunchView().setVisibility(View.VISIBLE);
			handler.post(homeLaunchRunnable);
		}
	}

	// stops waiting once ready or after 40 polls
	private void pollLaunchReady(ScheduledExecutorService scheduledExecutorService) {
		Logger.debug("test launch screen", "count = " + launchCheckCount);
		if (!needsWelcomeWait() || launchCheckCount == 40) {
			Logger.error("test", "sssssss" + launchCheckCount);
			handler.post(homeLaunchRunnable);
			// Shutdown stops later runs only. The count below is still incremented once more for
			// this run.
			scheduledExecutorService.shutdown();
		}
		launchCheckCount++;
	}

	/**
	 * A missing preference counts as not done, because the default is false.
	 */
	private static boolean isWelcomeNotDone() {
		return !PreferenceStore.instance().getBoolean("welcome_done", false);
	}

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
	 * A missing or empty message id leaves any previously stored id unchanged.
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
	 * Binds drawer and springboard views and fills drawerViews in a fixed order. Region-specific
	 * entries are appended after the common ones. The free-prints button is hidden in every
	 * region. The sti button is bound only for the UK, so the field stays null elsewhere.
	 */
	private void bindViews() {

        homeMenuLayout = (RelativeLayout) findViewById(R.id.menu_home_layout);
        homeMenuText = (TextView) findViewById(R.id.sliding_menu_home);
        welcomeTitleText = (TextView) findViewById(R.id.menu_welcome_title);
        remainingTitleText = (TextView) findViewById(R.id.remaining_title);
        remainingCountText = (TextView) findViewById(R.id.sliding_menu_remaining_count);
        logoImage = (ImageView) findViewById(R.id.welcome_home_logo);

        // A single bold typeface is shared by all the text-based drawer icons.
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
        // Only this view is null-checked; the rest are used as if the layout always contains them.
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

		// One listener serves all springboard items and the ink container. onSpringBoardClick
		// tells them apart by view id.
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

        if (LocaleUtils.isUS()) {
            photoAffectionButton.setVisibility(View.VISIBLE);
            // For the US and the UK, the parent row of the visible button is tracked in
            // drawerViews rather than the button itself.
            drawerViews.add((View) photoAffectionButton.getParent());
            jallaTorButton.setVisibility(View.GONE);
        } else if (LocaleUtils.isUK()) {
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

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		drawerScrollView = (NestedScrollView) findViewById(R.id.drawer);
    }

    private RelativeLayout homeMenuLayout;
    private TextView homeMenuText;

    /**
     * The link is looked up before the flag and tracking event are recorded. A known id sets its
     * preference flag and logs one event. An unknown id only opens the link. A null or empty link
     * opens nothing.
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

        if (!TextUtils.isEmpty(link)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                // NEW_TASK starts the viewer in its own task rather than on top of this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	}

}
