/*
 * Runs an abstract home screen that either plays a one-time intro animation or jumps straight to
 * its final layout. The choice comes from comparing the current activity model's experiment id
 * with the one last saved in PreferenceStore. onCreateView binds the views and installs a
 * global-layout listener. Once the root has a nonzero size, that listener sizes the header, builds
 * one AnimatorTarget per view from the build*Animation and create*LayoutParams helpers, and
 * registers each with the shared AnimationController. All geometry comes from screenWidth,
 * screenHeight and the static ratios and durations that initDeviceConstants writes into
 * HomeAnimatorUtils. When the canvas move ends, interaction is re-enabled and onAnimationEnded
 * runs; a local broadcast reveals the invite-and-earn entry, whose click opens the invite screen
 * or prompts sign-up.
 */
package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.animation.AnimationController;
import com.alnoro.jallator.animation.AnimatorHelper;
import com.alnoro.jallator.animation.AnimatorHelper.AnimatorTranslateParam;
import com.alnoro.jallator.animation.AnimatorSetHolder;
import com.alnoro.jallator.animation.AnimatorTarget;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.HomeFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorTypes.AnimationType;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;

import org.json.JSONObject;

/**
 * Subclasses supply the layout, tracking ids and segment drawable, and must declare every id
 * looked up in onCreateView. A HomeShamrockFragment instance switches animationType to Shamrock,
 * and the layout listener then skips the segments and the burst.
 */
public abstract class HomeAnimatorFragment extends HomeBaseFragment {
    private static final String TAG = HomeAnimatorFragment.class.getSimpleName();

    /**
     * Inflated root, read by the layout listener for its measured size and by the invite receiver
     * to find views, so it is null before onCreateView runs.
     */
    public View rootView;

    /**
     * Parent FrameLayout into which the layout listener adds the four segment views at runtime.
     */
    protected FrameLayout mainLayout;
    protected FrameLayout mcribHomeLayout;
    protected ImageView mcribHomeImage;
    protected ImageView homeView;
    protected HomeAnimatorView animatorView;
    protected HomeAnimatorShadowView shadowView;
    protected ImageView bannerImage;
    protected ImageView burstImage;
    protected ImageView canvasImage;
    /**
     * Created in code only for the McRib type when isMcRibDeluxe is false, and null otherwise,
     * which is why the banner fade null-checks each one before showing it.
     */
    protected ImageView firstSegmentImage;
    protected ImageView secondSegmentImage;
    protected ImageView thirdSegmentImage;
    protected ImageView fourthSegmentImage;
    /**
     * Never looked up in this class; a subclass has to assign it, otherwise every deluxe overlay
     * step in the layout listener is skipped.
     */
    protected ImageView deluxeImage;
    protected LinearLayout earnBonusLayout;

    /**
     * Each target pairs one view with its AnimatorSetHolder and, for the moving views, the layout
     * params it ends at; all are created inside the layout listener and registered with the shared
     * AnimationController.
     */
    protected AnimatorTarget homeViewAnimator;
    protected AnimatorTarget animatorViewAnimator;
    protected AnimatorTarget shadowViewAnimator;
    protected AnimatorTarget bannerAnimator;
    protected AnimatorTarget deluxeImageAnimator;
    protected AnimatorTarget burstAnimator;
    protected AnimatorTarget canvasAnimator;

    protected AnimatorTarget firstSegmentAnimator;
    protected AnimatorTarget secondSegmentAnimator;
    protected AnimatorTarget thirdSegmentAnimator;
    protected AnimatorTarget fourthSegmentAnimator;

    /**
     * Measured root size in pixels, zero until the global-layout listener fires; every
     * create*LayoutParams and build*Animation helper scales by these values, so calling one
     * earlier yields zero-sized params.
     */
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Defaults to McRib and is switched to Shamrock in onCreate; the layout listener reads it to
     * decide whether segments and the burst are built and whether the burst is shown on the skip
     * path.
     */
    protected AnimationType animationType = AnimationType.McRib;

    /**
     * Evaluated once at construction and again in onCreateView; each evaluation may reset all
     * upsell products when the saved experiment id differs from the current one.
     */
    protected boolean playAnimation = !isMcItemActive();

    /**
     * Returns true when the deluxe upsell is selected, or when the current activity model's
     * experiment id equals the saved one ignoring case; returns false when there is no model or no
     * id. A differing id also resets all upsell products as a side effect, so this is not a pure
     * query.
     */
    protected boolean isMcItemActive() {
        if (McRibDeluxeUpsellState.getInstance().isDeluxeSelected()) {
            return true;
        }

        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
        if (model != null && model.getExperimentId() != null) {
            // The stored id is the one written by saveExperimentId after the last intro actually
            // played.
            String lastId = PreferenceStore.instance().getString("last_mcitem_experiment_id", "");

            boolean same = model.getExperimentId().equalsIgnoreCase(lastId);

            if (!same) {
                // Reset all upsell products when the experiment id changes
                UpsellManager.getInstance().resetAllProducts();
            }

            return same;
        }

        return false;
    }

    /**
     * Persists the current experiment id only when shown is true and an id exists, so the next
     * isMcItemActive call matches and the intro is skipped; the layout listener calls it right
     * after playAll.
     */
    protected void saveExperimentId(boolean shown) {
        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
        if (model != null && model.getExperimentId() != null && shown) {
            if (model.getExperimentId() != null) {
                // Save the experiment id
                PreferenceStore.instance().putString("last_mcitem_experiment_id", model.getExperimentId());
            }
        }
    }

