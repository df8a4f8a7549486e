/*
 * Builds and runs a timed intro for one home-screen segment whose images depend on the device type
 * and on the state of an McActivityModel. Once the root view first measures a non-zero size, the
 * layout listener works out each view's start and target frames from the screen size and from the
 * per-device ratios that initDeviceConstants writes into HomeAnimatorUtils statics. It wraps each
 * view and its AnimatorSet in an AnimatorTarget and registers it with the AnimationController
 * instance. With playAnimation set, the header slides up from below and the overlay images fade
 * in; after a hold, the header and overlays shrink or move into their banner slots together, and
 * the end of the price move restores clicks and input. Without it, the end-state visibility is set
 * directly and the controller is stopped, while updateCardImages picks claim or redeem and
 * new-year or default artwork after layout and on every resume.
 */
package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.animation.AnimatorHelper;
import com.alnoro.jallator.animation.AnimationController;
import com.alnoro.jallator.animation.AnimatorSetHolder;
import com.alnoro.jallator.animation.AnimatorTarget;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

/**
 * Relies on state declared outside this class: rootView, homeView, shadowView, animatorView,
 * canvasImage, mcribHomeLayout, mcribHomeImage, screenWidth, screenHeight and playAnimation. It
 * also calls isDoubleClick, trackBannerClick, openExternalUrl and setInteractive from
 * HomeAnimatorFragment or its ancestors. The overrides here supply the layout resource, device
 * constants, subviews, layout pass and tracking ids to that base.
 */
public class HomeMcGiftCardFragment extends HomeAnimatorFragment {

    private static final String TAG2 = "HomeMcGiftCardFragment";
    /**
     * Null until setupSubviews looks them up in rootView; updateCardImages checks for null before
     * touching them, so it may run before the views exist.
     */
    protected ImageView fpLogoView, tipView, priceView, giftCardView, towardsView, ctaView, limitView, holidayCardView;
    protected ImageView bannerBottomShadowView;

    /**
     * Recreated on each successful layout pass; each one pairs a view with its AnimatorSetHolder
     * and with the frame the view ends in, and is registered with the AnimationController.
     */
    protected AnimatorTarget fpLogoAnimation, tipAnimation, priceAnimation, giftCardAnimation, towardsAnimation, ctaAnimation, limitAnimation, holidayCardAnimation;

    /**
     * getHomeViewTrackingId returns the redeem id when the looked-up model's status is redeem and
     * the claim id otherwise, including when no model is found; getBannerTrackingId returns the
     * click id in every case.
     */
    private final String claimTrackingId = "home_claim_mcgiftcard";
    private final String redeemTrackingId = "home_redeem_mcgiftcard";
    private final String clickTrackingId = "click_mcgiftcard";

    /**
     * Background colour passed to shadowView.setup and animatorView.setup during the layout pass.
     * The new-year colour is chosen only when the gift-card model exists and its holiday is
     * new_year; a null model or any other holiday gives the default colour. updateCardImages makes
     * the same choice for the backgrounds of those two views.
     */
    @Override
    protected int getSegmentBackgroundResId () {

        McActivityModel holidayModel = McActivityManager.getMcGiftCardModel();

        if(holidayModel != null && holidayModel.getHolidayName() == McActivityModel.HolidayNameEnum.new_year){
            return R.color.mcgiftcard_newyear_bg;
        }else {
            return R.color.mcgiftcard_bg;
        }

    }

