/*
 * A slide-out tray of icons linking to related apps, shown on the home page. The constructor
 * inflates the layout, picks icons by region, wires the clicks and opens the drawer. Each attach
 * calls refreshAppTray, which hides the whole view when isTrayVisible is false. Otherwise it shows
 * the view, marks icons for apps the account already uses, and logs a one-time home view event.
 * trackRealRollResult separately reports an A/B variant, fixed once in DataCache. Taps open a
 * region-specific app url in an external handler.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;

import java.util.HashMap;

import org.json.JSONObject;

public class AppTrayView extends FrameLayout implements View.OnClickListener {

    private final WrapHeightSlidingDrawer drawer;
    private final ImageView fpAppIcon;
    private final ImageView pbAppIcon;
    private final ImageView ptAppIcon;
    private final ImageView giftsAppIcon;
    private final ImageView fcAppIcon;

    /**
     * US shows the gifts icon and UK shows the other icon; in any other region both keep their
     * layout defaults. The fp icon gets no click listener, so onClick never sees it.
     */
    public AppTrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_app_tray, this);
        drawer = rootView.findViewById(R.id.view_appTray);
        // Returning true consumes every touch on the drawer content, so touches do not reach views
        // beneath it.
        drawer.findViewById(R.id.drawer_content).setOnTouchListener((v, event) -> consumeTouchEvent(v, event));
        TextView tvTitle1 = rootView.findViewById(R.id.tv_title1);
        TextView tvTitle2 = rootView.findViewById(R.id.tv_title2);
        fpAppIcon = rootView.findViewById(R.id.iv_fp_app);
        pbAppIcon = rootView.findViewById(R.id.iv_pb_app);
        ptAppIcon = rootView.findViewById(R.id.iv_pt_app);
        giftsAppIcon = rootView.findViewById(R.id.iv_gifts_app);
        fcAppIcon = rootView.findViewById(R.id.iv_fc_app);
        if (RegionUtils.isUS()) {
            fcAppIcon.setVisibility(GONE);
            giftsAppIcon.setVisibility(VISIBLE);
        } else if (RegionUtils.isUK()) {
            fcAppIcon.setVisibility(VISIBLE);
            giftsAppIcon.setVisibility(GONE);
        }
        tvTitle1.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/FjallaOne-Regular.ttf"));
        tvTitle2.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Montserrat-Bold.ttf"));
        pbAppIcon.setOnClickListener(this);
        ptAppIcon.setOnClickListener(this);
        giftsAppIcon.setOnClickListener(this);
        fcAppIcon.setOnClickListener(this);
        drawer.open();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAppTray();
    }

    /**
     * When the tray is not visible, the method returns before tracking or icon updates, so none of
     * them happen.
     */
    public void refreshAppTray() {
        if (!isTrayVisible()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // report home view event
        trackHomeView();
        // Selected marks an app the account already uses. The JallaTor icon is always selected.
        fpAppIcon.setSelected(true);
        pbAppIcon.setSelected(!AccountManager.isNewToPB());
        ptAppIcon.setSelected(!AccountManager.isNewToPT());
        giftsAppIcon.setSelected(!AccountManager.isNewToGift());
        fcAppIcon.setSelected(!AccountManager.isNewToFC());
    }

    /**
     * Both flags are per instance, so each view reports at most once per event, and a new view
     * reports again.
     */
    private boolean homeViewTracked = false;
    private boolean realRollTracked = false;

    private void trackHomeView() {
        if (homeViewTracked) {
            return;
        }
        homeViewTracked = true;
        HashMap<String, String> trackInfo = new HashMap<>();
        trackInfo.put("display_times", String.valueOf(PurpleRainApp.getAppLaunchTimes()));
        JallaTorApi.getsInstance().marketCollectEvent("app_tray", "home_view", null, trackInfo, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(JSONObject jsonObject) {
            }
        });
    }

    /**
     * The first variant computed is stored in DataCache under a fixed key, and every later report
     * reuses it, even if the A/B repository later returns a different value.
     */
    public void trackRealRollResult() {
        if (realRollTracked || !isTrayVisible()) {
            return;
        }
        realRollTracked = true;
        HashMap<String, String> trackInfo = new HashMap<>();
        String realRollResult = DataCache.instance().getString("app_tray_realRollResult", null);
        if (realRollResult == null) {
            realRollResult = getRealRollResult();
            DataCache.instance().putString("app_tray_realRollResult", realRollResult);
            trackInfo.put("real_roll_result", realRollResult);
        } else {
            trackInfo.put("real_roll_result", realRollResult);
        }
        // The event name matches trackHomeView's; only the payload tells the two reports apart.
        JallaTorApi.getsInstance().marketCollectEvent("app_tray", "home_view", null, trackInfo, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(JSONObject jsonObject) {
            }
        });
    }

    /**
     * Returns "default_A" both when the A/B repository is not ready and when it has no "app_tray"
     * variation.
     */
    public static String getRealRollResult() {
        if (!FPABTestRepository.isReady()) {
            return "default_A";
        }
        String value = FPABTestRepository.getVariationValueWithoutDefaultValue("app_tray");
        if (value == null) {
            return "default_A";
        }
        return value;
    }

    private static boolean consumeTouchEvent(View v, MotionEvent event) {
        return true;
    }

    /**
     * The pb and pt icons get a url only in the US or UK; in other regions appUrl stays null and
     * the tap does nothing. The gifts and fc icons use one url in every region.
     */
    @Override
    public void onClick(View view) {
        String appUrl = null;
        if (view == pbAppIcon && RegionUtils.isUS()) {
            appUrl = "https://app-link-a.example/us";
        } else if (view == pbAppIcon && RegionUtils.isUK()) {
            appUrl = "https://app-link-a.example/uk";
        } else if (view == ptAppIcon && RegionUtils.isUS()) {
            appUrl = "https://app-link-b.example/us";
        } else if (view == ptAppIcon && RegionUtils.isUK()) {
            appUrl = "https://app-link-b.example/uk";
        } else if (view == giftsAppIcon) {
            appUrl = "https://app-link-c.example/app";
        } else if (view == fcAppIcon) {
            appUrl = "https://app-link-d.example/app";
        }
        if (!TextUtils.isEmpty(appUrl)) {
            // If starting the activity throws, for example when no app can handle the url, the
            // stack trace is printed and the tap is otherwise ignored.
            try {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse(appUrl));
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The tray is currently never shown.
    private boolean isTrayVisible() {
        return false;
    }
}
