/*
 * Specializes the animated home screen for one banner variant. It picks tracking ids, the
 * background colour and the banner drawables from two checks: whether
 * HomeAnimatorUtils.isMcRibDeluxe() holds and whether hasPartnerDeepLink() is true. Taps on the
 * shadow view, the canvas image and the animator view all lead to onBannerTapped, which records
 * analytics, clears the upsell state's enabled flag and starts the app tray. When the home
 * finishes painting, becomes ready or is hidden, openBannerIfOpenedByPush waits half a second. It
 * then replays a tap if the launching intent carries the mc_p extra and the deluxe model reports
 * it was opened by push.
 */
package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;

import java.util.HashMap;

public class HomeMcRibFragment extends HomeAnimatorFragment {
    private static final String TAG = "HomeMcRibFragment";

    /**
     * Event ids handed to the base class for home-view and banner-click tracking; the painted id
     * is sent for both variants.
     */
    private final String homeEventName = "home_mcrib";
    private final String homeDeluxeEventName = "home_deluxe";
    private final String clickMcRibEventName = "click_mcrib";
    private final String homeDeluxePaintedEventName = "home_deluxe_painted";
    private final String clickDeluxeEventName = "click_deluxe";

    @Override
    protected String getHomeViewTrackingId() {
        // Besides choosing the id, the deluxe branch also reports the canvas home as displayed,
        // each time the base class asks for this id.
        if (HomeAnimatorUtils.isMcRibDeluxe()) {
            AmplitudeTracker.mcCanvasHomeDisplayed();
            return homeDeluxeEventName;
        }
        return homeEventName;
    }

