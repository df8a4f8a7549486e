package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerConversionListener;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.facedetect.FaceResultStore;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AccountResetHandler;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PhotoCheckUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.view.AppTrayView;
import com.alnoro.jallator.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.event.EventTracker;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.AttributionTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fplib.callback.PhotoSelectionListener;
import com.zalrolix.fplib.callback.UpsellListener;
import com.zalrolix.fplib.callback.WorkflowListener;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {

	public static boolean appsFlyerReady;
	public static String pendingDeepLink;
	public static int pendingCount;
	private ProgressBar progressBar;
	private LinearLayout drawerHeaderLayout;
	private ViewGroup drawerContentGroup;
	private ViewGroup drawerFooterGroup;
	private SweepstakesDrawerView sweepstakesDrawerView;
	private TextView drawerTitleText;
	private TextView drawerSubtitleText;
	private TextView drawerBadgeText;
	private LinearLayout bottomLinksLayout;
	private Button drawerPrimaryButton;
	private Button drawerSecondaryButton;
	private Button drawerTertiaryButton;
	private Button drawerQuaternaryButton;
	private LinearLayout drawerItemsLayout;
	private FrameLayout fragmentContainer;
	private NavigationView navigationView;
	private RelativeLayout holidayCardLayout;
	private RelativeLayout mugLayout2;
	private RelativeLayout magnetItem;
	private RelativeLayout canvasLayout;
	private RelativeLayout cardItem;
	private RelativeLayout blanketLayout;
	private RelativeLayout maskLayout;
	private RelativeLayout notebookLayout;
	private RelativeLayout pillowLayout;
	private RelativeLayout popSocketLayout;
	private MenuItem menuItem;
	private androidx.legacy.a.a_2 drawerToggle;
	private TextView drawerFooterText;
	private ArrayList<View> drawerItemViews = new ArrayList<>();
	public boolean drawerReady = false;
	private Fragment currentFragment = null;

	private void registerAttributionListener() {
		AttributionTracker.registerConversionListener(PurpleRainApp.getLastInstance().getApplicationContext(), new AppsFlyerConversionListener() {

			@Override
			public void onConversionDataSuccess(Map<String, Object> attributionData) {
				// A null payload still has to release the startup step, or requestMergedData would
				// not run from this path.
				if (attributionData == null) {
					proceedAfterAttribution();
					return;
				}

				if (attributionData.containsKey("click_id")) {
					String lastClickId = PreferenceStore.instance().getString("last_click_id", "");
					String clickId = String.valueOf(attributionData.get("clickid"));
					// The same click id as last time means this conversion was already handled, so
					// only the one-time startup step runs.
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
					// The same click time means this conversion was already handled, so only the
					// one-time startup step runs.
					if (lastClickTime != null && lastClickTime.equals(clickTime)) {
						proceedAfterAttribution();
						return;
					} else {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
						try {
							Date lastClickTimeDate = simpleDateFormat.parse(lastClickTime);
							Date clickTimeDate = simpleDateFormat.parse(clickTime);
							// A stored time equal to or later than the incoming one marks this
							// callback as stale, so it stops here. If either value fails to parse,
							// as when nothing has been stored yet, the new time is saved anyway.
							if (lastClickTimeDate.getTime() >= clickTimeDate.getTime()) {
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						PreferenceStore.instance().putString("last_click_time", clickTime);
					}
				}

				// attr and the object handed to the cart are built separately. When
				// extractDeepLink later removes the link key from attr, the cart's copy still has
				// it.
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

				// If attr could not be built, no deep link is looked for and startup just
				// continues.
				String deepLink = attr != null ? extractDeepLink(attr) : null;
				if (!TextUtils.isEmpty(deepLink)) {
					openDeepLink(deepLink, attr);
				} else {
					proceedAfterAttribution();
				}
			}

			@Override
			public void onConversionDataFail(String errorMessage) {
				// A failed conversion lookup must still let startup continue.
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

				// Unlike the conversion callback, an app-open without a usable deep link does not
				// call proceedAfterAttribution.
				String deepLink = attr != null ? extractDeepLink(attr) : null;
				if (!TextUtils.isEmpty(deepLink)) {
					String url = attr.optString("link");
					if (!TextUtils.isEmpty(url)) {
						HashMap<String, String> parameters = DeepLinkManager.urlGetParameters(url);
						if (parameters != null) {
							for (String key : parameters.keySet()) {
								// Query parameters from the link are only added when attr lacks
								// that key, so explicit attribution fields take priority.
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

	/**
	 * Order matters: the target is resolved from the link and params first, then the upsell is
	 * presented, then navigation uses that target. Nothing happens for an empty link.
	 */
	private void openDeepLink(String deepLink, JSONObject attr) {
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
					// If decoding throws, sub keeps its raw value and is still tested.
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
		// When the preference has never been written, the result falls back to the inverse of
		// isWelcomeNotDone().
		return PreferenceStore.instance().getBoolean("is_welcome_finished", !isWelcomeNotDone());
	}

	public void resetSessionState() {
		PhotoCheckUtils.instance.rollPhotoReminder();
	}

	private void registerPhotoCallbacks() {
		// The cart-backed photo list builder and the face result saver are handed to the facade as
		// callbacks.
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
			public void onFragmentShown(androidx.fragment.app.j fragment, boolean showPermissionDialog, boolean comeBackCheckout) {

			}
		});

		MyDealsFacade.getInstance().setWorkflowListener(new WorkflowListener() {
			@Override
			public void decorateIntent(Intent intent) {
				DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();
				// The extra is added only when a current config exists and has fgStyle set.
				// Otherwise the intent is left unchanged.
				if (config != null && config.fgStyle) {
					intent.putExtra("isFGStyle", true);
				}
			}

			@Override
			public boolean overridesCheckout() {
				return false;
			}

			@Override
			public boolean isUpsellAvailable() {
				return MyDealsFacade.getInstance().isUpsellAvailable();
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
				// Only opens sign-in when no one is logged in. Request code 101 identifies the
				// result in the calling activity. A failure to start the screen is reported
				// instead of thrown.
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
				// Picks the Mc-specific event when the upsell flow type is a deep link with a
				// "from" marker.
				if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
					AmplitudeTracker.mcPhotoSelectionScreenDisplayed(source);
				} else {
					AmplitudeTracker.photoSelectionScreenDisplayed(source);
				}
				HashMap<String, Object> properties = new HashMap<>();
				properties.put("screen_id", "select_photo");
				// activity_name is added only when the deal source passes the same Mc check.
				if (McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource())) {
					properties.put("activity_name", McActivityManager.getInstance().getActivityName());
				}
				EventTracker.getInstance().trackEvent("enter_screen", properties, new ApiCallback() {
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

				EventTracker.getInstance().trackSimpleEvent("click_select_photo_next", new ApiCallback() {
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

				// Tallies cart items by source. Picasa items count toward googlePhotos, and
				// sources not listed are not counted.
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

				AnalyticsEventBuilder.photoSelectionPhotosConfirmed(counts);
			}

			@Override
			public void onScreenHidden() {
				AmplitudeTracker.photoSelectionScreenHidden();
			}
		});
	}

	/**
	 * Converts each cart item into a Photo. The preview path serves as both the thumbnail and the
	 * low-res path.
	 */
	private static ArrayList buildPhotoList() {
		ArrayList photoList = new ArrayList<Photo>();
		List<Cart.CartItem> items = Cart.getInstance().getItems();
		for (Cart.CartItem item : items) {
			Photo p = new Photo();
			p.id = item.getPhotoId();
			p.from = Source.getSource(item.getSource().getTitle());
			p.path = item.getUri();
			p.thumbPath = item.getPreview();
			p.lowResPath = item.getPreview();
			p.width = item.getWidth();
			p.height = item.getHeight();
			p.latestmodifieditemstamp = item.getModifiedTime();
			photoList.add(p);
		}

		return photoList;
	}

	private static void saveFaceResult(WDFaceResult result, Photo photo) {
		FaceResultStore.getsInstance().save(result, photo);
	}

	private void trackVisibleItems() {
		// During an Mc activity only the card item is tracked. Otherwise each product row is
		// tracked when it exists and is visible, and a null row is skipped.
		if (McActivityManager.getInstance().isMcActivity()) {
			if (cardItem != null) {
				if (cardItem.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, McActivityManager.getInstance().getActivityName(), "");
				}
			}
		} else {
			if (holidayCardLayout != null) {
				if (holidayCardLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.HOLIDAY_CARD.getName(), "");
				}
			}

			if (mugLayout2 != null) {
				if (mugLayout2.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.MUG.getName(), "");
				}
			}

			if (magnetItem != null) {
				if (magnetItem.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.MAGNET.getName(), "");
				}
			}

			if (canvasLayout != null) {
				if (canvasLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.CANVAS_SHIP.getName(), "");
				}
			}

			if (blanketLayout != null) {
				if (blanketLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.BLANKET.getName(), "");
				}
			}

			if (maskLayout != null) {
				if (maskLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.MASK.getName(), "");
				}
			}

			if (notebookLayout != null) {
				if (notebookLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.JOURNAL.getName(), "");
				}
			}

			if (popSocketLayout != null) {
				if (popSocketLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.POPSOCKET.getName(), "");
				}
			}

			if (pillowLayout != null) {
				if (pillowLayout.getVisibility() == View.VISIBLE) {
					trackDeepLinkItemView(EventTracker.EventItemType.ItemView, ProductType.PILLOW.getName(), "");
				}
			}
		}
	}

	private void trackDeepLinkItemView(EventTracker.EventItemType itemType, String itemId, String itemName) {
		// The source label stays "deeplink_from_drawer" unless the flow came from a deep link
		// whose current item is flagged birthday.
		String source = "deeplink_from_drawer";
		if (UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())) {
			DeepLinkManager.DeepLinkItem linkItem = DeepLinkManager.sharedController().getCurrentDeepLink();
			if (linkItem != null && linkItem.birthday) {
				source = "deeplink_from_birthday";
			}
		}

		String tag = EventTracker.getInstance().buildTrackingTag(source, UpsellSession.getInstance().getOrderId(), itemId, itemName);
		EventTracker.getInstance().trackItemView(itemType, EventTracker.EventLocation.Left_Drawer, tag, null);
	}

	/**
	 * Colors come from the drawer item matching the id and button flag. An empty color string, a
	 * missing item or a null view leaves that view's styling unchanged.
	 */
	private void applyDrawerItemColor(String dId, boolean isButton, TextView textView, ImageView image) {
		Price.DrawerItem item = Price.getDrawItemById(dId, isButton);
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

	/**
	 * Drawer rows are found by a tag equal to the item id. Inside each row, the children are found
	 * by the tags "text" and "icon".
	 */
	private void applyDrawerItemColors() {
		ArrayList<Price.DrawerItem> items = getDrawerItems();
		for (Price.DrawerItem item : items) {
			// The try is per item, so one bad color string or cast stops only that row, not the
			// rest.
			try {
				ViewGroup container = (ViewGroup) bottomLinksLayout.findViewWithTag(item.getId());
				if (container != null) {
					TextView textView = (TextView) container.findViewWithTag("text");
					if (!TextUtils.isEmpty(item.getTextColor())) {
						if (textView != null) {
							textView.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
						}
					}
					View tmpView = container.findViewWithTag("icon");
					if (!TextUtils.isEmpty(item.getIconColor())) {
						// The icon can be an ImageView, which is tinted, or a TextView, which gets
						// its text color set instead.
						if (tmpView instanceof ImageView) {
							((ImageView)tmpView).setImageTintList(ColorStateList.valueOf(DeviceUtils.colorWithHexString(item.getIconColor())));
						}
						if (tmpView instanceof TextView) {
							((TextView)tmpView).setTextColor(DeviceUtils.colorWithHexString(item.getIconColor()));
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

	private class PreferenceReadyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null && action.equals("action_preference_ready")) {
				// Drawer listeners, upsell items and partner apps are refreshed only for a
				// logged-in user on the springboard home.
				if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
					bindClickListeners();
					updateUpsellDrawerItems();

					refreshPartnerApps();
				}
			}
		}
	}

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

				// The app tray roll result is computed once and cached. Later broadcasts reuse the
				// stored value instead of rolling again.
				if (currentFragment instanceof HomeBaseFragment) {
					((HomeBaseFragment)currentFragment).startAppTray();
                    DataCache cache = DataCache.instance();
                    String roll = cache.getString("app_tray_realRollResult", (String) null);
                    if (roll == null) {
                        roll = AppTrayView.getRealRollResult();
                        cache.putString("app_tray_realRollResult", roll);
                    }
				}

				// Partner apps are refreshed only for a logged-in user on the springboard home,
				// matching the preference-ready receiver.
				if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
					refreshPartnerApps();
				}

				// On the deluxe Mc home, the animator fragment is told the home is hidden, and
				// only while the home screen is showing.
				if (isOnHomeScreen() && HomeAnimatorUtils.isMcRibDeluxe()) {
					if (currentFragment != null && currentFragment instanceof HomeAnimatorFragment) {
						((HomeAnimatorFragment) currentFragment).onHomeHidden();
					}
				}
			}
		}
	}
}
