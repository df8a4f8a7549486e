/*
 * A tappable card for one of three apps, chosen by the appType attribute and built from
 * layout_fpyw with a GIF, a title, an action button and an installed badge. While the card is
 * attached, a global layout listener keeps the children's sizes proportional to the card's
 * measured size. The host starts and cancels the delayed GIF playback with startGifAnimation and
 * stopGifAnimation, sets the installed look with updateState, and can pop the badge with
 * showInstalledAnimation. Tapping the GIF or the button tries to launch the chosen app or closes
 * the host activity, then reports the click through JallaTorApi.
 */
package com.alnoro.jallator.workflow.pages.fpyw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.main.ResourceIds;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.zalrolix.fpfr.R;

import java.io.IOException;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FPYWCellView extends LinearLayout {
    private AppCompatImageView installedBadge;
    // App type: 0 = fp, 1 = pb, 2 = pt
    private int appType = 0;
    private String label = "";
    private GifImageView gifImage;
    private AppCompatButton actionButton;
    /**
     * Kept in a field so that onDetachedFromWindow removes the same listener object that
     * onAttachedToWindow added; a new this::adjustLayout would be a different instance and would
     * stay registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::adjustLayout;

    public FPYWCellView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.CombineStyleable.FPYWCellView, defStyle, 0);
        // Index 0 holds the app type, defaulting to 0, and index 1 holds the label. Both are read
        // before initView because initView copies the label into the title.
        appType=a.getInteger(0,0);
        label = a.getString(1);
        a.recycle();
        initView(context);
    }
    public FPYWCellView(Context context, AttributeSet attrs){
        // Passes defStyle 0, so no default style attribute is applied when the card is inflated
        // from XML.
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        setBackgroundResource(R.drawable.fpyw_item_bg);
        // The layout is inflated into this view itself, so the children found below are its
        // descendants; the casts need layout_fpyw to use these exact view types.
        inflate(context, R.layout.layout_fpyw, this);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        gifImage = (GifImageView) findViewById(R.id.img_gif);
        TextView title = (TextView) findViewById(R.id.tv_fpyw);
        actionButton = (AppCompatButton) findViewById(R.id.btn_fpyw);
        installedBadge = (AppCompatImageView) findViewById(R.id.img_fpyw_installed);

        title.setText(label);

        actionButton.setOnClickListener(this::onActionButtonClick);
        // The GIF and the button share one click path through performAction.
        gifImage.setOnClickListener(this::onGifClick);
    }

    private void adjustLayout() {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Example: a 600 by 200 px card gives a 222 px button width, a 40 px square badge and a
        // 152 px GIF height (200 × 0.76).
        int btnWidth = (int) (width *0.37f);
        int badgeSize = (int) (height *0.2f);
        // Setting unchanged params would lay the window out again after every pass, without end.
        if (gifImage.getLayoutParams().height == (int) (height * 0.76f)
                && installedBadge.getLayoutParams().width == badgeSize && actionButton.getLayoutParams().width == btnWidth) {
            return;
        }
        // These casts need the GIF, the badge and the button to sit directly in a ConstraintLayout
        // inside layout_fpyw.
        ConstraintLayout.LayoutParams gifParam = (ConstraintLayout.LayoutParams) gifImage.getLayoutParams();
        gifParam.height = (int) (height*0.76f);
        gifImage.setLayoutParams(gifParam);
        ConstraintLayout.LayoutParams badgeParam = (ConstraintLayout.LayoutParams) installedBadge.getLayoutParams();
        badgeParam.width = badgeSize;badgeParam.height = badgeSize;
        installedBadge.setLayoutParams(badgeParam);
        ConstraintLayout.LayoutParams btnParam = (ConstraintLayout.LayoutParams) actionButton.getLayoutParams();
        btnParam.width = btnWidth;
        actionButton.setLayoutParams(btnParam);
    }

    private void onActionButtonClick(View view) {
        performAction();
    }

    private void onGifClick(View view) {
        performAction();
    }

    private void performAction() {
        // The launch or close runs first, and the click is reported even when nothing was
        // launched.
        launchSelectedApp();
        trackClick();
    }

    private void launchSelectedApp() {
        startInstalledApp();
    }

    private void startInstalledApp() {
        Intent launchIntent;
        // The back path needs the view's context to be an Activity. Types 1 and 2 open the app's
        // launch intent and fall back to onBackPressed when the package has none; they do nothing
        // when the app is not installed. Any type other than 0, 1 or 2 does nothing.
        switch (appType) {
            case 0:
                ((Activity) getContext()).onBackPressed();
                break;
            case 1:
                if (JsonUtils.isPBInstalled(getContext())) {
                    launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(LocaleUtils.getPBPackageName());
                    if (launchIntent == null) {
                        ((Activity) getContext()).onBackPressed();
                    } else {
                        getContext().startActivity(launchIntent);
                    }
                }
                break;
            case 2:
                if (JsonUtils.isPTInstalled(getContext())) {
                    launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.zalrolix.fptiles.ww");
                    if (launchIntent == null) {
                        ((Activity) getContext()).onBackPressed();
                    } else {
                        getContext().startActivity(launchIntent);
                    }
                }
                break;
        }
    }

    private void trackClick() {
        String appName;
        switch (appType) {
            case 1:
                appName = "pb";
                break;
            case 2:
                appName = "pt";
                break;
            // Any type other than 1 or 2 is reported as fp.
            default:
                appName = "fp";
        }
        // Both callbacks are empty, so the result of the request never changes the card.
        JallaTorApi.getsInstance().trackProductClicked(appName, new JallaTorApi.ApiCallback() {

            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onError(JSONObject json) {

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after every layout pass while the cell is attached, so child sizes keep tracking
        // the cell's measured size; they are set only when they change.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the listener before the view leaves the window, mirroring the add in
        // onAttachedToWindow.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the UI thread once the delay from startGifAnimation has passed. It picks the asset
     * for the card's type and plays it once (loop count 1); if the asset can't be read, it prints
     * the stack trace and keeps the current image.
     */
    private Runnable gifLoader = new Runnable() {
        @Override
        public void run() {
            if (appType==0) {
                try {
                    GifDrawable drawable = new GifDrawable(PurpleRainApp.getLastInstance().getAssets(), "fpyw_gif_fp.gif");
                    drawable.setLoopCount(1);
                    gifImage.setImageDrawable(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(appType==1){
                try {
                    GifDrawable drawable = new GifDrawable(PurpleRainApp.getLastInstance().getAssets(), "fpyw_gif_pb.gif");
                    drawable.setLoopCount(1);
                    gifImage.setImageDrawable(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(appType==2){
                try {
                    GifDrawable drawable = new GifDrawable(PurpleRainApp.getLastInstance().getAssets(), "fpyw_gif_pt.gif");
                    drawable.setLoopCount(1);
                    gifImage.setImageDrawable(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                throw new IllegalArgumentException("AppType is invalid!");
            }
        }
    };

    public void startGifAnimation(){
        // Delays of 500, 1000 and 1500 ms for types 0, 1 and 2 make the three cards start their
        // GIFs one after another. Each call posts another run, so two calls without
        // stopGifAnimation queue two loads.
        if (appType==0){
            postDelayed(gifLoader,500);
        }else if(appType==1){
            postDelayed(gifLoader, 1000);
        }else if(appType==2){
            postDelayed(gifLoader, 1500);
        }else{
            throw new IllegalArgumentException("AppType is invalid!");
        }
    }
    public void stopGifAnimation(){
        // Cancels only a load that is still waiting for its delay; a GIF that is already set keeps
        // playing its single loop.
        removeCallbacks(gifLoader);
    }
    public void showInstalledAnimation() {
        // The badge is made visible before the animation starts so the scale has something to
        // draw.
        installedBadge.setVisibility(VISIBLE);
        // The badge grows from 0 to 1.3 times its size around its centre, accelerating, over 400
        // ms.
        ScaleAnimation animation = new ScaleAnimation(0,1.3f,0,1.3f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);
        // Each start offset is 600 ms after the matching GIF delay in startGifAnimation (500 to
        // 1100, 1000 to 1600, 1500 to 2100), so the badge pops after its card's GIF has begun.
        switch (appType){
            case 0:
                animation.setStartOffset(1100);
                break;
            case 1:
                animation.setStartOffset(1600);
                break;
            case 2:
                animation.setStartOffset(2100);
                break;
            default:
                // An unknown type gets a shorter 150 ms scale with the type-0 offset.
                animation.setDuration(150);
                animation.setStartOffset(1100);
                break;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                installedBadge.clearAnimation();
            }
        });
        installedBadge.startAnimation(animation);
    }

    public void updateState(boolean notInstalled) {
        // true hides the badge, uses the default button tint and the get-the-app text; false shows
        // the badge with the fpyw_btn_unenable tint and the got-it text. Repeating a call with the
        // same value leaves the same state.
        installedBadge.setVisibility(notInstalled?GONE:VISIBLE);
        ViewCompat.setBackgroundTintList(actionButton, ContextCompat.getColorStateList(getContext(), notInstalled?R.color.btn_default_holo_light_color:R.color.fpyw_btn_unenable));

        actionButton.setText(LocaleUtils.getString(notInstalled?R.string.TXT_FPYW_BTN_GET_THE_APP:R.string.TXT_GOT_IT));

    }
}