    @Override
    protected String getBannerTrackingId() {
        if (HomeAnimatorUtils.isMcRibDeluxe()) {
            return clickDeluxeEventName;
        }
        return clickMcRibEventName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is built first, so rootView, shadowView and canvasImage exist before the
        // listeners below are attached.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // In the deluxe case the model's deep link is stored for the CANVAS_SHIP product; a null
        // model or an empty link stores nothing.
        if(HomeAnimatorUtils.isMcRibDeluxe()){
            McActivityModel model = McActivityManager.getMcRibDeluxeModel();
            if(model != null) {
                String deepLink = model.getDeepLinkUrl();
                if(!TextUtils.isEmpty(deepLink)){
                    UpsellManager.getInstance().saveUpsellData(ProductType.CANVAS_SHIP, deepLink);
                }
            }
        }

        // Either view may be absent from the layout, hence the null checks; each tap passes false,
        // false, so it is tracked as a plain banner click.
        if(shadowView != null){
            shadowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBannerTapped(false, false);
                }
            });
        }

        if(canvasImage != null){
            canvasImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBannerTapped(false, false);
                }
            });
        }

        return rootView;
    }

    @Override
    protected int getSegmentBackgroundResId() {
        // The partner colour is used whenever a partner deep link is present, whatever the deluxe
        // flag says.
        return hasPartnerDeepLink() ? R.color.mcrib_bg_tmobile : R.color.mcrib_bg;
    }

    @Override
    protected void initDeviceConstants() {
        // The scale cap is set before the base class computes its device constants, so that
        // computation sees 1.0.
        HomeAnimatorUtils.scaleCapF = 1.0f;
        super.initDeviceConstants();
    }

    @Override
    protected void setupSubviews() {
        // The deluxeImage field is bound to the bottom shadow view and takes the segment
        // background colour.
        deluxeImage = (ImageView) rootView.findViewById(R.id.img_banner_bottom_shadow);
        deluxeImage.setBackgroundResource(getSegmentBackgroundResId());
    }

    @Override
    protected void setupMcRibClick() {
        super.setupMcRibClick();

        animatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBannerTapped(false, false);
            }
        });
    }

    /**
     * The source label comes from both flags: push_open if isPush, else begin_dlg if isBegin, else
     * mc_banner; for example, (false, true) logs begin_dlg and sends begin_dlg=1.
     */
    public void onBannerTapped(boolean isPush, boolean isBegin) {
        AmplitudeTracker.homeScreenButtonTapped("McProduct");

        AmplitudeTracker.mcCanvasHomeClick(isPush ? "push_open" : isBegin ? "begin_dlg" : "mc_banner");
        if(isPush) {
            McMenuTracking.trackMcMenuBannerClick(McHomeActions.getMcType(), "push_open_deluxe", null);
        } else {
            // Only non-push taps pass the double-click guard; a rejected tap returns before menu
            // tracking, the upsell change and the app tray, though the two events above have
            // already been logged.
            if(isDoubleClick()) return;
            HashMap<String, Object> params = new HashMap<>();
            params.put("begin_dlg", isBegin ? 1 : 0);
            McMenuTracking.trackMcMenuBannerClick(McHomeActions.getMcType(), getBannerTrackingId(), params);
        }

        // Every accepted tap disables the upsell state's flag and then opens the app tray.
        McRibDeluxeUpsellState.getInstance().setMcEnabled(false);
        startAppTray();
    }

    @Override
    protected void refreshHeaderImage() {
        super.refreshHeaderImage();
        // The device type picks the drawable set: PHONE_1x2 gets s8, PAD_3x4 gets pad, and any
        // other type gets the default set. Within each set, the partner banner shows only when a
        // partner link exists and the deluxe flag is off; otherwise the deluxe flag chooses
        // between the deluxe and plain banners.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
            if(hasPartnerDeepLink() && !HomeAnimatorUtils.isMcRibDeluxe()){
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_s8);
            } else {
                bannerImage.setImageResource(HomeAnimatorUtils.isMcRibDeluxe() ? R.drawable.mcrib_deluxe_banner_s8 : R.drawable.mcrib_banner_s8);
            }
        } else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            if(hasPartnerDeepLink() && !HomeAnimatorUtils.isMcRibDeluxe()){
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner_pad);
            } else {
                bannerImage.setImageResource(HomeAnimatorUtils.isMcRibDeluxe() ? R.drawable.mcrib_deluxe_banner_pad : R.drawable.mcrib_banner_pad);
            }
        } else {
            if(hasPartnerDeepLink() && !HomeAnimatorUtils.isMcRibDeluxe()){
                bannerImage.setImageResource(R.drawable.mcrib_tmobile_banner);
            } else {
                bannerImage.setImageResource(HomeAnimatorUtils.isMcRibDeluxe() ? R.drawable.mcrib_deluxe_banner : R.drawable.mcrib_banner);
            }
        }

        // The canvas image is swapped for any partner link, deluxe or not; otherwise it keeps
        // whatever the base class set.
        if(hasPartnerDeepLink()){
            canvasImage.setImageResource(R.drawable.mcrib_tmobile_cavas);
        }
    }

    @Override
    protected String getMenuClickTrackingId() {
        if (HomeAnimatorUtils.isMcRibDeluxe()) {
            return "click_normal_print_of_deluxe";
        }
        return "click_normal_print_of_mcrib";
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // The prefix records where the home was when painted: background if the app was last in
        // the background, else under_page if this fragment is hidden, else foreground.
        String prefix = BaseApplication.wasInBackground ? "background" : isHidden() ? "under_page" : "foreground";
        McMenuTracking.trackMcMenuHomePainted(McHomeActions.getMcType(), homeDeluxePaintedEventName, prefix);
        openBannerIfOpenedByPush();
    }

    @Override
    protected void onHomeReady() {
        super.onHomeReady();
        // This mirrors onAnimationEnded: the same painted event and prefix rule, then the same
        // delayed push check.
        String prefix = BaseApplication.wasInBackground ? "background" : isHidden() ? "under_page" : "foreground";
        McMenuTracking.trackMcMenuHomePainted(McHomeActions.getMcType(), homeDeluxePaintedEventName, prefix);
        openBannerIfOpenedByPush();
    }

    @Override
    public void onHomeHidden() {
        // The push check runs only when a select-photo callback was created.
        if(selectPhotoCallback != null) {
            openBannerIfOpenedByPush();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_homemcrib;
    }

    /*
    * When the activity was opened from a push, opens the banner flow after a short delay.
    * */
    private void openBannerIfOpenedByPush(){
        // The 500 ms delay runs the check later on the main thread, when the fragment may already
        // be detached, so getActivity() is checked before use.
        PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                McActivityModel model = McActivityManager.getMcRibDeluxeModel();
                // The check returns unless a deluxe model exists and reports that it was opened by
                // push.
                if(model == null || (model != null && !model.isOpenByPush())){
                    return;
                }
                if(getActivity() == null) return;
                // The mc_p extra defaults to false and is removed after the replayed tap, so later
                // calls from the three callbacks don't open the banner again.
                boolean open = getActivity().getIntent().getBooleanExtra("mc_p", false);
                if (open) {
                    onBannerTapped(open, false);
                    if(getActivity() != null){
                        getActivity().getIntent().removeExtra("mc_p");
                    }
                }
            }
        }, 500);
    }
}
