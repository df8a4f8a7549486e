package com.alnoro.jallator;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.LocalImageHelper;

/**
 * Common base activity.
 */
public abstract class FBYActivity extends BaseActivity {
  public static String logTag = "FBYActivity";
  protected boolean isResumed = false;

  protected LocalImageHelper.Receiver imageUpdateReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lock to Portrait mode.
    try {
      // Exceptions are only logged, so onCreate still goes on to report and register the receiver.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception x) {
      x.printStackTrace();
    }

    PurpleRainApp.getLastInstance().reportFacebookFailure();

    registerImageUpdateReceiver();
  }

  // Orientation requests are ignored on API level 26.
  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    // This also drops the portrait lock requested in onCreate.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      super.setRequestedOrientation(requestedOrientation);
    }
  }

  public void registerImageUpdateReceiver() {
    // Each call stores a new receiver in the field, replacing the previous reference.
    imageUpdateReceiver = new LocalImageHelper.Receiver(this);
    LocalImageHelper.registerLocalImageUpdateReceiver(this, imageUpdateReceiver);
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    LocaleManager.sharedManager().refreshLocale();
    super.onConfigurationChanged(newConfig);
    refreshLabels();
  }

  /** Sets the screen's texts again in the current language; screens with texts of their own override it. */
  public void refreshLabels() {
  }

  /** Whether the screen shows the app's styled action bar; screens without one answer false. */
  public boolean isToolbarEnabled() {
    return true;
  }

  /** Called when a bottom sheet of the screen closes; screens with a sheet override it. */
  protected void onSheetDismissed(boolean flag) {
  }

  public final void adjustBrandingReward() {
    ImageView BrandingReward;
    BrandingReward = (ImageView)getRootView().findViewById(R.id.welcome_action_bar_branding_reward);

    if (LocaleUtils.isFR()) {
      // On FR locales, the separate FR view replaces the default lookup.
      BrandingReward = (ImageView)getRootView().findViewById(R.id.welcome_action_bar_branding_reward_fr);
    }
    ViewGroup.LayoutParams layoutParams = BrandingReward.getLayoutParams();
    int wh = JsonUtils.dipToPixels(16);
    // Width keeps a 264:42 ratio to the height. Multiplying before dividing keeps precision; for
    // example, with wh = 32 px, width = 32 * 264 / 42 = 201 after integer division.
    layoutParams.width = wh * 264 / 42;
    layoutParams.height = wh;
    BrandingReward.setLayoutParams(layoutParams);
    //if device is phone and current language is FR, ES, IT, DE, BE then hide the branding icon
    if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
      if (LocaleUtils.isFR() || LocaleUtils.isES() || LocaleUtils.isIT() || LocaleUtils.isDE() || LocaleUtils.isBE()) {
        BrandingReward.setVisibility(View.GONE);
      }
      else {
        BrandingReward.setVisibility(View.VISIBLE);
      }
    }
    else {
      // for other devices always show this icon.
      BrandingReward.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setupActionBar() {
    if (!isToolbarEnabled()) {
      return;
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
    getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);
    // The stable layout applied on resume lays the content under the bar and hands it the bar's
    // height as window insets: the content takes them, so it starts below the bar.
    getRootView().setFitsSystemWindows(true);
    // Subclass layouts may not contain this view. findViewById then returns null, and the
    // resulting exception is ignored.
    try {
      findViewById(R.id.welcome_drawer_layout).setVisibility(View.GONE);
    } catch (Exception ex) { }
  }

  @Override
  protected void onInitialized() {
  }

  /** The toolbar of the screen's layout (id toolbar), else the theme's action bar, or null when it has neither. */
  public Toolbar getToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    return toolbar != null ? toolbar : findViewById(androidx.appcompat.R.id.action_bar);
  }

  private int appBarId;

  /** Makes the layout's toolbar with this id the action bar (for screens on a NoActionBar theme). */
  public void setupToolbar(int toolbarId) {
    setSupportActionBar((Toolbar) findViewById(toolbarId));
    appBarId = toolbarId;
  }

  /** The bar set up by setupToolbar, or null before that. */
  public View getAppBar() {
    return appBarId == 0 ? null : findViewById(appBarId);
  }

  /**
   * Applies a "stable" layout on the system bars (i.e. show the system bars, but make no layout
   * changes)
   */
  protected void applyStableLayout() {
    View decor = getWindow().getDecorView();
    if (decor != null) {
      decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalImageHelper.unregisterLocalImageUpdateReceiver(this, imageUpdateReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    applyStableLayout();
    showNotificationDialog();
    PromoOverlayManager.getInstance().onActivityResume(this);
    // While applyStableLayout and showNotificationDialog run, isResumed still reads false.
    isResumed = true; // last thing we do
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
    // Any subclass pausing clears this global flag.
    StartActivity.homeEnabled = false;
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    PurpleRainApp.onUserLeaveHint();
  }

  @Override
  protected void cancelPendingRequests() {
  }

  private void showNotificationDialog() {
    // Passes null when no message id has been stored.
    NotificationController.willShownNotificationDialog(
            this, PreferenceStore.instance().getString("notification_msgid", null));
  }
}