    /**
     * Sets the animation variant and registers the invite receiver before any view exists.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type test on the concrete class must run before onCreateView, since the layout
        // listener branches on animationType.
        if (this instanceof HomeShamrockFragment) {
            animationType = AnimationType.Shamrock;
        }

        // Uses the application context's LocalBroadcastManager; release() unregisters from the
        // same instance, so the receiver listens only between these two calls.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext())
                .registerReceiver(inviteReceiver, new IntentFilter("action_show_invite_earn"));
    }

    /**
     * Counterpart of onCreate: drops the inherited background reference and unregisters
     * inviteReceiver.
     */
    @Override protected void release() {
        if (background != null) {
            background = null;
        }

        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext())
                .unregisterReceiver(inviteReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the subclass layout; isMcItemActive is re-evaluated right after, so a deluxe
        // selection made since construction suppresses the intro.
        rootView = inflater.inflate(getLayoutResId(), container, false);

        // Play the animation only when the current experiment has not been shown yet
        playAnimation = !isMcItemActive();

        // Every view below must exist in the subclass layout except earn_bonus_layout_b, which is
        // checked before use.
        mainLayout = rootView.findViewById(R.id.main);
        mcribHomeLayout = rootView.findViewById(R.id.mcrib_home);
        mcribHomeImage = rootView.findViewById(R.id.mcrib_home_image);
        homeView = rootView.findViewById(R.id.home_view);
        animatorView = rootView.findViewById(R.id.animator_view);
        shadowView = rootView.findViewById(R.id.animator_shadow_view);
        bannerImage = rootView.findViewById(R.id.img_banner);
        burstImage = rootView.findViewById(R.id.img_burst);
        canvasImage = rootView.findViewById(R.id.img_canvas);

        earnBonusLayout = rootView.findViewById(R.id.earn_bonus_layout);

        // The alternate invite layout, when present, is hidden here and again by the invite
        // receiver, so only earn_bonus_layout is ever shown.
        if (rootView.findViewById(R.id.earn_bonus_layout_b) != null) {
            rootView.findViewById(R.id.earn_bonus_layout_b).setVisibility(View.GONE);
        }

        // Subclass hook runs after the shared views are found, so it can use them, and before the
        // layout listener is installed.
        setupSubviews();

        // Loads the inherited background into homeView, the full-screen image the intro later
        // collapses.
        loadBackground(homeView, null);

        // earn_bonus_layout is dereferenced here without a check, so every subclass layout has to
        // contain it.
        earnBonusLayout.setOnClickListener(inviteClickListener);

        // Init device constants
        initDeviceConstants();

        // Choose background image
        refreshHeaderImage();

        // Setup listener
        setupLayoutListener();

        // Mark the animation as playing
        if (playAnimation) {
            // Sets the inherited animation state; it is not changed back anywhere in this class.
            animationState = AnimationState.IS_PLAYING;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // Runs tracking on every resume, not only the first.
        super.onResume();

        trackScreenView();

        // The promo overlay is held back while the intro plays, so it never appears over the
        // animation.
        if (!playAnimation && getActivity() != null) {
            PromoOverlayManager.getInstance().tryShow(getActivity());
        }

        // Re-applies the deluxe burst drawable on each resume, in addition to the layout listener
        // setting it.
        if (HomeAnimatorUtils.isMcRibDeluxe()) {
            burstImage.setImageResource(HomeAnimatorUtils.getDeluxeBurstImageResID());
        }

        if (McRibDeluxeUpsellState.getInstance().isDeluxeSelected()) {
            // Posting delays the click until the current main-thread message finishes, so it
            // arrives after resume completes. The flag is cleared synchronously below, before the
            // posted click runs; onCreateView already read it through isMcItemActive and skipped
            // the intro.
            new Handler().post(() -> clickAnimatorView());

            // Reset
            McRibDeluxeUpsellState.getInstance().setDeluxeSelected(false);
        }
    }

    /**
     * Invokes animatorView's click listener as if the user had tapped it.
     */
    private void clickAnimatorView() {
        animatorView.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles the enabled state of the invite entry, header and animator view together; the layout
     * listener disables them while the intro plays and the canvas end listener re-enables them.
     */
    protected void setInteractive(boolean interactive) {
        earnBonusLayout.setEnabled(interactive);
        mcribHomeLayout.setEnabled(interactive);
        animatorView.setEnabled(interactive);
    }

    /**
     * Whether the current activity's deep link carries the partner flag.
     */
    protected boolean hasPartnerDeepLink() {
        // Plain substring test anywhere in the activity model's deep-link URL, not a parsed query
        // parameter; false when the model is missing or the URL is empty.
        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
        if (model != null) {
            String deepLink = model.getDeepLinkUrl();
            if (!TextUtils.isEmpty(deepLink) && deepLink.contains("teresa=1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tracking ids read by trackScreenView, trackBannerClick and the header click listener
     * respectively.
     */
    abstract protected String getHomeViewTrackingId();
    abstract protected String getBannerTrackingId();
    abstract protected String getMenuClickTrackingId();

    /**
     * Layout inflated in onCreateView; it must contain every id looked up there.
     */
    abstract protected int getLayoutResId();
    abstract protected void setupSubviews();

    /**
     * Drawable set as background on each segment view and passed to the shadow and animator views'
     * setup.
     */
    abstract protected int getSegmentBackgroundResId();

    /**
     * Fills the static timing and geometry fields in HomeAnimatorUtils that all the
     * create*LayoutParams and build*Animation helpers read, so it has to run before the layout
     * listener fires.
     */
    protected void initDeviceConstants() {
        // Durations scaled by the animation speed
        HomeAnimatorUtils.shadowDuration = (int)(2000 / HomeAnimatorUtils.animationSpeed);
        // Shadow and homeView share one duration, so the shadow sweep and the homeView collapse
        // finish together.
        HomeAnimatorUtils.homeViewDuration = (int)(2000 / HomeAnimatorUtils.animationSpeed);

        // Each base time is divided by animationSpeed and truncated; a speed of 2 turns 1000 ms
        // into 500 ms, and a speed of 3 gives 333 ms.
        HomeAnimatorUtils.animatorViewDuration = (int)(1000 / HomeAnimatorUtils.animationSpeed);
        HomeAnimatorUtils.animatorViewDelay = (int)(2000 / HomeAnimatorUtils.animationSpeed);
        HomeAnimatorUtils.bannerFadeDuration = (int)(1000 / HomeAnimatorUtils.animationSpeed);
        HomeAnimatorUtils.bannerShowDelay = (int)(1000 / HomeAnimatorUtils.animationSpeed);
        HomeAnimatorUtils.burstPopDuration = (int)(250 / HomeAnimatorUtils.animationSpeed);

        HomeAnimatorUtils.burstPopDelay = (int)(1000 / HomeAnimatorUtils.animationSpeed);
        HomeAnimatorUtils.moveDuration = (int)(1000 / HomeAnimatorUtils.animationSpeed);
        // moveDelay equals the homeView collapse duration, so banner, burst and canvas start
        // moving exactly when homeView reaches zero height.
        HomeAnimatorUtils.moveDelay = HomeAnimatorUtils.homeViewDuration;
        HomeAnimatorUtils.slideDuration = (int)(500 / HomeAnimatorUtils.animationSpeed);

        // Per-index delay between segment slides; at speed 1 the four segments start 100 ms apart.
        HomeAnimatorUtils.segmentStagger = (int)(100 / HomeAnimatorUtils.animationSpeed);

        // Three asset sets: tall phones, 3:4 tablets, and every other device. Each set stores
        // source image sizes, their width-to-height ratios, and screen-relative start and target
        // positions.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            HomeAnimatorUtils.homeImageWidth = 1440;
            HomeAnimatorUtils.homeImageHeight = 1627;
            // Each ratio is the width over the height given just above it, for example 1440 / 1627
            // ≈ 0.885; they are stored precomputed, so a size change needs a matching ratio
            // change.
            HomeAnimatorUtils.homeImageRatio = 0.88506454f;
            HomeAnimatorUtils.bannerImageWidth = 1440;
            HomeAnimatorUtils.bannerImageHeight = 803;
            HomeAnimatorUtils.bannerImageRatio = 1.7932752f;

            HomeAnimatorUtils.canvasImageWidth = 1000;
            HomeAnimatorUtils.canvasImageHeight = 1272;
            HomeAnimatorUtils.canvasImageRatio = 0.7861635f;
            HomeAnimatorUtils.burstImageWidth = 288;
            HomeAnimatorUtils.burstImageHeight = 291;
            HomeAnimatorUtils.burstImageRatio = 0.9896907f;
            HomeAnimatorUtils.bannerTargetMarginRatio = 0.08f;
            HomeAnimatorUtils.bannerTargetTopRatio = 0.66f;
            HomeAnimatorUtils.bannerTargetWidthRatio = 0.7f;
            HomeAnimatorUtils.canvasWidthRatio = 1f;
            HomeAnimatorUtils.canvasMarginRatio = 0.06f;
            HomeAnimatorUtils.canvasTopRatio = 0.21f;
            HomeAnimatorUtils.canvasTargetMarginRatio = 0.06f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.61f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.53f;
            // Divides the canvas target size; with 2 the canvas ends at half of its enlarged start
            // width.
            HomeAnimatorUtils.canvasTargetScaleDivisor = 2f;
            HomeAnimatorUtils.burstWidthRatio = 0.32f;
            HomeAnimatorUtils.burstLeftRatio = 0.65f;

            HomeAnimatorUtils.burstTopRatio = 0.32f;
            HomeAnimatorUtils.burstTargetWidthRatio = 0.2f;
            HomeAnimatorUtils.burstTargetLeftRatio = 0.78f;
            HomeAnimatorUtils.burstTargetTopRatio = 0.66f;
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            HomeAnimatorUtils.homeImageWidth = 1536;
            HomeAnimatorUtils.homeImageHeight = 1279;
            HomeAnimatorUtils.homeImageRatio = 1.2009382f;
            HomeAnimatorUtils.bannerImageWidth = 1536;
            HomeAnimatorUtils.bannerImageHeight = 551;
            HomeAnimatorUtils.bannerImageRatio = 2.7876587f;

            HomeAnimatorUtils.canvasImageWidth = 1000;
            HomeAnimatorUtils.canvasImageHeight = 1272;
            HomeAnimatorUtils.canvasImageRatio = 0.7861635f;
            HomeAnimatorUtils.burstImageWidth = 288;
            HomeAnimatorUtils.burstImageHeight = 291;
            HomeAnimatorUtils.burstImageRatio = 0.9896907f;
            HomeAnimatorUtils.bannerTargetMarginRatio = 0.18f;
            HomeAnimatorUtils.bannerTargetTopRatio = 0.67f;
            HomeAnimatorUtils.bannerTargetWidthRatio = 1f;
            HomeAnimatorUtils.canvasWidthRatio = 1f;
            HomeAnimatorUtils.canvasMarginRatio = 0.0f;
            HomeAnimatorUtils.canvasTopRatio = 0.09f;
            HomeAnimatorUtils.canvasTargetMarginRatio = 0.06f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.58f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.63f;
            HomeAnimatorUtils.canvasTargetScaleDivisor = 2.5f;
            HomeAnimatorUtils.burstWidthRatio = 0.24f;
            HomeAnimatorUtils.burstLeftRatio = 0.68f;

            HomeAnimatorUtils.burstTopRatio = 0.25f;
            HomeAnimatorUtils.burstTargetWidthRatio = 0.16f;
            HomeAnimatorUtils.burstTargetLeftRatio = 0.82f;
            HomeAnimatorUtils.burstTargetTopRatio = 0.65f;
        } else {
            HomeAnimatorUtils.homeImageWidth = 750;
            HomeAnimatorUtils.homeImageHeight = 804;
            HomeAnimatorUtils.homeImageRatio = 0.9328358f;
            HomeAnimatorUtils.bannerImageWidth = 750;
            HomeAnimatorUtils.bannerImageHeight = 400;
            HomeAnimatorUtils.bannerImageRatio = 1.875f;

            HomeAnimatorUtils.canvasImageWidth = 1000;
            HomeAnimatorUtils.canvasImageHeight = 1272;
            HomeAnimatorUtils.canvasImageRatio = 0.7861635f;
            HomeAnimatorUtils.burstImageWidth = 288;
            HomeAnimatorUtils.burstImageHeight = 291;
            HomeAnimatorUtils.burstImageRatio = 0.9896907f;
            HomeAnimatorUtils.bannerTargetMarginRatio = 0.08f;
            HomeAnimatorUtils.bannerTargetTopRatio = 0.63f;
            HomeAnimatorUtils.bannerTargetWidthRatio = 0.7f;
            HomeAnimatorUtils.canvasWidthRatio = 1f;
            HomeAnimatorUtils.canvasMarginRatio = 0.0f;
            HomeAnimatorUtils.canvasTopRatio = 0.22f;
            HomeAnimatorUtils.canvasTargetMarginRatio = 0.06f;
            HomeAnimatorUtils.canvasTargetTopRatio = 0.585f;
            HomeAnimatorUtils.canvasTargetLeftRatio = 0.54f;
            HomeAnimatorUtils.canvasTargetScaleDivisor = 2.1f;
            HomeAnimatorUtils.burstWidthRatio = 0.28f;
            HomeAnimatorUtils.burstLeftRatio = 0.65f;

            HomeAnimatorUtils.burstTopRatio = 0.35f;
            HomeAnimatorUtils.burstTargetWidthRatio = 0.2f;
            HomeAnimatorUtils.burstTargetLeftRatio = 0.78f;
            HomeAnimatorUtils.burstTargetTopRatio = 0.65f;
        }
    }

    /**
     * Builds an image matrix that scales the drawable to cover width × height, centers it
     * horizontally and pins its bottom edge. The matrix only shows when the view uses
     * ScaleType.MATRIX, and the view must already hold a drawable, since its intrinsic size is
     * read.
     */
    public void applyCenterCrop(ImageView view, int width, int height) {
        float viewWidth = (float)width;
        float viewHeight = (float)height;
        float drawableWidth = (float)view.getDrawable().getIntrinsicWidth();
        float drawableHeight = (float)view.getDrawable().getIntrinsicHeight();
        float viewRatio = viewWidth / viewHeight;
        float bitmapRatio = drawableWidth / drawableHeight;

        float scaledWidth, scaledHeight;
        // A drawable wider than the view is fitted to the view height, otherwise to the width.
        // Example: a 1080×1920 view and a 1440×1627 drawable give 0.5625 < 0.885, so the height
        // becomes 1920, the width about 1699, and the scale about 1.18.
        if (viewRatio < bitmapRatio) {
            scaledHeight = viewHeight;
            scaledWidth = scaledHeight * drawableWidth / drawableHeight;
        } else {
            scaledWidth = viewWidth;
            scaledHeight = scaledWidth * drawableHeight / drawableWidth;
        }

        float scale = scaledWidth / drawableWidth;

        Matrix m = new Matrix();
        m.reset();
        m.postScale(scale, scale);
        // The x offset centers the overflow, −310 px in the example above; the y offset of
        // viewHeight − scaledHeight aligns the bottom, zero there or negative when the image is
        // taller.
        m.postTranslate((viewWidth - scaledWidth) / 2, viewHeight - scaledHeight);
        view.setImageMatrix(m);
    }

    /**
     * Makes the header open the photo selector after tracking; attached only once the intro
     * finishes or is skipped, so the header has no click action during the animation.
     */
    protected void setupMcRibClick() {
        mcribHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Track
                McMenuTracking.trackMcMenuHomeClick(McHomeActions.getMcType(), getMenuClickTrackingId());

                // Go to Photo Selector
                HomeBaseFragment.startSelectPhoto(getActivity());
            }
        });
    }

    /**
     * Re-enables the host's buttons, because a view destroyed mid-intro never reaches the canvas
     * end listener that would otherwise do it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getActivity() instanceof StartActivity) {
            ((StartActivity) getActivity()).setButtonsEnabled(true);
        }
    }

    protected void setupLayoutListener() {
        // AnimationController is a shared singleton, so targets from an earlier view are dropped
        // before this view registers its own.
        AnimationController.getInstance().clearTargets();

        ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
        // All sizing and animation setup lives here because it needs the measured root size.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                screenWidth = rootView.getMeasuredWidth();
                screenHeight = rootView.getMeasuredHeight();
                // Layout passes before measurement report zero, so the listener stays installed
                // until both sides are positive, then removes itself so the targets are built only
                // once.
                if (screenWidth > 0 && screenHeight > 0) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    applyCenterCrop(homeView, screenWidth, screenHeight);

                    // The header layout takes the full width and the upper 64% of the screen
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mcribHomeLayout.getLayoutParams();
                    params.width = screenWidth;
                    // The header spans 64% of the root height; a 2000 px root gives a 1280 px
                    // header.
                    params.height = (int)(screenHeight * 0.64f);
                    mcribHomeLayout.setLayoutParams(params);

                    // Cropped against the header's new params, not against the full screen like
                    // homeView.
                    applyCenterCrop(mcribHomeImage, params.width, params.height);

                    // Create homeViewAnimator after getting screenWidth and screenHeight
                    homeViewAnimator = new AnimatorTarget(homeView);
                    // Only after this line does homeViewAnimator exist; the build helpers capture
                    // screenWidth and screenHeight at call time.
                    homeViewAnimator.setAnimation(buildHomeViewAnimation());
                    AnimationController.getInstance().addTarget(homeViewAnimator);

                    // setup runs before the target is created, presumably so the view is sized for
                    // the sweep; both the shadow and animator views get the same screen size and
                    // segment drawable.
                    shadowView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
                    shadowViewAnimator = new AnimatorTarget(shadowView);
                    shadowViewAnimator.setAnimation(buildShadowAnimation());
                    AnimationController.getInstance().addTarget(shadowViewAnimator);

                    animatorView.setup(screenWidth, screenHeight, getSegmentBackgroundResId());
                    animatorViewAnimator = new AnimatorTarget(animatorView);
                    animatorViewAnimator.setAnimation(buildAnimatorViewAnimation());
                    // The end params come from createAnimatorViewLayoutParams, the strip below the
                    // header.
                    animatorViewAnimator.setTargetLayoutParams(createAnimatorViewLayoutParams());
                    AnimationController.getInstance().addTarget(animatorViewAnimator);

                    // The banner gets its start params here; buildBannerAnimation then computes
                    // the move from these start params to the target params.
                    bannerImage.setLayoutParams(createBannerLayoutParams());
                    bannerAnimator = new AnimatorTarget(bannerImage);
                    bannerAnimator.setAnimation(buildBannerAnimation());
                    bannerAnimator.setTargetLayoutParams(createBannerTargetLayoutParams());
                    AnimationController.getInstance().addTarget(bannerAnimator);

                    // Deluxe overlay animation
                    if (HomeAnimatorUtils.isMcRibDeluxe() && deluxeImage != null) {
                        deluxeImageAnimator = new AnimatorTarget(deluxeImage);
                        // Starts from the banner target params; buildDeluxeAnimation then replaces
                        // their top and height with the animator view's values.
                        deluxeImage.setLayoutParams(createBannerTargetLayoutParams());
                        // Subclass hook runs after the deluxe view has its params and before its
                        // animation is built.
                        onDeluxeSetup();
                        deluxeImageAnimator.setAnimation(buildDeluxeAnimation(deluxeImage));
                        AnimationController.getInstance().addTarget(deluxeImageAnimator);
                    }

                    // The Shamrock type gets neither segments nor a burst; the canvas below is set
                    // up for both types.
                    if (animationType == AnimationType.McRib) {
                        try {
                            if (!HomeAnimatorUtils.isMcRibDeluxe()) {
                                // Four strips covering the banner, each registered as its own
                                // target so the slides can be staggered by index.
                                for (int i = 0; i < 4; i++) {
                                    ImageView segment = new ImageView(getContext());
                                    // Views added in code need a generated id to be distinct from
                                    // layout ids.
                                    segment.setId(View.generateViewId());

                                    AnimatorTarget segmentAnimator = new AnimatorTarget(segment);
                                    if (i == 0) {
                                        firstSegmentImage = segment;
                                        firstSegmentAnimator = segmentAnimator;
                                    } else if (i == 1) {
                                        secondSegmentImage = segment;
                                        secondSegmentAnimator = segmentAnimator;
                                    } else if (i == 2) {
                                        thirdSegmentImage = segment;
                                        thirdSegmentAnimator = segmentAnimator;
                                    } else if (i == 3) {
                                        fourthSegmentImage = segment;
                                        fourthSegmentAnimator = segmentAnimator;
                                    }

                                    segment.setBackgroundResource(getSegmentBackgroundResId());
                                    // Added after the existing children, so the segments draw
                                    // above them; they stay GONE until the banner fade's first
                                    // update shows them.
                                    mainLayout.addView(segment, createSegmentLayoutParams(i));
                                    segment.setVisibility(View.GONE);

                                    segmentAnimator.setAnimation(buildSegmentAnimation(segment, i));
                                    AnimationController.getInstance().addTarget(segmentAnimator);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while adding segments is only printed, so burst and canvas
                            // setup still run.
                            e.printStackTrace();
                        }

                        // Deluxe burst image
                        if (HomeAnimatorUtils.isMcRibDeluxe()) {
                            burstImage.setImageResource(HomeAnimatorUtils.getDeluxeBurstImageResID());
                        }

                        burstImage.setLayoutParams(createBurstLayoutParams());
                        // bringToFront keeps the burst drawn above the segments just added to the
                        // layout.
                        burstImage.bringToFront();

                        burstAnimator = new AnimatorTarget(burstImage);
                        burstAnimator.setAnimation(buildBurstAnimation());
                        burstAnimator.setTargetLayoutParams(createBurstTargetLayoutParams());
                        AnimationController.getInstance().addTarget(burstAnimator);
                    }

                    // Canvas start and target params are both derived from the canvasMargin,
                    // canvasTop and canvasTarget ratios.
                    canvasImage.setLayoutParams(createCanvasLayoutParams());
                    canvasAnimator = new AnimatorTarget(canvasImage);
                    canvasAnimator.setAnimation(buildCanvasAnimation());
                    canvasAnimator.setTargetLayoutParams(createCanvasTargetLayoutParams());
                    AnimationController.getInstance().addTarget(canvasAnimator);

                    if (playAnimation) {
                        // This branch casts the host to StartActivity, so the host has to be one
                        // whenever the intro plays; buttons stay disabled until the canvas end
                        // listener or onDestroyView.
                        if (getActivity() != null) {
                            // Disable buttons on homepage to prevent interaction before animation finished
                            ((StartActivity) getActivity()).setButtonsEnabled(false);
                        }

                        setInteractive(false);

                        // Starts every registered target; their own start delays set the
                        // choreography.
                        AnimationController.getInstance().playAll();

                        // Saving now, rather than at the end, means the intro is skipped next time
                        // even if this run is interrupted.
                        saveExperimentId(true);
                    } else {
                        // Skip path: sets views straight to their final state and clears the
                        // deep-link flag that finishAnimation would otherwise clear.
                        DeepLinkManager.mcRibDeeplinkActive = false;

                        mcribHomeLayout.setVisibility(View.VISIBLE);
                        animatorView.setVisibility(View.VISIBLE);
                        bannerImage.setVisibility(View.VISIBLE);
                        
                        // Update the banner image assets for McRib Deluxe
                        if (HomeAnimatorUtils.isMcRibDeluxe()) {
                            // The deluxe banner drawable normally changes at the end of the banner
                            // animation, so the skip path applies the same choice directly.
                            updateBannerImage();
                        }

                        if (animationType == AnimationType.McRib) {
                            burstImage.setVisibility(View.VISIBLE);
                        }

                        canvasImage.setVisibility(View.VISIBLE);

                        homeView.setVisibility(View.GONE);
                        shadowView.setVisibility(View.GONE);

                        // Targets were still built and registered above; here they are stopped
                        // rather than played, and the final look comes from the visibility
                        // changes.
                        AnimationController.getInstance().stopAll();

                        setupMcRibClick();

                        // Called immediately on the skip path; the played path calls
                        // onAnimationEnded instead, 500 ms after the canvas move ends.
                        onHomeReady();
                    }
                }
            }
        });
    }

    /**
     * Splits the banner's start rectangle into four horizontal strips: index 0 covers the top 40%,
     * and indexes 1 to 3 cover 20% each at 40%, 60% and 80%. Example: a 1080 px width and ratio
     * 1.875 give a 576 px banner; strip 0 is 230 px tall at top 0, strip 1 is 115 px at 230, strip
     * 2 at 345, strip 3 at 460. Any other index gives a zero-height strip.
     */
    protected FrameLayout.LayoutParams createSegmentLayoutParams(int position) {
        // Origin width
        float width = (int)(HomeAnimatorUtils.bannerWidthRatio * screenWidth);
        float height = 0.0f;
        float top = 0;
        if (position == 0) {
            height = (width / HomeAnimatorUtils.bannerImageRatio) * 0.4f;
        } else if (position == 1) {
            height = (width / HomeAnimatorUtils.bannerImageRatio) * 0.2f;
            top = 0.4f * width / HomeAnimatorUtils.bannerImageRatio;
        } else if (position == 2) {
            height = (width / HomeAnimatorUtils.bannerImageRatio) * 0.2f;
            top = 0.6f * width / HomeAnimatorUtils.bannerImageRatio;
        } else if (position == 3) {
            height = (width / HomeAnimatorUtils.bannerImageRatio) * 0.2f;
            top = 0.8f * width / HomeAnimatorUtils.bannerImageRatio;
        }

        int intWidth = (int)width;
        int intHeight = (int)height;

        FrameLayout.LayoutParams segmentLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        // Centers the strip horizontally; a strip wider than the screen gets a negative left
        // margin, half the overflow on each side.
        if (intWidth > screenWidth) {
            segmentLayoutParams.leftMargin = (intWidth - screenWidth) * -1 / 2;
        } else if (intWidth < screenWidth){
            segmentLayoutParams.leftMargin = (screenWidth - intWidth) / 2;
        } else {
            segmentLayoutParams.leftMargin = 0;
        }
        segmentLayoutParams.topMargin = (int)top;

        return segmentLayoutParams;
    }

    /**
     * Start rectangle of the banner: bannerWidthRatio of the screen width, height from the banner
     * ratio, centered at the top. Example: width 1080 and ratio 1.875 give 1080×576 with a zero
     * left margin.
     */
    protected FrameLayout.LayoutParams createBannerLayoutParams() {
        // Origin width
        float width = (int)(HomeAnimatorUtils.bannerWidthRatio * screenWidth);

        int intWidth = (int)width;
        int intHeight = (int)(width / HomeAnimatorUtils.bannerImageRatio);

        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        if (intWidth > screenWidth) {
            bannerLayoutParams.leftMargin = (intWidth - screenWidth) * -1 / 2;
        } else if (intWidth < screenWidth){
            bannerLayoutParams.leftMargin = (screenWidth - intWidth) / 2;
        } else {
            bannerLayoutParams.leftMargin = 0;
        }
        bannerLayoutParams.topMargin = 0;
        return bannerLayoutParams;
    }

    /**
     * Start rectangle of the burst from screen ratios. Example with the default set and a
     * 1080×2000 screen: width 302, height 305, left margin 702, top margin 700.
     */
    protected FrameLayout.LayoutParams createBurstLayoutParams() {
        int intWidth = (int)(HomeAnimatorUtils.burstWidthRatio * screenWidth);
        int intHeight = (int)(intWidth / HomeAnimatorUtils.burstImageRatio);

        FrameLayout.LayoutParams burstLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        burstLayoutParams.leftMargin = (int)(HomeAnimatorUtils.burstLeftRatio * screenWidth);
        burstLayoutParams.topMargin = (int)(HomeAnimatorUtils.burstTopRatio * screenHeight);
        return burstLayoutParams;
    }

    /**
     * Start rectangle of the canvas, widened by the margin on both sides and shifted left by it so
     * it bleeds off both edges. Example, tall-phone set with width 1080: margin 64, width 1208,
     * height 1536, left margin −64.
     */
    protected FrameLayout.LayoutParams createCanvasLayoutParams() {
        int canvasMarginLeft = (int)(HomeAnimatorUtils.canvasMarginRatio * screenWidth);
        int intWidth = (int)(HomeAnimatorUtils.canvasWidthRatio * screenWidth + canvasMarginLeft*2);
        // With a negative margin ratio, the width is recomputed from the screen width alone,
        // ignoring canvasWidthRatio.
        if (canvasMarginLeft < 0) {
            intWidth = screenWidth + canvasMarginLeft*2;
        }
        int intHeight = (int)(intWidth / HomeAnimatorUtils.canvasImageRatio);

        FrameLayout.LayoutParams canvasLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        canvasLayoutParams.leftMargin = -canvasMarginLeft;
        canvasLayoutParams.topMargin = (int)(HomeAnimatorUtils.canvasTopRatio * screenHeight);
        return canvasLayoutParams;
    }

    /**
     * End rectangle shared by the banner and the deluxe overlay. Example, default set with
     * 1080×2000: margin 86, width 756, height 576, left margin −86, top margin 1260. The height is
     * taken from the full screen width, not from the target width.
     */
    protected FrameLayout.LayoutParams createBannerTargetLayoutParams() {
        int bannerMarginLeft = (int)(HomeAnimatorUtils.bannerTargetMarginRatio * screenWidth);

        int intWidth = (int)(HomeAnimatorUtils.bannerTargetWidthRatio * screenWidth);
        int intHeight = (int)(screenWidth / HomeAnimatorUtils.bannerImageRatio);

        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        bannerLayoutParams.leftMargin = -bannerMarginLeft;
        bannerLayoutParams.topMargin = (int)(HomeAnimatorUtils.bannerTargetTopRatio * screenHeight);
        return bannerLayoutParams;
    }

    /**
     * End rectangle of the burst. Example, default set with 1080×2000: width 216, height 218, left
     * margin 842, top margin 1300.
     */
    protected FrameLayout.LayoutParams createBurstTargetLayoutParams() {
        int intWidth = (int)(HomeAnimatorUtils.burstTargetWidthRatio * screenWidth);
        int intHeight = (int)(intWidth / HomeAnimatorUtils.burstImageRatio);

        FrameLayout.LayoutParams burstLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        burstLayoutParams.leftMargin = (int)(HomeAnimatorUtils.burstTargetLeftRatio * screenWidth);
        burstLayoutParams.topMargin = (int)(HomeAnimatorUtils.burstTargetTopRatio * screenHeight);
        return burstLayoutParams;
    }

    /**
     * End rectangle of the canvas: the enlarged start size divided by canvasTargetScaleDivisor.
     * Example, default set with width 1080: margin 64, 1208×1536 divided by 2.1 gives 575×731, and
     * the left margin is −64 + 583 = 519.
     */
    protected FrameLayout.LayoutParams createCanvasTargetLayoutParams() {
        int canvasMarginLeft = (int)(HomeAnimatorUtils.canvasTargetMarginRatio * screenWidth);
        int intWidth = screenWidth + canvasMarginLeft*2;
        int intHeight = (int)(intWidth / HomeAnimatorUtils.canvasImageRatio);

        intWidth = (int)(intWidth / HomeAnimatorUtils.canvasTargetScaleDivisor);
        intHeight = (int)(intHeight / HomeAnimatorUtils.canvasTargetScaleDivisor);

        FrameLayout.LayoutParams canvasLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        canvasLayoutParams.leftMargin = (int)(-canvasMarginLeft + HomeAnimatorUtils.canvasTargetLeftRatio * screenWidth);
        canvasLayoutParams.topMargin = (int)(HomeAnimatorUtils.canvasTargetTopRatio * screenHeight);
        return canvasLayoutParams;
    }

    /**
     * Strip below the header with a 0.5% gap. Example: a 2000 px root gives a top margin of 1290
     * and a height of 711; the extra pixel covers the truncation so no line shows at the bottom.
     */
    protected FrameLayout.LayoutParams createAnimatorViewLayoutParams() {
        int intWidth = screenWidth;
        int intHeight = (int)(screenHeight - (screenHeight * 0.64f + screenHeight * 0.005f)) + 1;

        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(intWidth, intHeight);
        bannerLayoutParams.topMargin = (int)(screenHeight * 0.64f + screenHeight * 0.005f);
        return bannerLayoutParams;
    }

    /**
     * Collapses homeView from the full screen height to zero over homeViewDuration; with 2000 px
     * at value 0.25 the height is 1500.
     */
    protected AnimatorSetHolder buildHomeViewAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator highLightSet = AnimatorHelper.customAnimate(homeView, HomeAnimatorUtils.homeViewDuration, 0f, 1f,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams params = homeView.getLayoutParams();
                        params.height = (int)(screenHeight - screenHeight * value);
                        homeView.setLayoutParams(params);
                    }
                });

