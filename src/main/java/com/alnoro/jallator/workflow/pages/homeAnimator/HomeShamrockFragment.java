/*
 * Runs the shamrock variant of the animated home intro as a subclass of HomeAnimatorFragment,
 * supplying layout rectangles, timing constants and four animator sets (shadow, animator view,
 * banner and canvas) through the overridden hooks. setupSubviews maps the Mc shamrock model's
 * holiday to holidayName. hasPartnerDeepLink takes precedence over that holiday when choosing
 * background colors, banner drawables and the banner's final scale. initDeviceConstants writes
 * static fields on HomeAnimatorUtils, and every layout and animation builder below reads them, so
 * they reflect whatever was last written there. When the canvas's scale phase ends, the click
 * handler is installed and the host's buttons and this fragment's interactivity are switched back
 * on.
 */
package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.animation.AnimatorHelper;
import com.alnoro.jallator.animation.AnimatorSetHolder;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

public class HomeShamrockFragment extends HomeAnimatorFragment {

    /**
     * Returned by getHomeViewTrackingId as the screen tracking id.
     */
    private final String screenName = "home_shamrock";
    /**
     * Returned by getBannerTrackingId as the banner click event id.
     */
    private final String clickEventName = "click_shamrock";
    /**
     * Holiday variant chosen by setupSubviews. It is null until that method first runs, and
     * unknown when the model is missing or carries any other holiday. getSegmentBackgroundResId,
     * applyHeaderImage and getBannerScale read it.
     */
    private FPABTestRepository.ABHolidayName holidayName;

    /**
     * Picks the segment color in priority order: a partner deep link first, then any of the three
     * holiday variants, then the default shamrock color. The first two branches also paint
     * img_animator_view with that color over a black background, so every call repeats that work.
     * applyHeaderImage calls this twice, once for the shadow view and once for the animator view.
     */
    @Override
    protected int getSegmentBackgroundResId() {
        if (hasPartnerDeepLink()) {
            ImageView animatorView = (ImageView) rootView.findViewById(R.id.img_animator_view);
            animatorView.setImageResource(R.color.shamrock_tmobile);
            animatorView.setBackgroundColor(Color.BLACK);
            return R.color.shamrock_tmobile;
        } else if (holidayName == FPABTestRepository.ABHolidayName.black_friday || holidayName == FPABTestRepository.ABHolidayName.cyber_monday || holidayName == FPABTestRepository.ABHolidayName.cyber_week) {
            ImageView animatorView = (ImageView) rootView.findViewById(R.id.img_animator_view);
            animatorView.setImageResource(R.color.shamrock_by_new);
            animatorView.setBackgroundColor(Color.BLACK);
            return R.color.shamrock_by_new;
        } else {
            // Also reached while holidayName is still null, since null matches none of the holiday
            // constants.
            return R.color.shamrock_bg;
        }
    }

    /**
     * Re-reads the shamrock model for the current returning-user state and maps its holiday to
     * holidayName. The field is reset to unknown first, so a null model, or a holiday other than
     * the three handled ones, never leaves an earlier value in place.
     */
    @Override
    protected void setupSubviews(){
        McActivityModel model = McActivityManager.getShamrockModel(AccountManager.isReturningUser());
        holidayName = FPABTestRepository.ABHolidayName.unknown;
        if(model != null) {
           if (model.getHolidayName() == McActivityModel.HolidayNameEnum.black_friday) {
               holidayName = FPABTestRepository.ABHolidayName.black_friday;
           } else if (model.getHolidayName() == McActivityModel.HolidayNameEnum.cyber_monday) {
               holidayName = FPABTestRepository.ABHolidayName.cyber_monday;
           } else if (model.getHolidayName() == McActivityModel.HolidayNameEnum.cyber_week) {
               holidayName = FPABTestRepository.ABHolidayName.cyber_week;
           }
        }
    }

