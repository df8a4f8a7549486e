package com.alnoro.jallator.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.ForceUpdateHelper;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.AccountResetHandler;
import com.alnoro.jallator.tools.NewPhotoDialog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcGiftCardFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeShamrockFragment;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AdIdHelper;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.update.UpdateManager;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.views.UpsellDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {
  /**
   * Both fields are static, so the attempt count and the registered flag are shared by every
   * instance of this activity in the process.
   */
  private static int androidIdAttempts;
  private static boolean androidIdRegistered;

  protected Button primaryButton;
  protected Button beginButton;
  private TextView headerText, subtitleText;
  protected ImageView brandingImage;
  private HomeBaseFragment currentHomeFragment;
  private Button actionButton;
  public boolean checkingOrder = false;
  public boolean activityStarted = false;
  public static boolean isTransitioning;
  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private LinearLayout bottomBar;
  private RelativeLayout accountLayout;
  private RelativeLayout bottomBar2;
  private TextView balanceText;
  private TextView userNameText;
  private TextView emailText;
  private TextView remainCountText;
  private TextView emptyView;
  private ProgressBar progressBar;
  private TextView inviteTitle;
  private TextView greetingLabel;
  private RelativeLayout feedbackLayout;
  private TextView feedbackSupportText;
  private TextView faqsText;
  private TextView serverKindText;
  private ImageView mcCanvasNotice;
  private ImageView mcMenuNotice;
  private ImageView logoImage;
  private TextView freeCountView;
  private SpringBoardItemView springBoardItemView;
  public JSONObject cachedHomeConfig;

  private ProgressDialog progressDialog;

  private boolean clickEnabled = true;
  private UpsellDialog imageLoaderHelper = null;
  private Fragment currentFragment = null;

  private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Account.hasLogin()) {
        try {
          updateHolidayCard();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };

  private class PreferenceReadyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      // Any other action is ignored. Even this action does nothing unless the user is logged in
      // and the spring board home is active.
      if (action != null && action.equals("action_preference_ready")) {
        if (Account.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
          bindClickListeners();
          updateUpsellDrawerItems();
          refreshPartnerApps();
        }
      }
    }
  }

  private NewPhotoDialog loadingDialog;
  public static String pendingDeepLink;
  public static int pendingCount;
  public static boolean isPaused;

  private TextView blanketDrawerTitle;
  private TextView mcDrawerTitle;
  private ShowMcRibReceiver mcRibReceiver;
  private PreferenceReadyReceiver preferenceReadyReceiver2;
  private NestedScrollView drawerScrollView;
  private MenuItem menuItem;

  private final BroadcastReceiver preferenceReadyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Removing first, then posting, means several broadcasts in a row leave only one launch
      // runnable queued.
      mainHandler.removeCallbacks(homeLaunchRunnable);
      mainHandler.post(homeLaunchRunnable);
    }
  };

  private void toggleAccountDrawer(View currentAnchorView) {
    if (drawerLayout.j(navigationView)) {
      drawerLayout.c();
    } else {
      // update credit count
      if (Account.hasLogin() && !Account.isDoingUpdate) {
        // The pending count is cleared before a new account update starts. The spinner replaces
        // the count until the update reports back.
        pendingCount = 0;
        requestAccountUpdate();
        remainCountText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        bottomBar.setGravity(Gravity.CENTER);
      } else {
        Logger.d("remaincount", "Account.isDoingUpdate = " + Account.isDoingUpdate);
        remainCountText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      }

      if (Account.hasLogin()) {
        if (emailText != null) {
          emailText.setText(Account.getEmail());
        }
      }

      try {
        updateHolidayCardStyle();
      } catch (Exception e) {
        e.printStackTrace();
      }

      drawerLayout.h(navigationView);
      // Both scroll views are reset so the drawer always shows its top part.
      navigationView.scrollTo(0, 0);
      drawerScrollView.scrollTo(0, 0);
    }
  }

  private void startSelectFlow() {
    // While an order check is running, the loading dialog is shown and the select flow does not
    // start. A true result from processDuplicateOrder also stops it.
    if (!checkingOrder) {
      if (processDuplicateOrder())
        return;
      launchSelectPhoto();
    } else {
      showLoadingDialog();
    }
  }

  public void setButtonsEnabled(boolean enabled) {
    if (primaryButton != null)
      primaryButton.setEnabled(enabled);
    if (beginButton != null)
      beginButton.setEnabled(enabled);
  }

  public void launchSelectPhoto() {
    HomeBaseFragment.startSelectPhoto(this);
  }

  private void dismissNotice(ImageView image, String key, boolean shouldDismiss) {
    // The preference is written only if the notice is visible, so a hidden or missing notice
    // leaves the stored value unchanged.
    if (image != null && image.getVisibility() == View.VISIBLE) {
      PreferenceStore.instance().putBoolean(key, shouldDismiss);
      image.setVisibility(View.GONE);
    }
  }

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

  private void updateCanvasNotice(boolean isMcActivity) {
    if (mcCanvasNotice == null) {
      mcCanvasNotice = (ImageView)findViewById(R.id.mc_canvas_notice);
    }

    // Once the seen flag is stored, the notice stays hidden even when an MC activity is present.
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

  public void showLoadingDialog() {
    // A finishing activity gets no dialog. The dialog is reused across calls and cannot be
    // cancelled by the user, so it stays until hideLoadingDialog runs.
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

  @Override
  public void setTitle(CharSequence title) {
    try {
      // A null or empty title shows the branding image instead of the greeting. The home button
      // then comes back after a 300 ms delay.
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

    if (requestCode == 101) {
      // The welcome flag is stored for any result of this request. Only result code 111 also
      // forces a full home refresh.
      PreferenceStore.instance().putBoolean("welcome_done", true);
      if (111 == resultCode) {
        refreshHome();
      }

      AmplitudeTracker.homeScreenDisplayed();

      TrackerHelper.sendView(this, "and_home");
      TrackerHelper.sendView(this, "com_home");

      isTransitioning = false;
      PreferenceStore.instance().putBoolean("is_welcome_finished", true);

      // Deep link handling and the home fragment refresh are posted to the main thread. This way
      // they run after the welcome flags above are saved.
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
    } else if (requestCode == MyLockedRewardsFragment.REQUEST_CODE
        && resultCode == MyLockedRewardsFragment.RESULT_CODE) {
      refreshHome();
    }

    // Every activity result is passed to UpdateManager, whatever the request code.
    UpdateManager.onUpdateStatusResult(requestCode, resultCode);
  }

  public void saveLicenseAccepted(boolean isAccepted) {
    SharedPreferences settings = getSharedPreferences("StartLicenseAcceptMark", 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("accept", isAccepted);
    editor.apply();
  }

  @Override
  protected void onDestroy() {
    checkingOrder = false;
    activityStarted = false;
    cachedHomeConfig = null;

    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
    HomeSettings.INSTANCE.getSweepStakeLiveData().a(this);
    // If any unregister throws, the remaining ones are skipped, but super.onDestroy still runs.
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshRemainCountReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(newBadgeReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(showHomeReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mcRibReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver2);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(showHomeReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteEarnReceiver);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    cancelLaunchTasks();
    // These two receivers are registered only while the activity is in the foreground. onResume
    // registers mcRibReceiver again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mcRibReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceReadyReceiver2);
    if (drawerLayout != null) {
      drawerLayout.c();
    }
    resetSessionState();
    super.onPause();
    // The flag is set after super.onPause, so during the pause callbacks isPaused still reads
    // false.
    isPaused = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isPaused = false;
    TrackerHelper.sendTaplyticsView(this, "Home-Start");

    updateDrawerBadges();

    invalidateOptionsMenu();

    if (menuItem != null) {
      if (Account.hasLogin()) {
        menuItem.setVisible(true);
      } else {
        menuItem.setVisible(false);
      }
    }

    // force upgrade if need.
    if (!ForceUpdateHelper.meetMinimumVersion(this)) {
      ForceUpdateHelper.showUpdateDialog(this);
    }

    bindClickListeners();

    if (getIntent() != null) {
      if (getIntent()
          .getBooleanExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false)) {
        HomeFragment.startSelectPhoto(this);
        // The extra is removed after it is handled, so a later onResume on the same intent does
        // not run it again.
        getIntent().removeExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO");
      }

      if (getIntent()
          .getBooleanExtra("INTENT_PARAM_SHOW_HOME", false)) {
        // Like the select-photo extra, this is consumed once.
        switchHomeFragment();
        getIntent().removeExtra("INTENT_PARAM_SHOW_HOME");
      }
    }
    clickEnabled = true;

    refreshPartnerApps();

    // The password is fetched on a background thread while it is still empty. Each resume before
    // it arrives starts another fetch.
    if (TextUtils.isEmpty(Price.debugMenuPassword)) {
      new Thread(() -> StartActivity.fetchDebugPassword()) {
      }.start();
    }

    McActivityManager.getInstance().setCurrentActivity((McActivityModel)null);
    refreshHomeFragment();

    LocalBroadcastManager.getInstance(this).registerReceiver(mcRibReceiver, new IntentFilter("action_show_mcrib"));

    AdIdHelper.startGetGAIDTask();
  }

  private static void fetchDebugPassword() {
    Price.debugMenuPassword = NetworkRequests.getDebugMenuPW(UrlConfig.getDebugPWUrl());
  }

  private void showMcPromoDialog() {
    // This keeps a second promo dialog from opening on top of one that is already showing.
    if (imageLoaderHelper != null && imageLoaderHelper.isShowing()) {
      return;
    }

    final McActivityModel model = McActivityManager.getInstance().getActivity((String)null);
    if (model != null && (TextUtils.equals(model.getLinkType(),
        "po_without_home_banner")
        || TextUtils.equals(model.getLinkType(),
        "po_and_home_banner"))) {
      // The PO image URL is also used as the preference key. It is marked seen only after the
      // image loads, so a failed load lets the dialog appear again later.
      if (!PreferenceStore.instance().getBoolean(model.getMcPo(), false)) {
        imageLoaderHelper = new UpsellDialog(this, null);
        imageLoaderHelper.setImageUrl(model.getMcPo());
        imageLoaderHelper.setTrackPoView(true);
        imageLoaderHelper.setLoadedListener(new UpsellDialog.OnImageLoadedListener() {
          @Override
          public void onImageLoaded() {
            PreferenceStore.instance().putBoolean(model.getMcPo(), true);
          }
        });
        imageLoaderHelper.setShowCloseButton(true);

        try {
          JSONObject jo = new JSONObject(model.getJsonString()).optJSONObject("mc_po_ui");
          // If parsing fails, the template is not applied and the dialog keeps its own defaults.
          imageLoaderHelper.applyTemplateJson(jo);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        imageLoaderHelper.setCloseListener((View.OnClickListener)view -> onMcPromoCloseClick(view));
        imageLoaderHelper.setAddAnotherListener((UpsellDialog.OnAddAnotherListener)added -> onMcPromoAction(model, added));
        imageLoaderHelper.setCancelable(false);
        imageLoaderHelper.show();
      }
    }
  }

  private void onMcPromoCloseClick(View v) {
    imageLoaderHelper.dismiss();
    McMenuTracking.ampTrackMcMenuPODismissed();
  }

  private void onMcPromoAction(McActivityModel model, boolean added) {
    imageLoaderHelper.dismiss();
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

  public void refreshHomeFragment() {
    // The home fragment is reused only if it is still current. Otherwise a new one replaces
    // whatever is in root_layout.
    if (shouldUseHomeFragment() && currentFragment != null && currentFragment instanceof HomeFragment) {
      if (currentHomeFragment != null && isHomeFragmentCurrent()) {
        showFragment(currentHomeFragment);
        setTitle(null);
      } else {
        currentHomeFragment = getHomeFragment();
        getSupportFragmentManager().a().b(R.id.root_layout, currentHomeFragment).c();
        currentFragment = currentHomeFragment;
      }

    } else {
      // When the home fragment is not wanted, showHomeFragment runs if an animator or combine
      // fragment is current, or if a HomeFragment is current but not visible.
      if (!shouldUseHomeFragment() && (currentFragment != null && currentFragment instanceof HomeAnimatorFragment || currentFragment != null && currentFragment instanceof HomeCombineFragment ||
          currentFragment != null && currentFragment instanceof HomeFragment && !currentFragment.isVisible())) {
        showHomeFragment();
      } else {
        if (shouldUseHomeFragment()) {
          if (!isHomeFragmentCurrent()) {
            currentHomeFragment = getHomeFragment();
            getSupportFragmentManager().a().b(R.id.root_layout, currentHomeFragment).c();
            currentFragment = currentHomeFragment;
          }
        }
      }
    }
    // These refreshes apply only when the current fragment is of the matching type. Otherwise
    // nothing happens.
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

  public void refreshDrawer() {
    // If either view has not been set up yet, the call does nothing.
    if (drawerLayout == null || navigationView == null) {
      return;
    }

    try {
      updateHolidayCardStyle();
    } catch (Exception e) {
      e.printStackTrace();
    }

    drawerLayout.h(navigationView);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1) {
      // The password dialog appears only if every requested permission was granted for request
      // code 1.
      if (PermissionHelper.getInstance().isAllGranted(grantResults)) {
        // permission was granted
        new AccountResetHandler(this).registerExistingUser().showPasswordDialog();
      }
    }
  }

  @Override
  protected void onStart() {
    Logger.s("Action", "Home Shown");
    super.onStart();
    UpdateManager.checkoutUpdate(this);

    // The Google Pay check runs only while the app has not shown its upsell yet.
    if (!PurpleRainApp.getLastInstance().getUpsellShown()) {
      PurpleRainApp.checkGooglePayAvailable(this);
    }

    if (RewardsManager.getInstance().isRewardsVariationActive()){
      RewardsManager.getInstance().refresh((RewardsManager.Callback)null);
    }

    registerAndroidId();
  }

  // registers the android id once per process, with at most three attempts
  private void registerAndroidId(){
    if (Build.VERSION.SDK_INT >= 26 && !androidIdRegistered && androidIdAttempts < 3){
      // The attempt is counted before the request finishes, so onStart calls that happen while a
      // request is still pending also use up attempts. Only onSuccess sets the flag, so after
      // three failed or unanswered starts nothing is sent again in this process.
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
}