        animatorSet.play(highLightSet);
        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Shrinks animatorView from the full screen to the bottom strip, ending at the same geometry
     * as createAnimatorViewLayoutParams.
     */
    protected AnimatorSetHolder buildAnimatorViewAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator animator = AnimatorHelper.customAnimate(animatorView, HomeAnimatorUtils.animatorViewDuration, 0f, 1f,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)animatorView.getLayoutParams();
                        // Example: with a 2000 px root at value 0.5, the top margin is 645 and the
                        // height 1356.
                        float topMarginTo = screenHeight * 0.64f + screenHeight * 0.005f;
                        params.topMargin = (int)(topMarginTo * value);
                        // The +1 matches the extra pixel in createAnimatorViewLayoutParams so the
                        // start and end states agree.
                        params.height = screenHeight - params.topMargin + 1;
                        animatorView.setLayoutParams(params);
                    }
                });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start, after animatorViewDelay, the collapsing full-screen layers are
                // hidden and the header is revealed behind the shrinking animator view.
                homeView.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                mcribHomeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // At speed 1 this starts at 2000 ms, the moment homeView finishes collapsing.
        animatorSet.play(animator).after(HomeAnimatorUtils.animatorViewDelay);

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Sweeps shadowView upward from below the screen over shadowDuration with a linear
     * interpolator, running alongside the homeView collapse.
     */
    protected AnimatorSetHolder buildShadowAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator shadowAnimator = ValueAnimator.ofFloat(0f, 1f);
        shadowAnimator.setInterpolator(new LinearInterpolator());
        shadowAnimator.setDuration(HomeAnimatorUtils.shadowDuration);
        shadowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)shadowView.getLayoutParams();
                // The top edge moves three times as fast as the bottom: for a 2000 px root at
                // value 0.25, the top margin is 500 and the bottom margin 500, and at value 1 they
                // are −4000 and 2000.
                params.topMargin = (int)(screenHeight - screenHeight * 3.0f * value);
                params.bottomMargin = (int)(screenHeight * value);
                shadowView.setLayoutParams(params);
            }
        });
        animatorSet.play(shadowAnimator);

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Slides one segment from the left edge off to the right, delayed by its index, then hides it.
     */
    protected AnimatorSetHolder buildSegmentAnimation(final View view, int index) {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator set = AnimatorHelper.customAnimate(view, HomeAnimatorUtils.slideDuration, 0f, 1f,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                        // Replaces the centered left margin, so the slide starts at x = 0 and ends
                        // with the segment's left edge at screenWidth, fully off-screen.
                        params.leftMargin = (int)(screenWidth * value);
                        view.setLayoutParams(params);
                    }
                });
        // At speed 1 the four segments start at 1000, 1100, 1200 and 1300 ms and each slides for
        // 500 ms.
        animatorSet.play(set).after(HomeAnimatorUtils.bannerShowDelay + index * HomeAnimatorUtils.segmentStagger);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding happens when the whole set ends, so no segment is visible after its
                // slide.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Fades the banner in after bannerShowDelay, then scales and translates it from the
     * createBannerLayoutParams rectangle to the createBannerTargetLayoutParams rectangle. The
     * deluxe variant also fades the view out while moving and swaps the drawable at the end.
     */
    protected AnimatorSetHolder buildBannerAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();
        AnimatorSet animatorSet = new AnimatorSet();

        if (HomeAnimatorUtils.isMcRibDeluxe()) {
            ValueAnimator animatorAlphaShow = AnimatorHelper.customAnimate(bannerImage, HomeAnimatorUtils.bannerFadeDuration, 0f, 255f,
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (bannerImage.getVisibility() != View.VISIBLE) {
                                bannerImage.setVisibility(View.VISIBLE);
                            }

                            float value = (float) valueAnimator.getAnimatedValue();
                            // setImageAlpha takes 0–255 and affects only the drawable, separate
                            // from the view alpha animated by the hide step below.
                            bannerImage.setImageAlpha((int) value);
                        }
                    });

            // At speed 1 the fade runs from 1000 to 2000 ms.
            animatorSet.play(animatorAlphaShow).after(HomeAnimatorUtils.bannerShowDelay);

            FrameLayout.LayoutParams toParams = createBannerTargetLayoutParams();
            FrameLayout.LayoutParams fromParams = createBannerLayoutParams();

            // The uniform scale is the width ratio of the two rectangles; with the default set and
            // a full-width start, 756 / 1080 = 0.7.
            float scale = (float)toParams.width / (float)fromParams.width;
            AnimatorTranslateParam translateXY = AnimatorHelper.getAnimatorTranslateParam(fromParams, toParams);

            // View alpha goes from 1 to 0 during the move, so the original banner disappears as it
            // reaches its target.
            ValueAnimator animatorAlphaHide = AnimatorHelper.alpha(bannerImage, HomeAnimatorUtils.moveDuration, 1f, 0f, null);
            ValueAnimator animatorScale = AnimatorHelper.scale(bannerImage, HomeAnimatorUtils.moveDuration, 1f, scale, null);
            ValueAnimator animatorTransX = AnimatorHelper.translateX(bannerImage, HomeAnimatorUtils.moveDuration, translateXY.startX, translateXY.endX, null);
            ValueAnimator animatorTransY = AnimatorHelper.translateY(bannerImage, HomeAnimatorUtils.moveDuration, translateXY.startY, translateXY.endY, null);

            // Starts at animatorViewDelay, which equals moveDelay with the values set in
            // initDeviceConstants.
            animatorSet.play(animatorScale).with(animatorAlphaHide).with(animatorTransX).with(animatorTransY).after(HomeAnimatorUtils.animatorViewDelay);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Canvas and burst are raised above the banner before the banner is shown
                    // again.
                    canvasImage.bringToFront();
                    burstImage.bringToFront();

                    // Update banner image assets per device type
                    if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                        if (hasPartnerDeepLink()) {
                            bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_s8);
                        } else {
                            bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_s8_final);
                        }
                    } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                        if (hasPartnerDeepLink()) {
                            bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_pad);
                        } else {
                            bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_pad_final);
                        }
                    } else {
                        if (hasPartnerDeepLink()) {
                            bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner);
                        } else {
                            bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_final);
                        }
                    }

                    // Restores the view alpha that the hide step left at 0, so the swapped
                    // drawable is visible.
                    bannerImage.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // Here the 0–255 animated value is not applied; the first update only switches the
            // banner and any created segments to VISIBLE.
            ValueAnimator animator = AnimatorHelper.customAnimate(bannerImage, HomeAnimatorUtils.bannerFadeDuration, 0f, 255f,
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (bannerImage.getVisibility() != View.VISIBLE) {
                                bannerImage.setVisibility(View.VISIBLE);
                                if (firstSegmentImage != null){
                                    firstSegmentImage.setVisibility(View.VISIBLE);
                                }
                                if (secondSegmentImage != null){
                                    secondSegmentImage.setVisibility(View.VISIBLE);
                                }
                                if (thirdSegmentImage != null){
                                    thirdSegmentImage.setVisibility(View.VISIBLE);
                                }
                                if (fourthSegmentImage != null){
                                    fourthSegmentImage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

            // The segments appear together with the banner, at the same delay their own slides
            // begin.
            animatorSet.play(animator).after(HomeAnimatorUtils.bannerShowDelay);

            FrameLayout.LayoutParams toParams = createBannerTargetLayoutParams();
            FrameLayout.LayoutParams fromParams = createBannerLayoutParams();

            float scale = (float)toParams.width / (float)fromParams.width;
            AnimatorTranslateParam translateXY = AnimatorHelper.getAnimatorTranslateParam(fromParams, toParams);

            ValueAnimator animatorScale = AnimatorHelper.scale(bannerImage, HomeAnimatorUtils.moveDuration, 1f, scale, null);
            ValueAnimator animatorTransX = AnimatorHelper.translateX(bannerImage, HomeAnimatorUtils.moveDuration, translateXY.startX, translateXY.endX, null);
            ValueAnimator animatorTransY = AnimatorHelper.translateY(bannerImage, HomeAnimatorUtils.moveDuration, translateXY.startY, translateXY.endY, null);

            // The move starts at moveDelay and lasts moveDuration; at speed 1 that is 2000 to 3000
            // ms.
            animatorSet.play(animatorScale).with(animatorTransX).with(animatorTransY).after(HomeAnimatorUtils.moveDelay);
        }

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Installs a second layout listener just for the header image, separate from the animation
        // setup.
        super.onViewCreated(view, savedInstanceState);

        waitForLayoutThenSetHeader();
    }

    /**
     * Pops the burst from scale 0 to 1 over burstPopDuration, showing it on the first frame, then
     * moves and shrinks it to the burst target rectangle at moveDelay.
     */
    protected AnimatorSetHolder buildBurstAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator animator = AnimatorHelper.customAnimate(bannerImage, HomeAnimatorUtils.burstPopDuration, 0f, 1f,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (burstImage.getVisibility() != View.VISIBLE) {
                            burstImage.setVisibility(View.VISIBLE);
                        }
                        float value = (float) valueAnimator.getAnimatedValue();
                        burstImage.setScaleX(value);
                        burstImage.setScaleY(value);
                    }
                });

        // At speed 1 the pop runs from 1000 to 1250 ms and the move from 2000 to 3000 ms.
        animatorSet.play(animator).after(HomeAnimatorUtils.burstPopDelay);

        FrameLayout.LayoutParams toParams = createBurstTargetLayoutParams();
        FrameLayout.LayoutParams fromParams = createBurstLayoutParams();

        // With the default set on a 1080 px screen: 216 / 302 ≈ 0.72.
        float scale = (float)toParams.width / (float)fromParams.width;
        AnimatorTranslateParam translateXY = AnimatorHelper.getAnimatorTranslateParam(fromParams, toParams);

        ValueAnimator animatorScale = AnimatorHelper.scale(burstImage, HomeAnimatorUtils.moveDuration, 1f, scale, null);
        ValueAnimator animatorTransX = AnimatorHelper.translateX(burstImage, HomeAnimatorUtils.moveDuration, translateXY.startX, translateXY.endX, null);
        ValueAnimator animatorTransY = AnimatorHelper.translateY(burstImage, HomeAnimatorUtils.moveDuration, translateXY.startY, translateXY.endY, null);

        animatorSet.play(animatorScale).with(animatorTransX).with(animatorTransY).after(HomeAnimatorUtils.moveDelay);

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Moves and shrinks the canvas to its target at moveDelay; its end listener is the single
     * point where a played intro hands control back to the user.
     */
    protected AnimatorSetHolder buildCanvasAnimation() {
        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();

        FrameLayout.LayoutParams toParams = createCanvasTargetLayoutParams();
        FrameLayout.LayoutParams fromParams = createCanvasLayoutParams();

        // With the default set on a 1080 px screen: 575 / 1080 ≈ 0.53.
        float scale = (float)toParams.width / (float)fromParams.width;
        AnimatorTranslateParam translateXY = AnimatorHelper.getAnimatorTranslateParam(fromParams, toParams);

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator animatorScale = AnimatorHelper.scale(canvasImage, HomeAnimatorUtils.moveDuration, 1f, scale, null);
        ValueAnimator animatorTransX = AnimatorHelper.translateX(canvasImage, HomeAnimatorUtils.moveDuration, translateXY.startX, translateXY.endX, null);
        ValueAnimator animatorTransY = AnimatorHelper.translateY(canvasImage, HomeAnimatorUtils.moveDuration, translateXY.startY, translateXY.endY, null);

        animatorSet.play(animatorScale).with(animatorTransX).with(animatorTransY).after(HomeAnimatorUtils.moveDelay);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The header click is attached only now, so it cannot be triggered during the
                // intro.
                setupMcRibClick();

                // Re-enable UI on homepage after animation finished
                if (getActivity() != null) {
                    ((StartActivity) getActivity()).setButtonsEnabled(true);

                    // Runs only when the fragment is still attached; otherwise onDestroyView has
                    // already re-enabled the host buttons.
                    setInteractive(true);
                }

                // this refers to the anonymous listener, so its private finishAnimation runs on
                // the main thread 500 ms after the move ends.
                PurpleRainApp.getLastInstance().postOnMainDelayed(this::finishAnimation, 500);
            }

            // Clears the static deep-link flag and then calls the onAnimationEnded hook.
            private void finishAnimation() {
                DeepLinkManager.mcRibDeeplinkActive = false;

                onAnimationEnded();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    /**
     * Wipes the deluxe overlay away to the right across the animator strip after the banner has
     * moved. Returns null when deluxe is off; the layout listener only calls it when deluxe is on.
     */
    protected AnimatorSetHolder buildDeluxeAnimation(final View view) {
        if (!HomeAnimatorUtils.isMcRibDeluxe()) {
            return null;
        }

        AnimatorSetHolder animatorSetHolder = new AnimatorSetHolder();
        AnimatorSet animatorSet = new AnimatorSet();

        // Target rectangle of the animator view, used here only for its vertical placement.
        FrameLayout.LayoutParams toParams = createAnimatorViewLayoutParams();
        FrameLayout.LayoutParams fromParams = createBannerTargetLayoutParams();

        // Switch to "Animator" height
        fromParams.topMargin = toParams.topMargin;
        // Writes the banner target's horizontal geometry and the animator strip's vertical
        // geometry onto deluxeImage directly, whatever view is passed in.
        fromParams.height = toParams.height;
        deluxeImage.setLayoutParams(fromParams);

        // Captured once so each frame computes from the original width rather than the shrinking
        // one.
        final int deluxeWidth = fromParams.width;

        ValueAnimator set = AnimatorHelper.customAnimate(view, HomeAnimatorUtils.slideDuration, 1f, 0f,
                new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }

                float value = (float) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();

                // left: 0 -> full width
                // width: full -> 0
                params.leftMargin = (int) (deluxeWidth * (1f - value));
                // The left edge plus the width stays equal to deluxeWidth, so the right edge is
                // fixed; with a width of 756 at value 0.25, the left margin is 567 and the width
                // 189.
                params.width = (int) (deluxeWidth * value);
                view.setLayoutParams(params);
            }
        });
        // At speed 1 the wipe starts at 3000 ms, right after the banner's move ends, and lasts 500
        // ms.
        animatorSet.play(set).after(HomeAnimatorUtils.animatorViewDelay + HomeAnimatorUtils.moveDuration);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden at the end so the zero-width view does not linger.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSetHolder.setAnimatorSet(animatorSet);
        return animatorSetHolder;
    }

    // Hook for subclasses to set up the deluxe view
    protected void onDeluxeSetup() { }

    /**
     * Chooses the deluxe banner drawable by device type, using the partner variant when
     * hasPartnerDeepLink is true; the skip path calls it in place of the banner animation's end
     * listener.
     */
    protected void updateBannerImage() {
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            if (hasPartnerDeepLink()) {
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_s8);
            } else {
                bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_s8_final);
            }
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            if (hasPartnerDeepLink()) {
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_pad);
            } else {
                bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_pad_final);
            }
        } else {
            if (hasPartnerDeepLink()) {
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner);
            } else {
                bannerImage.setImageResource(R.drawable.mcrib_deluxe_banner_final);
            }
        }
    }

    /**
     * Overridable entry point; the default applies the header drawable immediately.
     */
    protected void refreshHeaderImage() {
       applyHeaderImage();
    }

    /**
     * Passes the device type and true to the inherited getBgImageSize and uses the result as the
     * header drawable resource.
     */
    private void applyHeaderImage() {
        mcribHomeImage.setImageResource(getBgImageSize(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()), true));
    }

    protected void trackScreenView() {
        // Market Collect
        JallaTorApi.getsInstance().marketCollect("enter_screen", "home_view", new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Both outcomes are only logged, so a failed collect does not affect the screen.
                Logger.d("trackEvent", "home_view_" + TAG + "_" + jsonObject);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                Logger.d("trackEvent", "home_view_" + TAG + "_" + jsonObject);
            }
        });

        // Old Screen View tracking
        String homeViewTrackingId = getHomeViewTrackingId();
        // Called on every resume and again before a deep link or external URL opens, so each of
        // those records another view.
        McMenuTracking.trackMcMenuHomeView(McHomeActions.getMcType(), homeViewTrackingId);

        McMenuTracking.ampTrackMcABHomeDisplayed(McHomeActions.getMcType());

        McMenuTracking.ampTrackMcMenuHomeDisplayed();

        // New tracking
        McMenuTracking.newTrackMcMenuHomeView();
    }

    protected void trackBannerClick() {
        // Sends one banner click to each tracking call with the subclass banner id; it is not
        // called in this class.
        McMenuTracking.trackMcMenuBannerClick(McHomeActions.getMcType(), getBannerTrackingId(), null);

        McMenuTracking.ampTrackMcABHomeBannerClick(McHomeActions.getMcType());

        McMenuTracking.ampTrackMcMenuHomeBannerClick();

        // New tracking
        McMenuTracking.newTrackMcMenuHomeBannerClick();
    }


    /**
     * Opens the activity model's deep link through DeepLinkManager and through the host
     * StartActivity; does nothing when there is no model or the URL is empty.
     */
    protected void handleDeepLinkClick() {
        String deepLink = null;
        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
        if (model != null) {
            deepLink = model.getDeepLinkUrl();

            if (!TextUtils.isEmpty(deepLink)) {
                // Tracking runs before navigation, while the fragment is still shown.
                trackScreenView();
                DeepLinkManager.sharedController().openDeepLink(deepLink, DeepLinkManager.DeepLinkSource.FACEBOOK);
                ((StartActivity)getActivity()).openDeepLink(deepLink);
            }
        }
    }

    /**
     * Opens the activity model's external URL with ACTION_VIEW; does nothing when there is no
     * model or the URL is empty.
     */
    protected void openExternalUrl() {
        String externalUrl = null;
        McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
        if (model != null) {
            externalUrl = model.getExternalUrl();

            if (!TextUtils.isEmpty(externalUrl)) {
                trackScreenView();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                // NEW_TASK lets the viewer open as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // When no installed app handles the URL, the exception is logged and the
                    // screen stays as is.
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Logger.e(TAG, "openweb--->no JallaTor web found!");
                }
            }
        }
    }

    /**
     * Sets the header image once the header view has been laid out.
     */
    private void waitForLayoutThenSetHeader() {
        // Applies the header image once mcribHomeImage has a real size, then removes itself; until
        // then it runs on every layout pass.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A size above 1 px on both sides counts as laid out.
                if (mcribHomeImage.getWidth() > 1 && mcribHomeImage.getHeight() > 1) {
                    applyHeaderImage();
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };
        // Nothing is installed when the subclass layout lacks the header image.
        if (mcribHomeImage != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Shared by onCreateView and the invite receiver so both bindings behave the same way.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HomeFragment.trackHomeInviteScreen("click_invite_and_earn", "home_view");

            // The host has to be a StartActivity; the dialog and the invite screen both use it.
            final StartActivity activity = (StartActivity)getActivity();

            // Signed-in users go straight to the invite screen; others get a sign-up prompt.
            if (AccountManager.hasLogin()) {
                activity.showInviteAndEarn("home");
            } else {
                int title;
                int body;
                // The Price flag chooses between the rewards wording and the invite wording for
                // the same dialog.
                if (Price.isShowRewardsOrInviteEarnMessage()) {
                    title = R.string.REWARDS_MESSAGE_TITLE;
                    body = R.string.IREWARDS_MESSAGE_BODY;
                } else {
                    title = R.string.INVITE_EARN_MESSAGE_TITLE;
                    body = R.string.INVITE_EARN_MESSAGE_BODY;
                }

                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(R.string.TXT_SIGN_UP, (dialogInterface, i) -> {
                            // SelectPage 0 and the static sign-in flag are set before starting
                            // SigninActivity, which reads them.
                            Intent signUpIntent = new Intent(activity, SigninActivity.class);
                            signUpIntent.putExtra("SelectPage", 0);
                            SigninActivity.isSignInFlowActive = true;
                            startActivity(signUpIntent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        })
                        .setNegativeButton(R.string.TXT_NO_THANKS, null)
                        .create();

                // The message view exists only after show(), so the lookup below has to follow it.
                alert.show();

                // Use simple line breaking for the message
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setBreakStrategy exists from API 23 onward, hence the version check.
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the local action_show_invite_earn broadcast by re-finding and showing the invite
     * entry, hiding the alternate layout and rebinding its click.
     */
    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) return;

            String action = intent.getAction();
            if (action != null && action.equals("action_show_invite_earn")) {
                // rootView is used here, so a broadcast that arrives before onCreateView would
                // have no root to search.
                earnBonusLayout = rootView.findViewById(R.id.earn_bonus_layout);

                if (rootView.findViewById(R.id.earn_bonus_layout_b) != null) {
                    rootView.findViewById(R.id.earn_bonus_layout_b).setVisibility(View.GONE);
                }

                if (earnBonusLayout != null) {
                    earnBonusLayout.setVisibility(View.VISIBLE);
                }

                // Rebinds the same shared listener in case the view was replaced since
                // onCreateView.
                earnBonusLayout.setOnClickListener(inviteClickListener);
            }
        }
    };

}
