package com.alnoro.jallator.workflow.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.jallator.DeepLinkController;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionManager;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.helper.PnHandler;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.home.view.FreePCUDrawerItemView;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.wrenda.commonlibrary.autologin.LoginCredentials;
import com.alnoro.wrenda.commonlibrary.autologin.PackageInfoReader;
import com.alnoro.wrenda.commonlibrary.autologin.PackageMatch;
import com.alnoro.wrenda.commonlibrary.autologin.PackageMatcher;
import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fpfr.R;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {

    private static ArrayMap<String, Integer> menuItemIdByFragment = new ArrayMap<>();

    private DrawerLayout drawerLayout;
    private LinearLayout menuContainer;
    private LinearLayout bottomLinksLayout;

    public static boolean appsFlyerReady = false;

    private ArrayList<View> drawerViews = new ArrayList<View>();

    public static String pendingDeepLink = null;

    private LinearLayout bottomBar3;
    private Button actionButton;
    private ProgressBar progressBar;
    private SpringBoardItemView giftItem;
    private FrameLayout fragmentContainer;

    private TextView balanceLabel;

    private TextView emailText;
    private MenuItem menuItem;
    private Fragment currentFragment = null;

    private class PreferenceReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            String action = intent.getAction();

            if (action != null && action.equals("action_preference_ready")) {
                if (AccountManager.hasLogin() && HomeAnimatorUtils.isSpringBoard()) {
                    bindClickListeners();
                    updateUpsellDrawerItems();
                    refreshPartnerApps();
                }
            }

        }
    }

    public boolean isOnHomeScreen() {
        if (showNotificationDialog()) {
            return currentFragment instanceof HomeAnimatorFragment || currentFragment instanceof HomeFragment || currentFragment instanceof HomeCombineFragment;
        } else {
            return currentFragment instanceof HomeFragment || currentFragment instanceof HomeCombineFragment;
        }
    }

    // Bolds the tab of the given fragment and resets the other tabs to the normal style.
    private void highlightTab(String homeFragmentTag) {
        if (TextUtils.isEmpty(homeFragmentTag) || menuItemIdByFragment == null) {
            return;
        }

        Integer homeId = menuItemIdByFragment.get(homeFragmentTag);
        if (homeId != null) {
            ViewGroup l  = findViewById(homeId);
            for(int i=0; l != null && i<l.getChildCount(); i++) {
                View b = l.getChildAt(i);
                if (b instanceof TextView) {
                    ((TextView) b).setTypeface(Typeface.DEFAULT_BOLD);
                    l.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_colors_page_background_dark));
                    break;
                }
            }
            for(int i=0; i < menuItemIdByFragment.size(); i++){
                String tag = menuItemIdByFragment.keyAt(i);
                if (!TextUtils.isEmpty(tag) && !TextUtils.equals(homeFragmentTag, tag)) {
                    Integer menuId = menuItemIdByFragment.valueAt(i);
                    if (menuId != null) {
                        ViewGroup tabContainer = findViewById(menuId);
                        for(int j = 0; tabContainer != null && j<tabContainer.getChildCount(); j++) {
                            View child = tabContainer.getChildAt(j);
                            if (child instanceof TextView) {
                                TextView textView = (TextView) child;
                                if(textView.getTypeface() != Typeface.DEFAULT) {
                                    tabContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                                    textView.setTypeface(Typeface.DEFAULT);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private void clearSharedState() {
        RegionManager.sharedManager().detectRegion();
    }

    private void tryAutoLogin() {
        if (PurpleRainApp.getLastInstance().isVersionUpdated()) {
            Logger.d("StartActivity", "checkAutoLogin");
            PurpleRainApp.getLastInstance().markVersionUpdated();

            PackageMatch packageMatchPB = PackageMatch.getMatchedPBPackage(RegionManager.sharedManager(), PurpleRainApp.getLastInstance());
            PackageMatch packageMatchPT = PackageMatch.getMatchedPTPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchFC = PackageMatch.getMatchedFCPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchGift = PackageMatch.getMatchedGiftPackage(PurpleRainApp.getLastInstance());
            PackageMatch packageMatchInk = PackageMatch.getMatchedInkPackage(PurpleRainApp.getLastInstance());

            String loginType = "pb";
            String sessionKey = null;
            String country = null;
            String language = null;
            String instalId = null;

            if (packageMatchPB.context != null) {
                PackageInfoReader reader = new PackageInfoReader(packageMatchPB).withContext(PurpleRainApp.getLastInstance());
                instalId = reader.getInstallId();
                sessionKey = reader.getSessionKey();
                country = reader.getCountry();
                language = reader.getLanguage();
            }

            if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(instalId)) {
                // pb credentials are complete
            } else {
                loginType = "pt";
                if (packageMatchPT.context != null) {
                    PackageInfoReader reader = new PackageInfoReader(packageMatchPT).withContext(PurpleRainApp.getLastInstance());
                    instalId = reader.getInstallId();
                    sessionKey = reader.getSessionKey();
                    country = reader.getCountry();
                    language = reader.getLanguage();
                }
            }

            if (!TextUtils.isEmpty(instalId)) {
                Installation.writeInstalledId(instalId, true);
                FirebaseCrashlytics.getInstance().setUserId(instalId);
                AccountManager.setAutoLoginInstallId(instalId);
            }

            if (packageMatchFC.context != null) {
                RegionManager.sharedManager().setLocale("GB", "en");

            } else if (packageMatchGift.context != null) {
                if (TextUtils.isEmpty(country)) {
                    RegionManager.sharedManager().setLocale("US", "en");
                } else {
                    RegionManager.sharedManager().setLocale(country, language);
                }
            } else if (packageMatchInk.context != null) {
                if (TextUtils.isEmpty(country)) {
                    RegionManager.sharedManager().setLocale("US", "en");
                } else {
                    RegionManager.sharedManager().setLocale(country, language);
                }
            } else {
                if (TextUtils.isEmpty(country)) {
                    onLoginResult(false);
                    return;
                } else {
                    if ("UK".equalsIgnoreCase(country)) {
                        country = "GB";
                    }
                    RegionManager.sharedManager().setLocale(country, language);
                }
            }

            if (TextUtils.isEmpty(sessionKey)) {
                Logger.e("StartActivity", "checkAutoLogin--->sessionkey == null!");
                if (tryAutoLoginWithPackage(packageMatchFC, "82", "fc", "AutoLogin.FC")) {
                    return;
                }

                if (tryAutoLoginWithPackage(packageMatchGift, "70", "fg", "AutoLogin.GIFT")) {
                    return;
                }

                if (tryAutoLoginWithPackage(packageMatchInk, "", "ink", "AutoLogin.INK")) {
                    return;
                }

                onLoginResult(false);
            } else {
                Logger.d("StartActivity", "checkAutoLogin--->sessionkey != null");
                final String a = loginType;
                AccountManager.tryAutoLogin(loginType, sessionKey, new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        AmplitudeTracker.setUserProperty("LoginType",
                                a.equals("pb") ? "AutoLogin.PB" : "AutoLogin.PT");
                        onLoginResult(true);
                    }

                    @Override
                    public void onFailure(JSONObject result) {
                        onLoginResult(false);
                    }
                });
            }

        } else {
            onLoginResult(false);
        }
    }

    private void onLoginResult(boolean success) {
        if(success) {
            if (menuItem != null){
                if (AccountManager.hasLogin()) {
                    menuItem.setVisible(true);
                }else {
                    menuItem.setVisible(false);
                }
            }

            refreshDrawerState(AccountManager.hasLogin());
            PnHandler.uploadPushTokenDirectly(this);
        }
        PurpleRainApp.appVersionPending = true;
        requestMergedData(false);
    }

    public void requestMergedData(boolean force) {
        MergeApiClient.needRollNewPhotoReminder();
        if (PurpleRainApp.appVersionPending && appsFlyerReady){
            List<String> apis = new ArrayList<>();
            apis.add("register");
            apis.add("preferences");
            apis.add("ab");
            apis.add("activity");
            apis.add("customer");

            MergeApiClient.getInstance().fetchMergedData(true, force, apis, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.d("merge api","onSuccess = " + result);
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("merge api","onFailed = " + error);
                }
            });
        }else {
            Logger.e("merge api","request canceled isAutoLoginDone = " + PurpleRainApp.appVersionPending);
        }
    }

    private boolean tryAutoLoginWithPackage(final PackageMatch packageMatch,
                                            final String brand,
                                            final String platform,
                                            final String eventKey) {
        if (packageMatch.context == null) {
            return false;
        }

        PackageMatcher packageMatcher = new PackageMatcher();
        packageMatcher.setProvider(new LoginCredentials());

        LoginCredentials credentials = (LoginCredentials)packageMatcher.match(packageMatch, PurpleRainApp.getLastInstance());

        if (credentials == null){
            return false;
        }

        String user  = ((LoginCredentials)credentials).getUserId();
        String token = ((LoginCredentials)credentials).getToken();

        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(token)){
            return false;
        }

        // Without a token, build one from the brand, the user and the current time in seconds
        if (TextUtils.isEmpty(token)) {
            long time = System.currentTimeMillis() / 1000L;
            token = TextUtils.concat(brand, ":", user, ":", String.valueOf(time)).toString();
        }

        AccountManager.tryAutoLoginWithFcInfo(platform, token, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AmplitudeTracker.setUserProperty("LoginType", eventKey);
                onLoginResult(true);
            }

            @Override
            public void onFailure(JSONObject result) {
                onLoginResult(true);
            }
        });
        return true;
    }

    private ArrayList<Price.DrawerItem> getDrawerItems() {
        return Price.getDrawerList();
    }

    private void refreshPartnerApps() {
        try {
            ArrayList<Price.DrawerItem> items = getDrawerItems();
            if (items == null || items.isEmpty()) {
                return;
            }

            if (menuContainer == null || bottomLinksLayout == null) {
                applyDrawerItemColors();
                return;
            }

            if (menuContainer.getChildCount() > 1) {
                menuContainer.removeViews(1, menuContainer.getChildCount() - 1);
            }

            bottomLinksLayout.removeAllViews();

            for (int i = 0; i < items.size(); i++) {
                final Price.DrawerItem item = items.get(i);
                View view = null;
                if (item != null && item.isFreePCUItem()) {
                    final FreePCUDrawerItemView freePCUView = new FreePCUDrawerItemView(this);
                    view = freePCUView;
                    freePCUView.bind(item);
                    freePCUView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(NetworkUtils.checkNetworkAvailableAndAlert(StartActivity.this)){
                                if (drawerLayout == null){
                                    return;
                                }else {
                                    drawerLayout.postDelayed(() -> closeDrawerThenOpen(item), 200);
                                }
                            }
                        }

                        private void closeDrawerThenOpen(Price.DrawerItem item){
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(() -> openPartnerApp(item), 300);
                        }

                        private void openPartnerApp(Price.DrawerItem item){
                            String url = item.getTarget_url();
                            if (!TextUtils.isEmpty(url)){
                                DeepLinkController.sharedController().openDeepLink(url, DeepLinkController.DeepLinkSource.FACEBOOK);
                                openDeepLink(url);
                            }
                            TrackerHelper.sendTaplyticsView(StartActivity.this, "Free PCU from Drawer");
                            TrackerHelper.sendView(StartActivity.this, "Free PCU from Drawer");
                        }
                    });
                } else {
                    for (int j = 0; j < drawerViews.size(); j++) {
                        View drawerView = drawerViews.get(j);
                        if (item != null
                                && drawerView.getTag() != null
                                && drawerView.getTag().toString().equals(item.getId())) {
                            view = drawerView;
                            break;
                        }
                    }
                }
                if (item.getId().startsWith("partner_app")) {
                    if (AccountManager.hasLogin()==false) {
                        continue;
                    }

                    if (view == null) {
                        view = LayoutInflater.from(this).inflate(R.layout.drawer_item, bottomLinksLayout, false);
                        drawerViews.add(view);
                    }

                    ImageView menuIcon = view.findViewById(R.id.menu_icon);
                    TextView menuText = view.findViewById(R.id.menu_text);
                    ImageView menuNotice = view.findViewById(R.id.menu_notice);
                    if (menuIcon != null && menuText != null && menuNotice != null) {
                        menuNotice.setVisibility(View.GONE);
                        boolean clicked = PreferenceStore.instance().getBoolean("fp_drawer_item_clicked_" + item.getId(), false);

                        ImageLoader.getInstance().loadImage(clicked ? item.getIcon_url_tapped() : item.getIcon_url_new(), menuIcon, null);
                        menuText.setText(item.getText());
                        if (!TextUtils.isEmpty(item.getTextColor())) {
                            menuText.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
                        }
                        if (!TextUtils.isEmpty(item.getIconColor())) {
                            menuIcon.setImageTintList(ColorStateList.valueOf(DeviceUtils.colorWithHexString(item.getIconColor())));
                        }
                    }

                    final StartActivity activity = this;
                    view.setOnClickListener(v -> activity.onPartnerItemClick(item, v));
                    view.setTag(item.getId());
                }
                if (view != null) {
                    try {
                        if (view.getParent() != null) {
                            ViewGroup parentView = (ViewGroup) view.getParent();
                            parentView.removeView(view);
                        }
                        bottomLinksLayout.addView(view);

                        ViewGroup item2 = (ViewGroup)view;
                        item2.getChildAt(item2.getChildCount() - 1).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                for (int i = bottomLinksLayout.getChildCount()-1;i>=0;i--){
                    View child = bottomLinksLayout.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE){
                        ViewGroup viewGroup  = (ViewGroup)child;
                        viewGroup.getChildAt(viewGroup.getChildCount()-1).setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            applyDrawerItemColors();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPartnerItemClick(Price.DrawerItem item, View view){
        String targetUrl = item.getTarget_url();
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }else {
            if (drawerLayout == null){
                return;
            }else {
                drawerLayout.postDelayed(() -> closeDrawerThenOpen(item), 200);
            }
        }
    }

    private void closeDrawerThenOpen(Price.DrawerItem item){
        drawerLayout.closeDrawers();
        drawerLayout.postDelayed(() -> openPartnerApp(item), 300);
    }

    private void openPartnerApp(Price.DrawerItem item){
        PreferenceStore.instance().setBoolean("fp_drawer_item_clicked_" + item.getId(), true);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(item.getTarget_url()));
        startActivity(browserIntent);
        JallaTorApi.getsInstance().trackDrawerPartnerClick(item.getId(), item.getTarget_url(), new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.d("trackDrawerPartnerClick-onSuccess", result != null ? result.toString() : "");
            }

            @Override
            public void onError(JSONObject error) {
                Logger.d("trackDrawerPartnerClick-onFail", error != null ? error.toString() : "");
            }
        });
    }

    private void checkIntentData(Intent intent) {
        String scheme = intent.getDataString();
        if (scheme == null) {
            return;
        }

    }

    private void trackPartnerImpressions() {
        if (!AccountManager.hasLogin()){
            return;
        }

        ArrayList<Price.DrawerItem> items = getDrawerItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            Price.DrawerItem item = items.get(i);
            if (item.getId().startsWith("partner_app")) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", item.getId());
                    obj.put("url", item.getTarget_url());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(obj);
            }
        }

        if (array.length() > 0) {
            JallaTorApi.getsInstance().trackDrawerPartnerImpression(array, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.d("trackDrawerPartnerImpression-onSuccess", result != null ? result.toString() : "");
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("trackDrawerPartnerImpression-onFailed", error != null ? error.toString() : "");
                }
            });
        }
    }
}
