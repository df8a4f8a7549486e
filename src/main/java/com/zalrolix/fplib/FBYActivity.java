/*
 * Base activity for the library's screens: on creation it registers a local-image update receiver,
 * sets or clears window fullscreen from the current orientation, and posts onLayoutReady to the
 * decor view. The receiver lives in one shared field. registerLocalImageReceiver runs in onCreate
 * and again in onResume, but it skips when a receiver already exists. onDestroy unregisters the
 * receiver and clears the field, so a later register creates a fresh one. Subclasses must supply
 * onLayoutReady.
 */
package com.zalrolix.fplib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.LocalImageHelper;

public abstract class FBYActivity extends BaseActivity{
  /**
   * Set by registerLocalImageReceiver and nulled by unregisterLocalImageReceiver; the null check
   * there keeps at most one registration from this class at a time.
   */
  protected LocalImageHelper.Receiver localImageReceiver;
  private boolean landscape = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d("FBYActivity", "onApplyWindowInsets " + "onCreate: ");
    registerLocalImageReceiver();
    applyOrientation(getResources().getConfiguration());
    // Posted, so it runs after the first layout pass.
    getWindow().getDecorView().post(this::onLayoutReady);
  }

  /**
   * Runs once after the screen's first layout.
   */
  protected abstract void onLayoutReady();

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterLocalImageReceiver();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger.d("FBYActivity", "onApplyWindowInsets " + "onStart: ");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Logger.d("FBYActivity", "onApplyWindowInsets " + "onStop: ");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger.d("FBYActivity", "onApplyWindowInsets " + "onResume: ");
    // onCreate has already registered, so this call does nothing unless the receiver was
    // unregistered in between.
    registerLocalImageReceiver();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }


  public void registerLocalImageReceiver() {
    if (localImageReceiver != null) {
      return;
    }
    localImageReceiver = new LocalImageHelper.Receiver(this);
    LocalImageHelper.registerLocalImageUpdateReceiver(this, localImageReceiver);
  }

  /**
   * Any orientation other than landscape, including undefined, clears the fullscreen flag and the
   * landscape field.
   */
  private void applyOrientation(Configuration config) {
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscape = true;
      //横屏隐藏状态栏
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      landscape = false;
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  public void unregisterLocalImageReceiver() {
    // The field is passed as it stands even if it is already null, as on a second call. It is then
    // nulled so registerLocalImageReceiver can register again.
    LocalImageHelper.unregisterLocalImageUpdateReceiver(this, localImageReceiver);
    localImageReceiver = null;
  }
}
