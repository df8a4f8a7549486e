/*
 * Photo-editing screen built on the half-screen photo picker. createFragment installs a
 * PhotoEditFragment, and back presses, options-menu calls, photo selections and panel expand or
 * collapse events are forwarded to it. The casts rely on fragment holding that PhotoEditFragment.
 * Between onCreate and onDestroy the activity listens on the app event bus for
 * LaunchLoginViewWithinFlowEvent and opens the configured login handler when no user is logged in.
 */
package com.zalrolix.fplib.workflow.edit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.fplib.FPLibrary;
import com.zalrolix.fplib.FpLibConfig;
import com.zalrolix.fplib.event.LaunchLoginViewWithinFlowEvent;
import com.zalrolix.fplib.tools.AppBus;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.squareup.otto.Subscribe;

public class PhotoEditActivity extends SelectPhotoHalfScreenActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered after super.onCreate and undone in onDestroy; the anonymous listener holds a
    // reference to this activity.
    AppBus.getDefault().register(busListener);
    // Only ever turns auto-launch on; when the config flag is false, the superclass default is
    // left as it is.
    if (FPLibrary.getInstance().getConfig().isAutoLaunch()) {
      setAutoLaunch(true);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppBus.getDefault().unregister(busListener);
  }

  @Override
  protected void onLayoutReady() {

  }

  @Override
  public void onBackPressed() {
    // With the panel collapsed, back goes to the fragment, or is dropped when there is none,
    // instead of finishing. Every other panel state uses the normal back handling.
    if (getPanelState() == PanelState.COLLAPSE) {
      if (fragment == null) {
        return;
      }
      ((PhotoEditFragment) fragment).onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (fragment != null) {
      ((PhotoEditFragment) fragment).allowMenu(menu);
    }
    // The fragment adds its items first; the superclass's return value then decides the result.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The fragment's own return value is ignored, and the result always comes from the superclass.
    if (fragment != null) {
      ((PhotoEditFragment) fragment).onOptionsItemSelected(item);
    }
    return super.onOptionsItemSelected(item);
  }

  private final Object busListener = new Object() {
    @Subscribe
    public void onLaunchLoginViewWithinFlowEvent(LaunchLoginViewWithinFlowEvent event){
      // Login opens only when no user is logged in and a handler has been given to FPLibrary;
      // otherwise the event is ignored.
      if (!FpLibConfig.hasLogin() && FPLibrary.getInstance().getLoginHandler() != null) {
        FPLibrary.getInstance().getLoginHandler().launchLogin(PhotoEditActivity.this);
      }
    }
  };

  @Override
  public void createFragment() {
    this.fragment = new PhotoEditFragment();
  }

  @Override
  public void checkFragment() {
    if (fragment == null) {
    }
  }

  @Override
  public void onPhotoSelected(Photo photo) {
    if (null == fragment) {
      return;
    }
    fragment.onPhotoSelected(photo);
  }

  /**
   * The menu is hidden while the panel is expanded and shown again when it collapses.
   */
  @Override
  public void onPanelExpanded() {
    ((PhotoEditFragment) fragment).hideMenu();
  }

  @Override
  public void onPanelCollapsed() {
    ((PhotoEditFragment) fragment).showMenu();
  }
}