    /**
     * Runs the parent setup first, then sets the listener on animatorView. setOnClickListener
     * replaces any listener the parent call put on that view. The canvas end callback calls this
     * once the intro finishes.
     */
    @Override
    protected void setupMcRibClick() {
        super.setupMcRibClick();
        animatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that isDoubleClick flags are dropped before any tracking or deep-link
                // handling.
                if (isDoubleClick()) {
                    return;
                }
                // Logs the tap, records the banner click, and only then hands off to the deep-link
                // handling.
                AmplitudeTracker.homeScreenButtonTapped("McProduct");
                trackBannerClick();
                handleDeepLinkClick();
            }
        });
    }

    /**
     * Lets the parent refresh first, then reapplies this variant's background, banner and canvas
     * images after it.
     */
    @Override
    protected void refreshHeaderImage() {
        super.refreshHeaderImage();
        applyHeaderImage();

    }

    /**
     * Reapplies the images on every resume, and because applyHeaderImage re-reads the model, a
     * holiday or partner state that changed meanwhile is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyHeaderImage();
    }

    /**
     * Returns early until bannerImage exists. setupSubviews runs before anything else so that
     * holidayName reflects the latest model by the time the background and banner choices read it.
     */
    public void applyHeaderImage() {
        if (bannerImage == null){
            return;
        }
        setupSubviews();

        // set the background colors
        if (shadowView != null) {
            shadowView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
        }
        if (animatorView != null) {
            animatorView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
        }
        // The if-chain fixes the priority: partner deep link, black_friday, cyber_monday,
        // cyber_week, then the default shamrock banner. Within every branch, PHONE_1x2 gets the
        // _s8 drawable, PAD_3x4 gets the _pad drawable, and any other device type gets the base
        // drawable.
        if (hasPartnerDeepLink()) {
            // T-Mobile banner is checked before the holiday banners
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                bannerImage.setImageResource(R.drawable.mcmug_tmobile_banner_s8);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                bannerImage.setImageResource(R.drawable.mcmug_tmobile_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.mcmug_tmobile_banner);
            }
            // Each non-default branch sets img_canvas to mc_mug. The default branch leaves
            // img_canvas showing whatever it already had.
            ImageView canvas = (ImageView) rootView.findViewById(R.id.img_canvas);
            canvas.setImageResource(R.drawable.mc_mug);
        } else if (holidayName == FPABTestRepository.ABHolidayName.black_friday) {
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                bannerImage.setImageResource(R.drawable.black_friday_banner_s8);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                bannerImage.setImageResource(R.drawable.black_friday_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.black_friday_banner);
            }
            ImageView canvas = (ImageView) rootView.findViewById(R.id.img_canvas);
            canvas.setImageResource(R.drawable.mc_mug);
        } else if (holidayName == FPABTestRepository.ABHolidayName.cyber_monday){
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                bannerImage.setImageResource(R.drawable.cyber_monday_banner_s8);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                bannerImage.setImageResource(R.drawable.cyber_monday_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.cyber_monday_banner);
            }
            ImageView canvas = (ImageView) rootView.findViewById(R.id.img_canvas);
            canvas.setImageResource(R.drawable.mc_mug);
        } else if (holidayName == FPABTestRepository.ABHolidayName.cyber_week){
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                bannerImage.setImageResource(R.drawable.cyber_week_banner_s8);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                bannerImage.setImageResource(R.drawable.cyber_week_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.cyber_week_banner);
            }
            ImageView canvas = (ImageView) rootView.findViewById(R.id.img_canvas);
            canvas.setImageResource(R.drawable.mc_mug);
        } else {
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                bannerImage.setImageResource(R.drawable.shamrock_banner_s8);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                bannerImage.setImageResource(R.drawable.shamrock_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.shamrock_banner);
            }
        }
    }

    /**
     * Fills the static timing and geometry fields shared through HomeAnimatorUtils. speedFactor
     * comes from the stored speed_factor_shamrock preference, defaulting to 2.0. It is written
     * before the super call, so any read inside that call sees it. Everything assigned after the
     * super call overrides whatever the parent wrote to the same fields.
     */
    @Override
    protected void initDeviceConstants(){
        HomeAnimatorUtils.speedFactor = PreferenceStore.instance().getFloat("speed_factor_shamrock", 2.0f);

        super.initDeviceConstants();

        // Each value is a base time in ms divided by speedFactor. With the default 2.0, the shadow
        // rises and falls in 750 ms each, the second phase starts at 1500 ms, and the banner fades
        // for 250 ms after a 1000 ms delay. A speedFactor of 0 gives float infinity, which the int
        // cast turns into Integer.MAX_VALUE.
        HomeAnimatorUtils.shadowRiseDuration = (int) (1500.0f / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.shadowFallDuration = (int) (1500.0f / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.secondPhaseDelay = (int) (3000.0f / HomeAnimatorUtils.speedFactor);
        // The banner and canvas final phases start at the same moment as the second phase.
        HomeAnimatorUtils.finalPhaseDelay = HomeAnimatorUtils.secondPhaseDelay;
        HomeAnimatorUtils.bannerFadeDuration = (int) (500.0f / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.bannerFadeDelay = (int) (2000.0f / HomeAnimatorUtils.speedFactor);

        // bannerAspectRatio matches bannerWidth / bannerHeight, and the canvas methods below use
        // the same ratio as a literal.
        HomeAnimatorUtils.bannerWidth = 1229.0f;
        HomeAnimatorUtils.bannerHeight = 733.0f;
        HomeAnimatorUtils.bannerAspectRatio = 1.6766713f;

        // Per-device geometry, in three groups: PHONE_1x2, PAD_3x4, and every other type. The
        // ratios multiply screenWidth or screenHeight in the canvas layout methods.
        // animatorViewScale sizes the resting animator view, and canvasTargetShrink divides the
        // canvas down to its final size.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            HomeAnimatorUtils.canvasWidthFactor = 0.65f;
            HomeAnimatorUtils.animatorViewScale = 1.6f;
            HomeAnimatorUtils.deviceOffsetRatio = 0.04f;
            HomeAnimatorUtils.canvasTopRatio = 0.3f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.7f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.53f;
            HomeAnimatorUtils.canvasTargetShrink = 2.0f;
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            HomeAnimatorUtils.canvasWidthFactor = 0.73f;
            HomeAnimatorUtils.animatorViewScale = 1.2f;
            HomeAnimatorUtils.deviceOffsetRatio = 0.16f;
            HomeAnimatorUtils.canvasTopRatio = 0.26f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.66f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.58f;
            HomeAnimatorUtils.canvasTargetShrink = 1.98f;
        } else {
            HomeAnimatorUtils.canvasWidthFactor = 0.65f;
            HomeAnimatorUtils.animatorViewScale = 1.5f;
            HomeAnimatorUtils.deviceOffsetRatio = 0.02f;
            HomeAnimatorUtils.canvasTopRatio = 0.32f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.67f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.56f;
            HomeAnimatorUtils.canvasTargetShrink = 2.2f;
        }

        // Turns screenWidth into canvas height. For PHONE_1x2 the divisor is 0.65 × 1229 / 733 ≈
        // 1.0898. On a 1080-wide screen the canvas is then 1080 / 1.0898 ≈ 990 high and 990 ×
        // 1.6766713 ≈ 1659 wide, roughly screenWidth / canvasWidthFactor.
        HomeAnimatorUtils.canvasSizeDivisor = HomeAnimatorUtils.canvasWidthFactor * 1229.0f / 733.0f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds nothing to the parent's view creation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // MARK: - init layout param for child
    protected FrameLayout.LayoutParams createAnimatorViewStartLayoutParams() {
        // Start rectangle for the animator view. Its width is 1.8 × screenWidth and its height is
        // width / 1.4025246. Its top sits at screenHeight, so it begins fully below the screen.
        // Its left margin is minus half the overflow, which keeps it horizontally centered. On a
        // 1080-wide screen that is 1944 wide, 1386 high, left −432.
        int widthHeader = (int) (screenWidth * 1.8f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthHeader, (int) ((float) widthHeader / 1.4025246f));
        layoutParams.topMargin = screenHeight;
        layoutParams.leftMargin = (int) ((float) (widthHeader - screenWidth) * -1 / 2.0f);

        return layoutParams;
    }

    /**
     * Rectangle the view slides up to in the first phase, with the same size and centering as the
     * start. The top is placed so the point 0.3120617 of the view's height down sits one third of
     * the screen above the bottom edge. At 1080×1920: 1920 − 640 − 432.5 gives a top of 847.
     */
    protected FrameLayout.LayoutParams createAnimatorViewTargetLayoutParams() {
        int widthHeader = (int) (screenWidth * 1.8f);
        int heightHeader = (int) ((float) widthHeader / 1.4025246f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthHeader, heightHeader);
        layoutParams.topMargin = (int) ((float) screenHeight - ((float) screenHeight * 0.33333334f) - ((float) heightHeader * 0.3120617f));
        layoutParams.leftMargin = (int) ((float) (widthHeader - screenWidth) * -1 / 2.0f);

        return layoutParams;
    }

    /**
     * Resting rectangle after the second phase. The width is screenWidth × animatorViewScale, with
     * the same height ratio and centering, and the top sits at 0.645 of screenHeight. For
     * PHONE_1x2 at 1080×1920 that is 1728 wide with a top of 1238.
     */
    @Override
    protected FrameLayout.LayoutParams createAnimatorViewLayoutParams() {
        int widthHeader = (int) (screenWidth * HomeAnimatorUtils.animatorViewScale);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthHeader, (int) ((float) widthHeader / 1.4025246f));
        layoutParams.topMargin = (int) ((float) screenHeight * 0.64f + (float) screenHeight * 0.005f);
        layoutParams.leftMargin = (int) ((float) (widthHeader - screenWidth) * -1 / 2.0f);

        return layoutParams;
    }

    @Override
    protected FrameLayout.LayoutParams createCanvasLayoutParams() {
        // Canvas start: full size from canvasSizeDivisor, left edge at screenWidth so it begins
        // just past the right side, top at canvasTopRatio of the height.
        int canvasHeight = (int) ((float) screenWidth / (HomeAnimatorUtils.canvasSizeDivisor));
        int canvasWidth = (int) ((float) canvasHeight * 1.6766713f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight);
        layoutParams.leftMargin = screenWidth;
        layoutParams.topMargin = (int) (HomeAnimatorUtils.canvasTopRatio * (float) screenHeight);

        return layoutParams;
    }

    /**
     * Same size and top as createCanvasLayoutParams, but flush with the left edge. The canvas
     * slides here first, and its layout is switched to this rectangle when the scale phase starts.
     */
    protected FrameLayout.LayoutParams createTopLeftLayoutParams() {
        int canvasHeight = (int) ((float) screenWidth / (HomeAnimatorUtils.canvasSizeDivisor));
        int canvasWidth = (int) ((float) canvasHeight * 1.6766713f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = (int) (HomeAnimatorUtils.canvasTopRatio * (float) screenHeight);

        return layoutParams;
    }

    @Override
    protected FrameLayout.LayoutParams createCanvasTargetLayoutParams() {
        // Final canvas rectangle: the full canvas size divided by canvasTargetShrink, placed at
        // canvasTargetLeftRatio of the width and canvasTargetTopRatio of the height. For PHONE_1x2
        // at 1080×1920, the full 1659×990 canvas becomes 829×495 at left 572, top 1344. The height
        // is truncated to int before being held as a float.
        float canvasHeight = (int) ((float) screenWidth / HomeAnimatorUtils.canvasSizeDivisor);
        int canvasWidth = (int) ((int) (1.6766713f * canvasHeight) / HomeAnimatorUtils.canvasTargetShrink);
        int targetHeight = (int) (canvasHeight / HomeAnimatorUtils.canvasTargetShrink);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, targetHeight);
        layoutParams.leftMargin = (int) (HomeAnimatorUtils.canvasTargetLeftRatio * (float) screenWidth);
        layoutParams.topMargin = (int) (HomeAnimatorUtils.canvasTargetTopRatio * (float) screenHeight);

        return layoutParams;
    }

    // MARK: - main build animation for shadow, animatorview, banner image & canvas
    @Override
    protected AnimatorSetHolder buildShadowAnimation() {
        // Two linear passes over a full-screen shadow. The first moves its top from screenHeight
        // to 0 over shadowRiseDuration, covering the screen from below. The second starts at
        // secondPhaseDelay and moves the top from 0 back to screenHeight, then hides the view.
        // With default timing the rise ends at 750 ms and the fall runs from 1500 to 2250 ms.
        AnimatorSetHolder holder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator animatorUp = ValueAnimator.ofFloat(0.0f, 1.0f);
        animatorUp.setInterpolator(new LinearInterpolator());
        animatorUp.setDuration(HomeAnimatorUtils.shadowRiseDuration);
        animatorUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float newPosition = (float) valueAnimator.getAnimatedValue();

                // A fresh full-screen params object is built on every frame; only topMargin
                // differs between frames.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                layoutParams.topMargin = (int) ((float) screenHeight - (float) screenHeight * newPosition);
                shadowView.setLayoutParams(layoutParams);
            }
        });

        animatorSet.play(animatorUp);

        ValueAnimator animatorDown = ValueAnimator.ofFloat(0.0f, 1.0f);
        animatorDown.setInterpolator(new LinearInterpolator());
        animatorDown.setDuration(HomeAnimatorUtils.shadowFallDuration);
        animatorDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float newPosition = (float) valueAnimator.getAnimatedValue();

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                layoutParams.topMargin = (int) ((float) screenHeight * newPosition);
                shadowView.setLayoutParams(layoutParams);
            }
        });
        animatorDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hide the shadow once it has moved out
                shadowView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // after(delay) measures from the start of the set, not from the end of the rise.
        animatorSet.play(animatorDown).after(HomeAnimatorUtils.secondPhaseDelay);

        holder.setAnimatorSet(animatorSet);
        return holder;
    }

    @Override
    protected AnimatorSetHolder buildAnimatorViewAnimation() {
        // First phase: the view is laid out at the start rectangle and slides to the target over
        // translateDuration. Second phase, from secondPhaseDelay: it scales from 1 to resting
        // width / target width while moving from the target to the resting rectangle over
        // animatorViewScaleDuration.
        AnimatorSetHolder holder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorView.setLayoutParams(createAnimatorViewStartLayoutParams());

        // translate position of animatorView to targetPosition
        FrameLayout.LayoutParams targetLayoutParams = createAnimatorViewTargetLayoutParams();
        FrameLayout.LayoutParams originalLayoutParams = createAnimatorViewStartLayoutParams();
        AnimatorHelper.AnimatorTranslateParam param = AnimatorHelper.getAnimatorTranslateParam(originalLayoutParams, targetLayoutParams);
        ValueAnimator animatorViewTranslateX = AnimatorHelper.translateX(animatorView, HomeAnimatorUtils.translateDuration, param.startX, param.endX, null);
        ValueAnimator animatorViewTranslateY = AnimatorHelper.translateY(animatorView, HomeAnimatorUtils.translateDuration, param.startY, param.endY, null);
        animatorSet.play(animatorViewTranslateX).with(animatorViewTranslateY);

        // scale and translate position with the scale animation
        originalLayoutParams = createAnimatorViewLayoutParams();
        targetLayoutParams = createAnimatorViewTargetLayoutParams();

        // For PHONE_1x2 on a 1080-wide screen this is 1728 / 1944 ≈ 0.889.
        float scaleFactor = (float) originalLayoutParams.width / (float) targetLayoutParams.width;
        // The arguments are reversed relative to the first phase, so this translation runs from
        // the target rectangle to the resting one.
        param = AnimatorHelper.getAnimatorTranslateParam(targetLayoutParams, originalLayoutParams);
        ValueAnimator scaleAnimation = AnimatorHelper.scale(animatorView, HomeAnimatorUtils.animatorViewScaleDuration, 1.0f, scaleFactor, null);
        ValueAnimator scaleTranslateX = AnimatorHelper.translateX(animatorView, HomeAnimatorUtils.animatorViewScaleDuration, param.startX, param.endX, null);
        ValueAnimator scaleTranslateY = AnimatorHelper.translateY(animatorView, HomeAnimatorUtils.animatorViewScaleDuration, param.startY, param.endY, null);
        animatorSet.play(scaleAnimation).with(scaleTranslateX).with(scaleTranslateY).after(HomeAnimatorUtils.secondPhaseDelay);

        // Hung on scaleTranslateY, which starts together with the scale and the X translation.
        scaleTranslateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // At the start of the second phase, the layout jumps to the target rectangle, the
                // home view is hidden and mcribHomeLayout is shown.
                animatorView.setLayoutParams(createAnimatorViewTargetLayoutParams());
                homeView.setVisibility(View.GONE);
                mcribHomeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        holder.setAnimatorSet(animatorSet);
        return holder;
    }

    @Override
    protected AnimatorSetHolder buildBannerAnimation() {
        // The banner fades its image alpha from 0 to 255 over bannerFadeDuration, starting at
        // bannerFadeDelay. From finalPhaseDelay it then scales to getBannerScale while moving
        // between the two banner rectangles over scaleDuration.
        AnimatorSetHolder holder = new AnimatorSetHolder();
        AnimatorSet animatorSet = new AnimatorSet();

        Animator bannerAlpha = AnimatorHelper.customAnimate(bannerImage, HomeAnimatorUtils.bannerFadeDuration, 0.0f, 255.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The first fade frame makes the banner visible, so it can sit hidden until the
                // fade begins. The float value is truncated to the 0–255 image alpha.
                if (bannerImage.getVisibility() != View.VISIBLE) {
                    bannerImage.setVisibility(View.VISIBLE);
                }

                float alpha = (float) valueAnimator.getAnimatedValue();
                bannerImage.setImageAlpha((int) alpha);
            }
        });

        // With default timing the fade runs from 1000 to 1250 ms, and the scale starts at 1500 ms.
        animatorSet.play(bannerAlpha).after(HomeAnimatorUtils.bannerFadeDelay);


        FrameLayout.LayoutParams targetLayoutParams = createBannerTargetLayoutParams();
        FrameLayout.LayoutParams originalLayoutParams = createBannerLayoutParams();
        float scaleFactor = getBannerScale();
        AnimatorHelper.AnimatorTranslateParam param = AnimatorHelper.getAnimatorTranslateParam(originalLayoutParams, targetLayoutParams);
        ValueAnimator bannerScale = AnimatorHelper.scale(bannerImage, HomeAnimatorUtils.scaleDuration, 1.0f, scaleFactor, null);
        ValueAnimator bannerTranslateX = AnimatorHelper.translateX(bannerImage, HomeAnimatorUtils.scaleDuration, param.startX, param.endX, null);
        ValueAnimator bannerTranslateY = AnimatorHelper.translateY(bannerImage, HomeAnimatorUtils.scaleDuration, param.startY, param.endY, null);
        animatorSet.play(bannerScale).with(bannerTranslateX).with(bannerTranslateY).after(HomeAnimatorUtils.finalPhaseDelay);

        holder.setAnimatorSet(animatorSet);
        return holder;
    }

    @Override
    protected AnimatorSetHolder buildCanvasAnimation() {
        // The canvas is laid out just off the right edge and slides to the left edge over
        // translateDuration. From finalPhaseDelay it then scales by target width / top-left width
        // while moving from the top-left rectangle to the target over scaleDuration.
        AnimatorSetHolder holder = new AnimatorSetHolder();
        AnimatorSet animatorSet = new AnimatorSet();

        canvasImage.setLayoutParams(createCanvasLayoutParams());

        // translate position of canvas to the top left position
        FrameLayout.LayoutParams targetLayoutParams = createTopLeftLayoutParams();
        FrameLayout.LayoutParams originalLayoutParams = createCanvasLayoutParams();
        AnimatorHelper.AnimatorTranslateParam param = AnimatorHelper.getAnimatorTranslateParam(originalLayoutParams, targetLayoutParams);
        ValueAnimator canvasTranslateX = AnimatorHelper.translateX(canvasImage, HomeAnimatorUtils.translateDuration, param.startX, param.endX, null);
        ValueAnimator canvasTranslateY = AnimatorHelper.translateY(canvasImage, HomeAnimatorUtils.translateDuration, param.startY, param.endY, null);
        animatorSet.play(canvasTranslateX).with(canvasTranslateY);

        // scale and translate position with the scale animation
        originalLayoutParams = createCanvasTargetLayoutParams();
        targetLayoutParams = createTopLeftLayoutParams();

        // For PHONE_1x2 at 1080 wide this is 829 / 1659 ≈ 0.50.
        float scaleFactor = (float) originalLayoutParams.width / (float) targetLayoutParams.width;
        param = AnimatorHelper.getAnimatorTranslateParam(targetLayoutParams, originalLayoutParams);
        ValueAnimator scaleAnimation = AnimatorHelper.scale(canvasImage, HomeAnimatorUtils.scaleDuration, 1.0f, scaleFactor, null);
        ValueAnimator scaleTranslateX = AnimatorHelper.translateX(canvasImage, HomeAnimatorUtils.scaleDuration, param.startX, param.endX, null);
        ValueAnimator scaleTranslateY = AnimatorHelper.translateY(canvasImage, HomeAnimatorUtils.scaleDuration, param.startY, param.endY, null);
        animatorSet.play(scaleAnimation).with(scaleTranslateX).with(scaleTranslateY).after(HomeAnimatorUtils.finalPhaseDelay);

        scaleTranslateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The scale phase starts with the canvas laid out at the top-left rectangle, which
                // is where its translation begins.
                canvasImage.setLayoutParams(createTopLeftLayoutParams());
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cancelling a running animator also leads here. The deep-link flag is cleared and
                // the click listener is installed unconditionally. The buttons, interactivity and
                // onAnimationEnded are reached only while the fragment is attached, and the host
                // must be a StartActivity for the cast to succeed.
                DeepLinkManager.mcRibDeeplinkActive = false;
                setupMcRibClick();

                if (getActivity() != null) {
                    ((StartActivity) getActivity()).setButtonsEnabled(true);
                    HomeShamrockFragment.this.setInteractive(true);
                    onAnimationEnded();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        holder.setAnimatorSet(animatorSet);
        return holder;
    }


    /**
     * Final banner scale: 1 for the partner banner and all three holiday banners, 0.8 for the
     * default shamrock banner. The branch order matches the priority used in applyHeaderImage.
     */
    private float getBannerScale() {
        if (hasPartnerDeepLink()) {
            return 1f;
        } else if(holidayName == FPABTestRepository.ABHolidayName.black_friday || holidayName == FPABTestRepository.ABHolidayName.cyber_week || holidayName == FPABTestRepository.ABHolidayName.cyber_monday){
            return 1f;
        }
        else {
            return 0.8f;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_homeshamrock;
    }

    /**
     * Fixed menu-click tracking id for this variant.
     */
    @Override
    protected String getMenuClickTrackingId() {
        return "click_normal_print_of_shamrock";
    }

    @Override
    protected String getHomeViewTrackingId() {
        return screenName;
    }

    @Override
    protected String getBannerTrackingId() {
        return clickEventName;
    }
}
