/*
 * Shows a full-screen welcome image from Price.getRewardsWelcomeUrl(), scaled to the screen width,
 * with one "see my rewards" button. Opened from the order summary or a deep link, the button
 * starts MyRewardsActivity and passes the entry point on. From any other entry point, the button
 * just closes this screen. Creating it also turns off the rewards-screen flag in RewardsManager
 * and hides the "no thanks" text.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fpfr.R;
import com.zalrolix.views.TextCapWordsButton;

public class MyRewardsWelcomeActivity extends FBYActivity {
  private FBYActivity activity;
  private RewardsManager.EntryPoint rewardsSource;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fp_activity_holidaycard_fullscreen_image);
    this.activity = this;
    // A missing "from" extra leaves this null, so the button falls through to finish().
    this.rewardsSource = (RewardsManager.EntryPoint) getIntent().getSerializableExtra("from");
    ImageView imageView = findViewById(R.id.image_full_screen);
    // Matrix scaling lets the load listener size the image by hand, not by a built-in scale type.
    imageView.setScaleType(ImageView.ScaleType.MATRIX);
    ImageLoader.getInstance().displayImage(Price.getRewardsWelcomeUrl(), imageView, new ImageLoader.ImageLoadListener() {
      @Override
      public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
        Matrix matrix = new Matrix();
        // Both axes use the same factor so the image fills the width and keeps its aspect ratio: a
        // 1080-pixel screen and a 540-pixel image give 2.0.
        float scale = (float) 1.0 * JsonUtils.getScreenWidth(activity) / loadedImage.getWidth();
        matrix.postScale(scale, (float) 1.0 * JsonUtils.getScreenWidth(activity) / loadedImage.getWidth());
        ((ImageView) view).setImageMatrix(matrix);
      }
    });

    TextCapWordsButton buttonPersonalize = (TextCapWordsButton) findViewById(R.id.button_personalize);
    // Cap-words styling is switched off for French.
    if (LocaleUtils.isFR()) {
      buttonPersonalize.setTextCapWords(false);
    }
    buttonPersonalize.setText(R.string.SEE_MY_REWARDS);
    ColorStateList stateList = ContextCompat.getColorStateList(this, R.color.btn_default_holo_reward_black_color);
    ViewCompat.setBackgroundTintList(buttonPersonalize, stateList);
    buttonPersonalize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (MyRewardsWelcomeActivity.this.rewardsSource == RewardsManager.EntryPoint.ORDER_SUMMARY || MyRewardsWelcomeActivity.this.rewardsSource == RewardsManager.EntryPoint.DEEP_LINK) {
          Intent intent = new Intent(MyRewardsWelcomeActivity.this.activity, MyRewardsActivity.class);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("from", MyRewardsWelcomeActivity.this.rewardsSource);
          MyRewardsWelcomeActivity.this.activity.startActivity(intent);
          MyRewardsWelcomeActivity.this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
          finish();
        }
      }
    });
    // INVISIBLE, not GONE, so the hidden text still takes up its space in the layout.
    findViewById(R.id.txt_nothanks).setVisibility(View.INVISIBLE);

    RewardsManager.getInstance().setRewardsScreenEnabled(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Applied in onResume so the status bar is hidden again each time the screen comes back to the
    // foreground.
    JsonUtils.hideStatusBar(this);
  }
}