    /**
     * Calls the parent first, then sets the holiday card and four overlay images for one of three
     * device buckets: PHONE_1x2, PAD_3x4, or anything else. updateCardImages also sets
     * holidayCardView's image, so whichever of the two runs later decides which card shows. The
     * tip, towards and cta images are left to updateCardImages because they depend on the model.
     */
    @Override
    protected void refreshHeaderImage () {
        super.refreshHeaderImage();
        holidayCardView.setImageResource(R.drawable.mccard_card_1);
        // Same three-way split as initDeviceConstants, so the image set and the layout ratios come
        // from the same device bucket.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
            fpLogoView.setImageResource(R.drawable.mcgc_fplogo_s8);
            priceView.setImageResource(R.drawable.mcgc_price_s8);
            giftCardView.setImageResource(R.drawable.mcgc_giftcard_s8);
            limitView.setImageResource(R.drawable.mcgc_limit_s8);
        }else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            fpLogoView.setImageResource(R.drawable.mcgc_fplogo_pad);
            priceView.setImageResource(R.drawable.mcgc_price_pad);
            giftCardView.setImageResource(R.drawable.mcgc_giftcard_pad);
            limitView.setImageResource(R.drawable.mcgc_limit_pad);
        }else {
            fpLogoView.setImageResource(R.drawable.mcgc_fplogo);
            priceView.setImageResource(R.drawable.mcgc_price);
            giftCardView.setImageResource(R.drawable.mcgc_giftcard);
            limitView.setImageResource(R.drawable.mcgc_limit);
        }

    }

    /**
     * Writes every size, position ratio and duration that the frame and animator builders read
     * into static HomeAnimatorUtils fields. These values are shared with anything else that reads
     * those statics, and they must be in place before the first onGlobalLayout builds the
     * animation. The position ratios are fractions of screenWidth or screenHeight; the image
     * widths and heights are used here only through their aspect ratios.
     */
    @Override
    protected void initDeviceConstants () {

        // The speed factor comes from the preference key, with a default of 1.7. Each duration
        // below is a base millisecond value divided by it, so a larger factor plays faster. A
        // stored 0 would make the divisions infinite, and the int casts would then saturate at
        // Integer.MAX_VALUE.
        HomeAnimatorUtils.speedFactor = PreferenceStore.instance().getFloat("speed_factor_shamrock", 1.7f);
        // The parent runs after speedFactor is set and before the durations below, so values
        // assigned here replace any the parent sets for the same fields.
        super.initDeviceConstants();

        // With the default 1.7, intro translate, shrink and element move are each (int)(1000 /
        // 1.7) = 588 ms, and hold is (int)(3500 / 1.7) = 2058 ms.
        HomeAnimatorUtils.introTranslateDuration = (int) (1000 / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.shrinkDuration = (int) (1000 / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.holdDuration = (int) (3500 / HomeAnimatorUtils.speedFactor);
        // Element moves wait exactly as long as the header shrink and the shadow slide-down, so
        // all of them start together, at 2058 ms with the default factor.
        HomeAnimatorUtils.elementMoveDelay = HomeAnimatorUtils.holdDuration;
        HomeAnimatorUtils.elementMoveDuration = (int) (1000 / HomeAnimatorUtils.speedFactor); // scale, translate

        // With a factor of 1.7 the half, one, quarter and one-and-a-half second values come to
        // 294, 588, 147 and 882 ms.
        HomeAnimatorUtils.halfSecondDuration = (int) (500 / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.oneSecondDuration = (int) (1000 / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.quarterSecondDuration = (int) (250 / HomeAnimatorUtils.speedFactor);
        HomeAnimatorUtils.oneAndHalfSecondDuration = (int) (1500 / HomeAnimatorUtils.speedFactor);

        // Takes what is left of a 3000 ms window after the intro, divided by speedFactor and by 3.
        // (3000 − 588) is the integer 2412, and 2412 / 1.7 / 3 ≈ 472.9, truncated to 472 ms, so
        // each fade-in runs from 588 ms to about 1060 ms.
        HomeAnimatorUtils.fadeInDuration = (int) ((3000 - HomeAnimatorUtils.introTranslateDuration) / HomeAnimatorUtils.speedFactor / 3);

        // The design canvas is fixed at 882 × 1129 for every device bucket, an aspect of about
        // 0.781.
        HomeAnimatorUtils.designWidth = 882.0f;
        HomeAnimatorUtils.designHeight = 1129.0f;
        HomeAnimatorUtils.designAspectRatio = 882.f / 1129.0f;

        // PHONE_1x2 is the only bucket that also sets the header sizes; the other two keep
        // whatever header values HomeAnimatorUtils already holds.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            HomeAnimatorUtils.contentRatio = 0.55f;
            // animatorViewWidthFactor sizes the header's final banner frame in
            // createAnimatorViewLayoutParams. On a 1080-wide screen, 1.6 gives a 1728 × 1232
            // frame, against 1296 wide for the pad's 1.2 and 1620 wide for the default bucket's
            // 1.5.
            HomeAnimatorUtils.animatorViewWidthFactor = 1.6f;
            HomeAnimatorUtils.headerWidth = 1440.0f;
            HomeAnimatorUtils.headerHeight = 992.0f;
            HomeAnimatorUtils.headerAspectRatio = HomeAnimatorUtils.headerWidth / HomeAnimatorUtils.headerHeight;

            // holiday card
            HomeAnimatorUtils.holidayCardTopRatio = 0.68500000f;
            // The holiday card keeps one size from start to end, and the top ratio serves both
            // frames. Only the left margin changes, from minus the card's width to this fraction
            // of screenWidth.
            HomeAnimatorUtils.holidayCardTargetLeftRatio = 0.02f;
            HomeAnimatorUtils.holidayCardWidthDivisor = 2.6f;

            // fp logo
            HomeAnimatorUtils.fpLogoWidth = 1440.0f;
            HomeAnimatorUtils.fpLogoHeight = 318.0f;
            // Each aspect ratio turns a full-width image into its on-screen height: on a 1080-wide
            // screen, 1440 / 318 ≈ 4.53 gives a 238-pixel logo.
            HomeAnimatorUtils.fpLogoAspectRatio = HomeAnimatorUtils.fpLogoWidth / HomeAnimatorUtils.fpLogoHeight;
            HomeAnimatorUtils.fpLogoTopRatio = 0.02f;
            HomeAnimatorUtils.fpLogoTargetLeftRatio = 0.0f;
            // A target left and top of 0 pin the shrunken logo to the top-left corner. The price
            // move's start listener sets it GONE, and does the same for the limit image, which has
            // the same 0, 0 target.
            HomeAnimatorUtils.fpLogoTargetTopRatio = 0.0f;
            // A divisor of 2 halves both the width and the height of the target frame.
            HomeAnimatorUtils.fpLogoScaleDivisor = 2.0f;

            // tip
            HomeAnimatorUtils.tipWidth = 1440.0f;
            HomeAnimatorUtils.tipHeight = 219.0f;
            HomeAnimatorUtils.tipAspectRatio = HomeAnimatorUtils.tipWidth / HomeAnimatorUtils.tipHeight;
            HomeAnimatorUtils.tipTopRatio = 0.15f;
            HomeAnimatorUtils.tipTargetLeftRatio = 0.35f;
            HomeAnimatorUtils.tipTargetTopRatio = 0.675f;
            // Tip target on a 1080-wide screen: width (int)(1080 / 1.4) = 771. The start height is
            // (int)(1080 / (1440 / 219)), which is 164.25 truncated to 164, and it shrinks to 117.
            HomeAnimatorUtils.tipScaleDivisor = 1.4f;

            // price
            HomeAnimatorUtils.priceWidth = 1440.0f;
            HomeAnimatorUtils.priceHeight = 766.0f;
            HomeAnimatorUtils.priceAspectRatio = HomeAnimatorUtils.priceWidth / HomeAnimatorUtils.priceHeight;
            HomeAnimatorUtils.priceTopRatio = 0.22f;
            HomeAnimatorUtils.priceTargetLeftRatio = 0.4f;
            HomeAnimatorUtils.priceTargetTopRatio = 0.735f;
            // The price image shrinks the most: 1080 / 5.8 gives a target width of 186, a scale of
            // about 0.17 from its full-width start.
            HomeAnimatorUtils.priceScaleDivisor = 5.8f;

            // giftcard
            HomeAnimatorUtils.giftCardWidth = 1440.0f;
            HomeAnimatorUtils.giftCardHeight = 316.0f;
            HomeAnimatorUtils.giftCardAspectRatio = HomeAnimatorUtils.giftCardWidth / HomeAnimatorUtils.giftCardHeight;
            HomeAnimatorUtils.giftCardTopRatio = 0.53f;
            HomeAnimatorUtils.giftCardTargetLeftRatio = 0.465f;
            HomeAnimatorUtils.giftCardTargetTopRatio = 0.727f;
            // The gift card target's left ratio of 0.465 puts it just right of the price target's
            // 0.4, and both target tops sit near 0.73 of the screen height.
            HomeAnimatorUtils.giftCardScaleDivisor = 1.63f;

            // towards
            HomeAnimatorUtils.towardsWidth = 1440.0f;
            HomeAnimatorUtils.towardsHeight = 332.0f;
            HomeAnimatorUtils.towardsAspectRatio = HomeAnimatorUtils.towardsWidth / HomeAnimatorUtils.towardsHeight;
            HomeAnimatorUtils.towardsTopRatio = 0.63f;
            HomeAnimatorUtils.towardsTargetLeftRatio = 0.375f;
            HomeAnimatorUtils.towardsTargetTopRatio = 0.795f;
            HomeAnimatorUtils.towardsScaleDivisor = 1.5f;

            // cta
            HomeAnimatorUtils.ctaWidth = 1440.0f;
            HomeAnimatorUtils.ctaHeight = 331.0f;
            HomeAnimatorUtils.ctaAspectRatio = HomeAnimatorUtils.ctaWidth / HomeAnimatorUtils.ctaHeight;
            HomeAnimatorUtils.ctaTopRatio = 0.75f;
            HomeAnimatorUtils.ctaTargetLeftRatio = 0.395f;
            HomeAnimatorUtils.ctaTargetTopRatio = 0.875f;
            HomeAnimatorUtils.ctaScaleDivisor = 1.6f;

            // limit
            HomeAnimatorUtils.limitWidth = 1440.0f;
            HomeAnimatorUtils.limitHeight = 175.0f;
            HomeAnimatorUtils.limitAspectRatio = HomeAnimatorUtils.limitWidth / HomeAnimatorUtils.limitHeight;
            HomeAnimatorUtils.limitTopRatio = 0.85f;
            HomeAnimatorUtils.limitTargetLeftRatio = 0.0f;
            HomeAnimatorUtils.limitTargetTopRatio = 0.0f;
            HomeAnimatorUtils.limitScaleDivisor = 2.0f;
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            HomeAnimatorUtils.contentRatio = 0.6f;
            HomeAnimatorUtils.animatorViewWidthFactor = 1.2f;

            // holiday card
            HomeAnimatorUtils.holidayCardTopRatio = 0.66500000f;
            HomeAnimatorUtils.holidayCardTargetLeftRatio = 0.08f;
            // A divisor of 3.2 makes the pad holiday card 0.3125 of the screen width, against
            // about 0.385 with the 2.6 used in the other buckets.
            HomeAnimatorUtils.holidayCardWidthDivisor = 3.2f;

            // fp logo
            HomeAnimatorUtils.fpLogoWidth = 1536.0f;
            HomeAnimatorUtils.fpLogoHeight = 243.0f;
            HomeAnimatorUtils.fpLogoAspectRatio = HomeAnimatorUtils.fpLogoWidth / HomeAnimatorUtils.fpLogoHeight;

            HomeAnimatorUtils.fpLogoTopRatio = 0.02f;
            HomeAnimatorUtils.fpLogoTargetLeftRatio = 0.0f;
            HomeAnimatorUtils.fpLogoTargetTopRatio = 0.0f;
            HomeAnimatorUtils.fpLogoScaleDivisor = 2.0f;

            // tip
            HomeAnimatorUtils.tipWidth = 1536.0f;
            HomeAnimatorUtils.tipHeight = 147.0f;
            HomeAnimatorUtils.tipAspectRatio = HomeAnimatorUtils.tipWidth / HomeAnimatorUtils.tipHeight;
            HomeAnimatorUtils.tipTopRatio = 0.15f;
            HomeAnimatorUtils.tipTargetLeftRatio = 0.35f;
            HomeAnimatorUtils.tipTargetTopRatio = 0.675f;
            HomeAnimatorUtils.tipScaleDivisor = 1.4f;

            // price
            HomeAnimatorUtils.priceWidth = 1536.0f;
            HomeAnimatorUtils.priceHeight = 550.0f;
            HomeAnimatorUtils.priceAspectRatio = HomeAnimatorUtils.priceWidth / HomeAnimatorUtils.priceHeight;
            HomeAnimatorUtils.priceTopRatio = 0.22f;
            HomeAnimatorUtils.priceTargetLeftRatio = 0.48f;
            HomeAnimatorUtils.priceTargetTopRatio = 0.735f;
            HomeAnimatorUtils.priceScaleDivisor = 5.8f;

            // giftcard
            HomeAnimatorUtils.giftCardWidth = 1536.0f;
            HomeAnimatorUtils.giftCardHeight = 203.0f;
            HomeAnimatorUtils.giftCardAspectRatio = HomeAnimatorUtils.giftCardWidth / HomeAnimatorUtils.giftCardHeight;
            HomeAnimatorUtils.giftCardTopRatio = 0.50f;
            HomeAnimatorUtils.giftCardTargetLeftRatio = 0.45f;
            HomeAnimatorUtils.giftCardTargetTopRatio = 0.726f;
            HomeAnimatorUtils.giftCardScaleDivisor = 1.63f;

            // towards
            HomeAnimatorUtils.towardsWidth = 1536.0f;
            HomeAnimatorUtils.towardsHeight = 243.0f;
            HomeAnimatorUtils.towardsAspectRatio = HomeAnimatorUtils.towardsWidth / HomeAnimatorUtils.towardsHeight;
            HomeAnimatorUtils.towardsTopRatio = 0.63f;
            HomeAnimatorUtils.towardsTargetLeftRatio = 0.375f;
            HomeAnimatorUtils.towardsTargetTopRatio = 0.795f;
            HomeAnimatorUtils.towardsScaleDivisor = 1.5f;

            // cta
            HomeAnimatorUtils.ctaWidth = 1536.0f;
            HomeAnimatorUtils.ctaHeight = 247.0f;
            HomeAnimatorUtils.ctaAspectRatio = HomeAnimatorUtils.ctaWidth / HomeAnimatorUtils.ctaHeight;
            HomeAnimatorUtils.ctaTopRatio = 0.75f;
            HomeAnimatorUtils.ctaTargetLeftRatio = 0.395f;
            HomeAnimatorUtils.ctaTargetTopRatio = 0.875f;
            HomeAnimatorUtils.ctaScaleDivisor = 1.6f;

            // limit
            HomeAnimatorUtils.limitWidth = 1536.0f;
            HomeAnimatorUtils.limitHeight = 123.0f;
            HomeAnimatorUtils.limitAspectRatio = HomeAnimatorUtils.limitWidth / HomeAnimatorUtils.limitHeight;
            HomeAnimatorUtils.limitTopRatio = 0.85f;
            HomeAnimatorUtils.limitTargetLeftRatio = 0.0f;
            HomeAnimatorUtils.limitTargetTopRatio = 0.0f;
            HomeAnimatorUtils.limitScaleDivisor = 2.0f;
        } else {
            // Default bucket for any device type other than the two above. It uses 750-wide image
            // sizes, except for the 1200-wide towards image.
            HomeAnimatorUtils.contentRatio = 0.6f;
            HomeAnimatorUtils.animatorViewWidthFactor = 1.5f;

            // holiday card
            HomeAnimatorUtils.holidayCardTopRatio = 0.66500000f;
            HomeAnimatorUtils.holidayCardTargetLeftRatio = 0.02f;
            HomeAnimatorUtils.holidayCardWidthDivisor = 2.6f;

            // fp logo
            HomeAnimatorUtils.fpLogoWidth = 750.0f;
            HomeAnimatorUtils.fpLogoHeight = 153.0f;
            HomeAnimatorUtils.fpLogoAspectRatio = HomeAnimatorUtils.fpLogoWidth / HomeAnimatorUtils.fpLogoHeight;
            HomeAnimatorUtils.fpLogoTopRatio = 0.02f;
            HomeAnimatorUtils.fpLogoTargetLeftRatio = 0.0f;
            HomeAnimatorUtils.fpLogoTargetTopRatio = 0.0f;
            HomeAnimatorUtils.fpLogoScaleDivisor = 2.0f;

            // tip
            HomeAnimatorUtils.tipWidth = 750.f;
            HomeAnimatorUtils.tipHeight = 81.f;
            HomeAnimatorUtils.tipAspectRatio = HomeAnimatorUtils.tipWidth / HomeAnimatorUtils.tipHeight;
            HomeAnimatorUtils.tipTopRatio = 0.14f;
            HomeAnimatorUtils.tipTargetLeftRatio = 0.29f;
            HomeAnimatorUtils.tipTargetTopRatio = 0.675f;
            HomeAnimatorUtils.tipScaleDivisor = 1.2f;

            // price
            HomeAnimatorUtils.priceWidth = 750.f;
            HomeAnimatorUtils.priceHeight = 406.f;
            HomeAnimatorUtils.priceAspectRatio = HomeAnimatorUtils.priceWidth / HomeAnimatorUtils.priceHeight;
            HomeAnimatorUtils.priceTopRatio = 0.20f;
            HomeAnimatorUtils.priceTargetLeftRatio = 0.4f;
            HomeAnimatorUtils.priceTargetTopRatio = 0.735f;
            HomeAnimatorUtils.priceScaleDivisor = 5.8f;

            // giftcard
            HomeAnimatorUtils.giftCardWidth = 750.f;
            HomeAnimatorUtils.giftCardHeight = 150.f;
            HomeAnimatorUtils.giftCardAspectRatio = HomeAnimatorUtils.giftCardWidth / HomeAnimatorUtils.giftCardHeight;
            HomeAnimatorUtils.giftCardTopRatio = 0.55f;
            HomeAnimatorUtils.giftCardTargetLeftRatio = 0.4620f;
            HomeAnimatorUtils.giftCardTargetTopRatio = 0.726f;
            HomeAnimatorUtils.giftCardScaleDivisor = 1.63f;

            // towards
            HomeAnimatorUtils.towardsWidth = 1200.f;
            // The towards image is 1200 × 147, about 8.16 : 1, so on a 1080-wide screen it starts
            // (int)(1080 / 8.163) = 132 tall.
            HomeAnimatorUtils.towardsHeight = 147.f;
            HomeAnimatorUtils.towardsAspectRatio = HomeAnimatorUtils.towardsWidth / HomeAnimatorUtils.towardsHeight;
            HomeAnimatorUtils.towardsTopRatio = 0.69f;
            HomeAnimatorUtils.towardsTargetLeftRatio = 0.2f;
            HomeAnimatorUtils.towardsTargetTopRatio = 0.8f;
            // A divisor of 1.0 keeps the towards image at full size, so its move is a pure shift
            // to 0.2 of the width and 0.8 of the height: 216, 1536 on 1080 × 1920.
            HomeAnimatorUtils.towardsScaleDivisor = 1.0f;

            // cta
            HomeAnimatorUtils.ctaWidth = 750.f;
            HomeAnimatorUtils.ctaHeight = 155.f;
            HomeAnimatorUtils.ctaAspectRatio = HomeAnimatorUtils.ctaWidth / HomeAnimatorUtils.ctaHeight;
            HomeAnimatorUtils.ctaTopRatio = 0.75f;
            HomeAnimatorUtils.ctaTargetLeftRatio = 0.385f;
            HomeAnimatorUtils.ctaTargetTopRatio = 0.875f;
            HomeAnimatorUtils.ctaScaleDivisor = 1.6f;

            // limit
            HomeAnimatorUtils.limitWidth = 750.f;
            HomeAnimatorUtils.limitHeight = 183.0f;
            HomeAnimatorUtils.limitAspectRatio = HomeAnimatorUtils.limitWidth / HomeAnimatorUtils.limitHeight;
            HomeAnimatorUtils.limitTopRatio = 0.85f;
            HomeAnimatorUtils.limitTargetLeftRatio = 0.0f;
            HomeAnimatorUtils.limitTargetTopRatio = 0.0f;
            HomeAnimatorUtils.limitScaleDivisor = 2.0f;
        }
    }

    @Override
    protected void setupSubviews () {
        // Finds each overlay view by id in rootView. An id missing from fragment_homemcgiftcard
        // leaves its field null, since findViewById returns null when nothing matches.
        bannerBottomShadowView = (ImageView) rootView.findViewById(R.id.img_banner_bottom_shadow);

        fpLogoView = (ImageView) rootView.findViewById(R.id.img_fp_logo);
        tipView = (ImageView) rootView.findViewById(R.id.img_tip);
        priceView = (ImageView) rootView.findViewById(R.id.img_price);
        giftCardView = (ImageView) rootView.findViewById(R.id.img_giftcard);
        towardsView = (ImageView) rootView.findViewById(R.id.img_towards);
        ctaView = (ImageView) rootView.findViewById(R.id.img_cta);
        limitView = (ImageView) rootView.findViewById(R.id.img_limit);
        holidayCardView = (ImageView) rootView.findViewById(R.id.img_holiday_card);

    }

    /**
     * Keeps the parent's setup, then sets a listener on animatorView, which replaces any listener
     * already on that view. It runs when the price move ends and on the no-animation path, so the
     * header becomes clickable at the end of the intro, or at once when the intro is skipped.
     */
    @Override
    protected void setupMcRibClick () {
        super.setupMcRibClick();
        animatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Taps that isDoubleClick reports are dropped before any tracking or navigation
                // happens.
                if (isDoubleClick()) {
                    return;
                }

                // Tracking
                AmplitudeTracker.homeScreenButtonTapped("McProduct");
                // Both tracking calls come before openExternalUrl, so a tap is recorded even if
                // opening the URL then fails.
                trackBannerClick();

                openExternalUrl();

            }
        });

    }

    /**
     * Every frame and animator builder reads screenWidth and screenHeight, so all of the building
     * waits until the root view has a real size.
     */
    @Override
    protected void setupLayoutListener () {
        // Clears targets registered by earlier calls before the callback registers a fresh set of
        // AnimatorTargets.
        AnimationController.getInstance().clearTargets();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // The root view's measured size, not the display size, feeds every frame builder.
                screenWidth = rootView.getMeasuredWidth();
                screenHeight = rootView.getMeasuredHeight();
                // Early global-layout callbacks can report 0 before measurement. In that case
                // nothing happens and the listener stays attached for the next pass.
                if (screenWidth > 0 && screenHeight > 0) {

                    if (playAnimation == true) {
                        animatorView.setVisibility(View.VISIBLE);
                    } else {
                        animatorView.setVisibility(View.GONE);
                        canvasImage.setVisibility(View.GONE);
                    }

                    // The listener is removed only after a non-zero size is seen, so the build
                    // runs once per setupLayoutListener call even though global layout fires many
                    // times.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    applyCenterCrop(homeView, screenWidth, screenHeight);

                    // mc banner.
                    FrameLayout.LayoutParams homeLayoutParams = (FrameLayout.LayoutParams) mcribHomeLayout.getLayoutParams();
                    homeLayoutParams.width = screenWidth;
                    // The banner layout takes the full width and 64% of the height, e.g.
                    // (int)(1920 × 0.64) = 1228 on a 1920-tall screen.
                    // createAnimatorViewLayoutParams places the shrunken header just below that
                    // line.
                    homeLayoutParams.height = (int) (screenHeight * 0.64f);
                    mcribHomeLayout.setLayoutParams(homeLayoutParams);
                    applyCenterCrop(mcribHomeImage, homeLayoutParams.width, homeLayoutParams.height);

                    // home view animation
                    homeViewAnimator = new AnimatorTarget(homeView);
                    homeViewAnimator.setAnimation(buildHomeViewAnimation());
                    AnimationController.getInstance().addTarget(homeViewAnimator);

                    //start shadow view animation
                    shadowView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
                    // setup receives the segment background colour, so the shadow and the header
                    // share the colour chosen in getSegmentBackgroundResId.
                    shadowViewAnimator = new AnimatorTarget(shadowView);
                    shadowViewAnimator.setAnimation(buildShadowAnimation());
                    AnimationController.getInstance().addTarget(shadowViewAnimator);

                    // start animatorView animation
                    animatorView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
                    animatorViewAnimator = new AnimatorTarget(animatorView);
                    animatorViewAnimator.setAnimation(buildAnimatorViewAnimation());

                    // The header's target frame is the banner frame, not the resting frame the
                    // intro slides to. The resting frame is used only inside the header's own
                    // animator, as the end of the first leg and the start of the second.
                    animatorViewAnimator.setTargetLayoutParams(createAnimatorViewLayoutParams());
                    AnimationController.getInstance().addTarget(animatorViewAnimator);

                    // start fplog animation
                    fpLogoView.setLayoutParams(createFpLogoLayoutParams());
                    // Each of the eight overlay views below follows the same order: apply the
                    // start frame, wrap the view, attach the animator built from that frame,
                    // record the end frame, then register it.
                    fpLogoAnimation = new AnimatorTarget(fpLogoView);
                    fpLogoAnimation.setAnimation(createFpLogoAnimator());
                    fpLogoAnimation.setTargetLayoutParams(createFpLogoTargetLayoutParams());
                    AnimationController.getInstance().addTarget(fpLogoAnimation);

                    // start tip animation
                    tipView.setLayoutParams(createTipLayoutParams());
                    tipAnimation = new AnimatorTarget(tipView);
                    tipAnimation.setAnimation(createTipAnimator());
                    tipAnimation.setTargetLayoutParams(createTipTargetLayoutParams());
                    AnimationController.getInstance().addTarget(tipAnimation);

                    // start price animation
                    priceView.setLayoutParams(createPriceLayoutParams());
                    priceAnimation = new AnimatorTarget(priceView);
                    priceAnimation.setAnimation(createPriceAnimator());
                    priceAnimation.setTargetLayoutParams(createPriceTargetLayoutParams());
                    AnimationController.getInstance().addTarget(priceAnimation);

                    // start gift card animation
                    giftCardView.setLayoutParams(createGiftCardLayoutParams());
                    giftCardAnimation = new AnimatorTarget(giftCardView);
                    giftCardAnimation.setAnimation(createGiftCardAnimator());
                    giftCardAnimation.setTargetLayoutParams(createGiftCardTargetLayoutParams());
                    AnimationController.getInstance().addTarget(giftCardAnimation);

                    towardsView.setLayoutParams(createTowardsLayoutParams());
                    towardsAnimation = new AnimatorTarget(towardsView);
                    towardsAnimation.setAnimation(createTowardsAnimator());
                    towardsAnimation.setTargetLayoutParams(createTowardsTargetLayoutParams());
                    AnimationController.getInstance().addTarget(towardsAnimation);

                    // start cta animation
                    ctaView.setLayoutParams(createCtaLayoutParams());
                    ctaAnimation = new AnimatorTarget(ctaView);
                    ctaAnimation.setAnimation(createCtaAnimator());
                    ctaAnimation.setTargetLayoutParams(createCtaTargetLayoutParams());
                    AnimationController.getInstance().addTarget(ctaAnimation);

                    // start limit animation
                    limitView.setLayoutParams(createLimitLayoutParams());
                    limitAnimation = new AnimatorTarget(limitView);
                    limitAnimation.setAnimation(createLimitAnimator());
                    limitAnimation.setTargetLayoutParams(createLimitTargetLayoutParams());
                    AnimationController.getInstance().addTarget(limitAnimation);

                    // start holiday card animation
                    holidayCardView.setLayoutParams(createHolidayCardLayoutParams());
                    holidayCardAnimation = new AnimatorTarget(holidayCardView);
                    holidayCardAnimation.setAnimation(createHolidayCardAnimator());
                    holidayCardAnimation.setTargetLayoutParams(createHolidayCardTargetLayoutParams());
                    AnimationController.getInstance().addTarget(holidayCardAnimation);

                    // Runs after every frame is set, so the card, tip, cta and towards images and
                    // both backgrounds match the current model before anything plays.
                    updateCardImages();

                    // With playAnimation true the full intro is registered and played. With false
                    // the end state is applied at once and nothing plays.
                    if (playAnimation == true) {
                        // Disable all workflow button and links when animation is playing.
                        ((StartActivity) getActivity()).setButtonsEnabled(false);
                        // Input stays off until the price move's end listener turns the buttons
                        // back on and calls setInteractive(true).
                        setInteractive(false);
                        // Starts the registered targets. The timeline comes from the delays inside
                        // each set, not from the order of registration.
                        AnimationController.getInstance().playAll();

                        saveExperimentId(true);
                    } else {

                        // The deep-link flag is cleared only on the skip path; the animated path
                        // leaves it unchanged.
                        DeepLinkManager.mcRibDeeplinkActive = false;

                        mcribHomeLayout.setVisibility(View.VISIBLE);
                        animatorView.setVisibility(View.VISIBLE);
                        canvasImage.setVisibility(View.GONE);
                        // The logo and limit end up hidden, the same state the price move's start
                        // listener leaves them in. The holiday card, which is never faded, is
                        // shown directly.
                        fpLogoView.setVisibility(View.GONE);
                        tipView.setVisibility(View.VISIBLE);
                        priceView.setVisibility(View.VISIBLE);
                        giftCardView.setVisibility(View.VISIBLE);
                        towardsView.setVisibility(View.VISIBLE);
                        ctaView.setVisibility(View.VISIBLE);
                        limitView.setVisibility(View.GONE);
                        holidayCardView.setVisibility(View.VISIBLE);

                        // homeView and shadowView are hidden outright here. On the animated path,
                        // the shadow hides itself when its slide-down ends.
                        homeView.setVisibility(View.GONE);
                        shadowView.setVisibility(View.GONE);

                        // reset all animation.
                        AnimationController.getInstance().stopAll();
                        // apply click.
                        setupMcRibClick();
                    }
                }
            }
        });
    }

    /**
     * Tries the "mcgiftcard" model first and falls back to "mcgiftcard_new" only when that lookup
     * returns null. getSegmentBackgroundResId and updateCardImages use getMcGiftCardModel instead.
     */
    @Override
    protected String getHomeViewTrackingId () {
        McActivityModel mcActivityModel = McActivityManager.getInstance().getActivityModel("mcgiftcard");
        if (mcActivityModel == null) {
            mcActivityModel = McActivityManager.getInstance().getActivityModel("mcgiftcard_new");
        }
        // Any status other than redeem, including a missing model, reports the claim id.
        if (mcActivityModel != null && mcActivityModel.getStatus() == McActivityModel.StatusEnum.redeem) {
            return redeemTrackingId;
        } else {
            return claimTrackingId;
        }

    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to the parent; the layout itself comes from getLayoutResId.
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onResume () {
        super.onResume();

        // Refreshes the artwork on each resume, so a status or holiday change shows without
        // rebuilding the animation. It does nothing while the views are still null.
        updateCardImages();
    }

    @Override
    protected int getLayoutResId () {
        return R.layout.fragment_homemcgiftcard;
    }

    /**
     * Start frame for the header's intro: 1.8 × screenWidth wide, with the height from the fixed
     * 1.4025246 divisor. It is centred horizontally and its top sits at the bottom edge, so it
     * begins fully below the screen. At 1080 × 1920 that is 1944 × 1386, topMargin 1920,
     * leftMargin −432.
     */
    protected FrameLayout.LayoutParams createAnimatorViewStartLayoutParams () {

        int targetWidth = (int) (screenWidth * 1.8f);
        int targetHeight = (int) ((float) targetWidth / 1.4025246f);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.topMargin = screenHeight;
        // (targetWidth − screenWidth) × −1 / 2 splits the overhang evenly: (1944 − 1080) / 2 = 432
        // pixels hang off each side.
        adjustTopLayoutParams.leftMargin = (int) ((targetWidth - screenWidth) * (-1) / 2.0f);

        return adjustTopLayoutParams;
    }

    /**
     * This is the header's resting frame after the intro slide, the same size as createAnimatorViewStartLayoutParams.
     * For 1080 x 1920: top is 1920 - 640 - 0.3120617 * 1386, which truncates to 847.
     */
    protected FrameLayout.LayoutParams createAnimatorViewTargetLayoutParams () {

        int targetWidth = (int) (screenWidth * 1.8f);
        int targetHeight = (int) ((float) targetWidth / 1.4025246f);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight - screenHeight * 0.33333334f - (float) targetHeight * 0.3120617f);
        // Same width and left margin as the start frame, so the intro slide is purely vertical.
        adjustTopLayoutParams.leftMargin = (int) ((targetWidth - screenWidth) * (-1) / 2.0f);

        return adjustTopLayoutParams;
    }

    /**
     * The header's final banner frame is screenWidth × animatorViewWidthFactor wide, with
     * topMargin at 0.645 × screenHeight, just below the 0.64 banner layout. At 1080 × 1920 with
     * factor 1.5 it is 1620 × 1155, topMargin (int)(1228.8 + 9.6) = 1238, leftMargin −270.
     */
    @Override
    protected FrameLayout.LayoutParams createAnimatorViewLayoutParams () {
        int targetWidth = (int) (screenWidth * HomeAnimatorUtils.animatorViewWidthFactor);
        int targetHeight = (int) ((float) targetWidth / 1.4025246f);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * 0.64f + screenHeight * 0.005f);
        // centered horizontally
        adjustTopLayoutParams.leftMargin = (int) ((targetWidth - screenWidth) * (-1) / 2.0f);

        return adjustTopLayoutParams;
    }

    /**
     * The start frame spans the full screen width, with the height from the logo's aspect ratio
     * and no left margin, so it begins at x 0.
     */
    protected FrameLayout.LayoutParams createFpLogoLayoutParams () {
        int fpLogoWidth = screenWidth;
        int fpLogoHeight = (int) ((float) fpLogoWidth / HomeAnimatorUtils.fpLogoAspectRatio);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(fpLogoWidth, fpLogoHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.fpLogoTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Recomputes the start height, then divides both sides by fpLogoScaleDivisor. For the default
     * bucket at 1080 × 1920, the start is 1080 × 220 and the target 540 × 110 at 0, 0.
     */
    protected FrameLayout.LayoutParams createFpLogoTargetLayoutParams () {
        int fpLogoWidth = screenWidth;
        int fpLogoHeight = (int) ((float) fpLogoWidth / HomeAnimatorUtils.fpLogoAspectRatio);

        int targetWidth = (int) (fpLogoWidth / HomeAnimatorUtils.fpLogoScaleDivisor);
        int targetHeight = (int) (fpLogoHeight / HomeAnimatorUtils.fpLogoScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.fpLogoTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.fpLogoTargetTopRatio);


        return adjustTopLayoutParams;
    }

    /**
     * Same pattern as the logo: full width, height from the aspect ratio, top at tipTopRatio ×
     * screenHeight. The default bucket at 1080 × 1920 gives 1080 × 116 at top (int)(0.14 × 1920) =
     * 268.
     */
    protected FrameLayout.LayoutParams createTipLayoutParams () {
        int tipWidth = screenWidth;
        int tipHeight = (int) ((float) tipWidth / HomeAnimatorUtils.tipAspectRatio);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(tipWidth, tipHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.tipTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket at 1080 × 1920: 1080 / 1.2 = 900 wide and 116 / 1.2 ≈ 96 tall, at left
     * (int)(0.29 × 1080) = 313 and top 1296.
     */
    protected FrameLayout.LayoutParams createTipTargetLayoutParams () {
        int tipWidth = screenWidth;
        int tipHeight = (int) ((float) tipWidth / HomeAnimatorUtils.tipAspectRatio);

        int targetWidth = (int) (tipWidth / HomeAnimatorUtils.tipScaleDivisor);
        int targetHeight = (int) (tipHeight / HomeAnimatorUtils.tipScaleDivisor);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.tipTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.tipTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket at 1080 × 1920: 1080 × 584 at top (int)(0.20 × 1920) = 384.
     */
    protected FrameLayout.LayoutParams createPriceLayoutParams () {
        int priceWidth = screenWidth;
        int priceHeight = (int) ((float) priceWidth / HomeAnimatorUtils.priceAspectRatio);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(priceWidth, priceHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.priceTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * The height is divided after its own truncation, so rounding accumulates. In the default
     * bucket, 584 / 5.8 ≈ 100.7 becomes 100 and the width becomes 186, placed at 432, 1411 on 1080
     * × 1920.
     */
    protected FrameLayout.LayoutParams createPriceTargetLayoutParams () {
        int priceWidth = screenWidth;
        int priceHeight = (int) ((float) priceWidth / HomeAnimatorUtils.priceAspectRatio);

        int targetWidth = (int) (priceWidth / HomeAnimatorUtils.priceScaleDivisor);
        int targetHeight = (int) (priceHeight / HomeAnimatorUtils.priceScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.priceTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.priceTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket: 750 / 150 is exactly 5, so a 1080-wide screen gives 1080 × 216 at top
     * (int)(0.55 × 1920) = 1056.
     */
    protected FrameLayout.LayoutParams createGiftCardLayoutParams () {
        int giftCardWidth = screenWidth;
        int giftCardHeight = (int) ((float) giftCardWidth / HomeAnimatorUtils.giftCardAspectRatio);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(giftCardWidth, giftCardHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.giftCardTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket at 1080 × 1920: 1080 / 1.63 and 216 / 1.63 truncate to 662 × 132, placed at
     * 498, 1393.
     */
    protected FrameLayout.LayoutParams createGiftCardTargetLayoutParams () {
        int giftCardWidth = screenWidth;
        int giftCardHeight = (int) ((float) giftCardWidth / HomeAnimatorUtils.giftCardAspectRatio);

        int targetWidth = (int) (giftCardWidth / HomeAnimatorUtils.giftCardScaleDivisor);
        int targetHeight = (int) (giftCardHeight / HomeAnimatorUtils.giftCardScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.giftCardTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.giftCardTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket: 1080 × 132 at top (int)(0.69 × 1920) = 1324.
     */
    protected FrameLayout.LayoutParams createTowardsLayoutParams () {
        int towardsWidth = screenWidth;
        int towardsHeight = (int) ((float) towardsWidth / HomeAnimatorUtils.towardsAspectRatio);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(towardsWidth, towardsHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.towardsTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * The default bucket keeps a divisor of 1.0, so the target is the same 1080 × 132 size moved
     * to 216, 1536, and the computed scale is exactly 1.
     */
    protected FrameLayout.LayoutParams createTowardsTargetLayoutParams () {
        int towardsWidth = screenWidth;
        int towardsHeight = (int) ((float) towardsWidth / HomeAnimatorUtils.towardsAspectRatio);

        int targetWidth = (int) (towardsWidth / HomeAnimatorUtils.towardsScaleDivisor);
        int targetHeight = (int) (towardsHeight / HomeAnimatorUtils.towardsScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.towardsTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.towardsTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket: 1080 × 223 at top 1440, which is 0.75 × 1920.
     */
    protected FrameLayout.LayoutParams createCtaLayoutParams () {
        int ctaWidth = screenWidth;
        int ctaHeight = (int) ((float) ctaWidth / HomeAnimatorUtils.ctaAspectRatio);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(ctaWidth, ctaHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.ctaTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket at 1080 × 1920: 675 × 139 at left (int)(0.385 × 1080) = 415 and top 1680.
     */
    protected FrameLayout.LayoutParams createCtaTargetLayoutParams () {
        int ctaWidth = screenWidth;
        int ctaHeight = (int) ((float) ctaWidth / HomeAnimatorUtils.ctaAspectRatio);

        int targetWidth = (int) (ctaWidth / HomeAnimatorUtils.ctaScaleDivisor);
        int targetHeight = (int) (ctaHeight / HomeAnimatorUtils.ctaScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.ctaTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.ctaTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Default bucket: 1080 × 263 at top (int)(0.85 × 1920) = 1632.
     */
    protected FrameLayout.LayoutParams createLimitLayoutParams () {
        int limitWidth = screenWidth;
        int limitHeight = (int) ((float) limitWidth / HomeAnimatorUtils.limitAspectRatio);
        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(limitWidth, limitHeight);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.limitTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * Halved to 540 × 131 at the top-left corner. The view is set GONE when the price move starts,
     * which is scheduled with the same delay as this move.
     */
    protected FrameLayout.LayoutParams createLimitTargetLayoutParams () {
        int limitWidth = screenWidth;
        int limitHeight = (int) ((float) limitWidth / HomeAnimatorUtils.limitAspectRatio);

        int targetWidth = (int) (limitWidth / HomeAnimatorUtils.limitScaleDivisor);
        int targetHeight = (int) (limitHeight / HomeAnimatorUtils.limitScaleDivisor);

        FrameLayout.LayoutParams adjustTopLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        adjustTopLayoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.limitTargetLeftRatio);
        adjustTopLayoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.limitTargetTopRatio);

        return adjustTopLayoutParams;
    }

    /**
     * The card's width is screenWidth / holidayCardWidthDivisor. Its height is a full-width
     * height, screenWidth / 0.7868561 truncated, divided by the same divisor, so both sides shrink
     * by one factor. Default bucket at 1080 × 1920: (int)(1080 / 0.7868561) = 1372, giving a 415 ×
     * 527 card at top 1276.
     */
    protected FrameLayout.LayoutParams createHolidayCardLayoutParams () {
        int imgWidth = (int) ((float) screenWidth / HomeAnimatorUtils.holidayCardWidthDivisor);
        int imgHeight = (int) ((int) ((float) screenWidth / 0.7868561f) / HomeAnimatorUtils.holidayCardWidthDivisor);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);

        // starts fully off screen to the left
        layoutParams.leftMargin = imgWidth * (-1);
        layoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.holidayCardTopRatio);

        return layoutParams;
    }

    /**
     * Same size and top as the start frame; only leftMargin differs, e.g. from −415 to 21 at 1080
     * wide. The animator's scale is therefore exactly 1 and its translation purely horizontal.
     */
    protected FrameLayout.LayoutParams createHolidayCardTargetLayoutParams () {
        int imgWidth = (int) ((float) screenWidth / HomeAnimatorUtils.holidayCardWidthDivisor);
        int imgHeight = (int) ((int) ((float) screenWidth / 0.7868561f) / HomeAnimatorUtils.holidayCardWidthDivisor);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);
        layoutParams.leftMargin = (int) (screenWidth * HomeAnimatorUtils.holidayCardTargetLeftRatio);
        layoutParams.topMargin = (int) (screenHeight * HomeAnimatorUtils.holidayCardTopRatio);

        return layoutParams;
    }

    /**
     * Two legs in one set. First the shadow slides up from below to cover the screen over
     * shrinkDuration. Then, holdDuration after the set starts, it slides back down over
     * (long)(1500 / speedFactor), which is 882 ms at 1.7. Both legs build new full-screen
     * LayoutParams on every frame and change only topMargin.
     */
    @Override
    protected AnimatorSetHolder buildShadowAnimation () {
        AnimatorSetHolder shadowAnimSet = new AnimatorSetHolder();

        AnimatorSet animSet = new AnimatorSet();
        // animate the motion of the shadow view.
        ValueAnimator motion = ValueAnimator.ofFloat(0.0f, 1.0f);
        motion.setInterpolator(new LinearInterpolator());
        motion.setDuration(HomeAnimatorUtils.shrinkDuration);
        motion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {

                float theta = (Float) animation.getAnimatedValue();

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                // topMargin runs from screenHeight to 0; halfway through on a 1920-tall screen it
                // is 960.
                layoutParams.topMargin = (int) (screenHeight - screenHeight * theta);

                shadowView.setLayoutParams(layoutParams);
            }
        });

        // Plays from time 0, alongside the header intro.
        animSet.play(motion);

        // Despite its name, this animator changes topMargin, not alpha, moving the view from 0
        // back down to screenHeight.
        ValueAnimator fade = ValueAnimator.ofFloat(0.0f, 1.0f);
        fade.setInterpolator(new LinearInterpolator());
        fade.setDuration((long) (1500 / HomeAnimatorUtils.speedFactor));
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                float theta = (Float) animation.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                layoutParams.topMargin = (int) (screenHeight * theta);

                shadowView.setLayoutParams(layoutParams);
            }
        });
        fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {

            }

            @Override
            public void onAnimationEnd (Animator animation) {
                // Once fully down, the shadow is set GONE.
                shadowView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel (Animator animation) {

            }

            @Override
            public void onAnimationRepeat (Animator animation) {

            }
        });
        // after(holdDuration) counts from the start of the set, not from the end of the first leg.
        // With 588 ms of motion and a 2058 ms hold, the shadow rests at top 0 for about 1470 ms.
        animSet.play(fade).after(HomeAnimatorUtils.holdDuration);

        shadowAnimSet.setAnimatorSet(animSet);

        return shadowAnimSet;
    }

    /**
     * Two legs for the header. First an intro slide from the below-screen start frame to the
     * resting frame over introTranslateDuration. Then, after holdDuration, a scale and translate
     * from the resting frame into the banner frame over shrinkDuration.
     */
    @Override
    protected AnimatorSetHolder buildAnimatorViewAnimation () {
        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();

        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        animatorView.setLayoutParams(createAnimatorViewStartLayoutParams());
        // The start frame is applied to the view now. AnimatorHelper computes the translations
        // from the start and resting frames.
        FrameLayout.LayoutParams topLayoutParams = createAnimatorViewTargetLayoutParams();

        AnimatorHelper.AnimatorTranslateParam topImageAnimatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(createAnimatorViewStartLayoutParams(), // start layout params
                topLayoutParams); // end layout params

        // Both intro translations share introTranslateDuration and start at 0. The header reaches
        // its resting frame at 588 ms with the default factor, when the overlay fade-ins begin.
        ValueAnimator translateXAnim = AnimatorHelper.translateX(animatorView, HomeAnimatorUtils.introTranslateDuration, topImageAnimatorTranslateParam.startX, topImageAnimatorTranslateParam.endX, null);
        ValueAnimator translateYAnim = AnimatorHelper.translateY(animatorView, HomeAnimatorUtils.introTranslateDuration, topImageAnimatorTranslateParam.startY, topImageAnimatorTranslateParam.endY, null);

        animSet.play(translateXAnim).with(translateYAnim);

        FrameLayout.LayoutParams bannerLogoLayoutParams = createAnimatorViewLayoutParams();
        FrameLayout.LayoutParams adjustedTopLayoutParams = createAnimatorViewTargetLayoutParams();

        // Ratio of banner width to resting width. At 1080 wide this is 1620 / 1944 ≈ 0.833 in the
        // default bucket and 1728 / 1944 ≈ 0.889 on PHONE_1x2.
        float topScalar = (float) bannerLogoLayoutParams.width / (float) adjustedTopLayoutParams.width;

        //preserve aspect.
        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(adjustedTopLayoutParams, // start
                bannerLogoLayoutParams); // end

        // Scale goes from 1.0 to topScalar over shrinkDuration, while the translations carry the
        // resting frame's offsets to the banner frame's.
        ValueAnimator scaleXAnimator = AnimatorHelper.scale(animatorView, HomeAnimatorUtils.shrinkDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(animatorView, HomeAnimatorUtils.shrinkDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(animatorView, HomeAnimatorUtils.shrinkDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);

        // Scheduled holdDuration after the set starts, the same delay the element moves use, so
        // the header and the overlays shrink together.
        animSet.play(scaleXAnimator).with(translateX).with(translateY).after(HomeAnimatorUtils.holdDuration);

        translateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {
                // When the shrink begins, the view's frame switches to the resting frame, where
                // the second leg's offsets start, and the home view gives way to the banner
                // layout.
                animatorView.setLayoutParams(createAnimatorViewTargetLayoutParams());
                homeView.setVisibility(View.GONE);
                mcribHomeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd (Animator animation) {

            }

            @Override
            public void onAnimationCancel (Animator animation) {

            }

            @Override
            public void onAnimationRepeat (Animator animation) {

            }
        });

        homeAnimSet.setAnimatorSet(animSet);
        return homeAnimSet;
    }

    /**
     * Fades the logo in once the intro slide ends, from introTranslateDuration to about 1060 ms at
     * 1.7. Then, at elementMoveDelay, it scales and translates the logo from its full-width start
     * frame to the target frame over elementMoveDuration.
     */
    protected AnimatorSetHolder createFpLogoAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();

        AnimatorSet animSet = new AnimatorSet();

        fpLogoView.setLayoutParams(createFpLogoLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(fpLogoView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                // Float.compare with 0.0f matches only an update whose value is exactly 0.0, the
                // animator's first value, so the view is made visible once, at the start of the
                // fade, not on every frame.
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    fpLogoView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams fpLogoParams = createFpLogoTargetLayoutParams();
        FrameLayout.LayoutParams beginLogoParams = createFpLogoLayoutParams();
        // The width ratio alone drives the scale. Both heights come from the same aspect ratio and
        // divisor, so the height ratio stays close to it, e.g. 540 / 1080 = 0.5 against 110 / 220
        // = 0.5 in the default bucket.
        float topScalar = (float) fpLogoParams.width / (float) beginLogoParams.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLogoParams, // start
                fpLogoParams); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(fpLogoView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(fpLogoView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(fpLogoView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        // Scale, X and Y run together, all after the same delay.
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;
    }

    /**
     * Same two stages as createFpLogoAnimator, for the tip view: a fade after the intro, then a
     * scale and move at elementMoveDelay.
     */
    protected AnimatorSetHolder createTipAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();
        // set the animator imageview initial frame...
        tipView.setLayoutParams(createTipLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(tipView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    tipView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams tipParams = createTipTargetLayoutParams();
        FrameLayout.LayoutParams beginLogoParams = createTipLayoutParams();
        // Default bucket at 1080 wide: 900 / 1080 ≈ 0.833.
        float topScalar = (float) tipParams.width / (float) beginLogoParams.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLogoParams, // start
                tipParams); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(tipView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(tipView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(tipView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }


    /**
     * Same fade-then-move shape as the other overlays. This move also carries the listener that
     * ends the intro, so the price animator has to stay registered for input to come back.
     */
    protected AnimatorSetHolder createPriceAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        priceView.setLayoutParams(createPriceLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(priceView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    priceView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams priceParams = createPriceTargetLayoutParams();
        FrameLayout.LayoutParams beginLogoParams = createPriceLayoutParams();
        // Default bucket: 186 / 1080 ≈ 0.172, the smallest scale of any overlay.
        float topScalar = (float) priceParams.width / (float) beginLogoParams.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLogoParams, // start
                priceParams); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(priceView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(priceView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(priceView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        // hides the logo and limit when the move starts, re-enables the screen when it ends
        translateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {
                fpLogoView.setVisibility(View.GONE);
                limitView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd (Animator animation) {
                // The header click handler is restored even when the fragment has no activity. The
                // button and interactivity changes below are skipped when getActivity() returns
                // null.
                setupMcRibClick();
                if (getActivity() != null) {
                    ((StartActivity) getActivity()).setButtonsEnabled(true);
                    setInteractive(true);
                    onAnimationEnded();
                }
            }

            @Override
            public void onAnimationCancel (Animator animation) {

            }

            @Override
            public void onAnimationRepeat (Animator animation) {

            }
        });

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }

    /**
     * The gift-card view follows the same fade-then-move pattern.
     */
    protected AnimatorSetHolder createGiftCardAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        giftCardView.setLayoutParams(createGiftCardLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(giftCardView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    giftCardView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams giftCardLp = createGiftCardTargetLayoutParams();
        FrameLayout.LayoutParams beginLp = createGiftCardLayoutParams();
        // Default bucket at 1080 wide: 662 / 1080 ≈ 0.613.
        float topScalar = (float) giftCardLp.width / (float) beginLp.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLp, // start
                giftCardLp); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(giftCardView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(giftCardView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(giftCardView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }


    /**
     * The towards view follows the same pattern. In the default bucket the scale is exactly 1.0
     * because towardsScaleDivisor is 1.0.
     */
    protected AnimatorSetHolder createTowardsAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        towardsView.setLayoutParams(createTowardsLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(towardsView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    towardsView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams towardsLp = createTowardsTargetLayoutParams();
        FrameLayout.LayoutParams beginLp = createTowardsLayoutParams();
        float topScalar = (float) towardsLp.width / (float) beginLp.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLp, // start
                towardsLp); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(towardsView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(towardsView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(towardsView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }


    /**
     * The cta view follows the same pattern; the default bucket's scale is 675 / 1080 = 0.625.
     */
    protected AnimatorSetHolder createCtaAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        ctaView.setLayoutParams(createCtaLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(ctaView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    ctaView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams ctaLp = createCtaTargetLayoutParams();
        FrameLayout.LayoutParams beginLp = createCtaLayoutParams();

        float topScalar = (float) ctaLp.width / (float) beginLp.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLp, // start
                ctaLp); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(ctaView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(ctaView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(ctaView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }


    /**
     * The limit view follows the same pattern, scaling by 0.5 toward a top-left target frame. The
     * price move's start listener sets it GONE.
     */
    protected AnimatorSetHolder createLimitAnimator () {

        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        // set the animator imageview initial frame...
        limitView.setLayoutParams(createLimitLayoutParams());

        ValueAnimator fadeInAnim = AnimatorHelper.alpha(limitView, HomeAnimatorUtils.fadeInDuration, 0.0f, 1.0f, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                if (Float.compare(((Float) animation.getAnimatedValue()), 0.0f) == 0) {
                    limitView.setVisibility(View.VISIBLE);
                }
            }
        });
        animSet.play(fadeInAnim).after(HomeAnimatorUtils.introTranslateDuration);

        //preserve aspect.
        FrameLayout.LayoutParams limitLp = createLimitTargetLayoutParams();
        FrameLayout.LayoutParams beginLp = createLimitLayoutParams();

        float topScalar = (float) limitLp.width / (float) beginLp.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLp, // start
                limitLp); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(limitView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(limitView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(limitView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        homeAnimSet.setAnimatorSet(animSet);

        return homeAnimSet;

    }


    /**
     * No fade here. The card becomes visible only when its translateY leg starts at
     * elementMoveDelay, then slides in from the left of the screen. Because the start and target
     * frames share size and top, the scale stays 1 and only the X offset changes.
     */
    protected AnimatorSetHolder createHolidayCardAnimator () {
        AnimatorSetHolder homeAnimSet = new AnimatorSetHolder();
        AnimatorSet animSet = new AnimatorSet();

        holidayCardView.setLayoutParams(createHolidayCardLayoutParams());

        //preserve aspect.
        FrameLayout.LayoutParams holidayCardLp = createHolidayCardTargetLayoutParams();
        FrameLayout.LayoutParams beginLp = createHolidayCardLayoutParams();

        float topScalar = (float) holidayCardLp.width / (float) beginLp.width;

        AnimatorHelper.AnimatorTranslateParam animatorTranslateParam = AnimatorHelper.getAnimatorTranslateParam(beginLp, // start
                holidayCardLp); // end

        ValueAnimator scaleXAnimator = AnimatorHelper.scale(holidayCardView, HomeAnimatorUtils.elementMoveDuration, 1.0f, topScalar, null);
        ValueAnimator translateX = AnimatorHelper.translateX(holidayCardView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startX, animatorTranslateParam.endX, null);
        ValueAnimator translateY = AnimatorHelper.translateY(holidayCardView, HomeAnimatorUtils.elementMoveDuration, animatorTranslateParam.startY, animatorTranslateParam.endY, null);
        animSet.play(scaleXAnimator).with(translateX)
                .with(translateY)
                .after(HomeAnimatorUtils.elementMoveDelay);

        translateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {
                // Until this point the card sits off-screen to the left, and the layout pass does
                // not change its visibility.
                holidayCardView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd (Animator animation) {

            }

            @Override
            public void onAnimationCancel (Animator animation) {

            }

            @Override
            public void onAnimationRepeat (Animator animation) {

            }
        });
        homeAnimSet.setAnimatorSet(animSet);
        return homeAnimSet;
    }

    /**
     * Chooses artwork from the gift-card model. Redeem status selects the redeem tip and cta; any
     * other status, or a null model, selects the claim set. new_year selects the new-year cta,
     * towards image, holiday card and background colour; any other holiday selects the default
     * ones. Each choice is split again into the same three device buckets as initDeviceConstants.
     */
    public void updateCardImages () {

        // Returns without change until setupSubviews has assigned these three views, so a call
        // from onResume before the views exist does nothing.
        if (ctaView != null && tipView != null && towardsView != null) {
            McActivityModel activityModel = McActivityManager.getMcGiftCardModel();

            // A null model, or any holiday other than new_year, leaves isNewYear false.
            boolean isNewYear = false;
            if (activityModel != null && activityModel.getHolidayName() == McActivityModel.HolidayNameEnum.new_year) {
                isNewYear = true;
            }

            if (activityModel != null && activityModel.getStatus() == McActivityModel.StatusEnum.redeem) {
                if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_redeem_newyear_cta_s8:R.drawable.mcgc_redeem_cta_s8);
                    tipView.setImageResource(R.drawable.mcgc_redeem_tip_s8);
                }
                else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_redeem_newyear_cta_pad:R.drawable.mcgc_redeem_cta_pad);
                    tipView.setImageResource(R.drawable.mcgc_redeem_tip_pad);
                }
                else{
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_redeem_newyear_cta:R.drawable.mcgc_redeem_cta);
                    tipView.setImageResource(R.drawable.mcgc_redeem_tip);
                }
            } else {
                if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_claim_newyear_cta_s8:R.drawable.mcgc_claim_cta_s8);
                    tipView.setImageResource(R.drawable.mcgc_claim_tip_s8);
                }
                else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_claim_newyear_cta_pad:R.drawable.mcgc_claim_cta_pad);
                    tipView.setImageResource(R.drawable.mcgc_claim_tip_pad);
                }
                else{
                    ctaView.setImageResource(isNewYear == true?R.drawable.mcgc_claim_newyear_cta:R.drawable.mcgc_claim_cta);
                    tipView.setImageResource(R.drawable.mcgc_claim_tip);
                }
            }

            // isNewYear alone picks the towards image, the holiday card and the backgrounds,
            // whatever the claim or redeem status.
            if (isNewYear) {
                if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
                    towardsView.setImageResource(R.drawable.mcgc_towards_newyear_s8);
                }
                else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                    towardsView.setImageResource(R.drawable.mcgc_towards_newyear_pad);
                }
                else{
                    towardsView.setImageResource(R.drawable.mcgc_towards_newyear);
                }

                // These three views get their own null checks because the guard above covers only
                // ctaView, tipView and towardsView.
                if (holidayCardView != null) {
                    holidayCardView.setImageResource(R.drawable.mcgc_card_newyear);
                }
                if (shadowView != null) {
                    // These colours follow the same rule as getSegmentBackgroundResId, so the
                    // colour set up in the layout pass and the one set here agree.
                    shadowView.setBackgroundResource(R.color.mcgiftcard_newyear_bg);
                }
                if (animatorView != null) {
                    animatorView.setBackgroundResource(R.color.mcgiftcard_newyear_bg);
                }

            } else {
                if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
                    towardsView.setImageResource(R.drawable.mcgc_towards_s8);
                }
                else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                    towardsView.setImageResource(R.drawable.mcgc_towards_pad);
                }
                else{
                    towardsView.setImageResource(R.drawable.mcgc_towards);
                }

                if (holidayCardView != null) {
                    holidayCardView.setImageResource(R.drawable.mcgc_card_christmas_new);
                }
                if (shadowView != null) {
                    shadowView.setBackgroundResource(R.color.mcgiftcard_bg);
                }
                if (animatorView != null) {
                    animatorView.setBackgroundResource(R.color.mcgiftcard_bg);
                }
            }
        }
    }

    /**
     * A fixed id for menu click tracking, the same for the claim and redeem states.
     */
    @Override
    protected String getMenuClickTrackingId () {
        return "click_normal_print_of_mcgiftcard";
    }

    /**
     * Banner clicks use one id for both the claim and redeem states, unlike getHomeViewTrackingId.
     */
    @Override
    protected String getBannerTrackingId () {
        return clickTrackingId;
    }

}
