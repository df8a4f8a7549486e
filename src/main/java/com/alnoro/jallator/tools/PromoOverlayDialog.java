/*
 * Shows a promotion page in a WebView inside a dialog sized to the screen; subclasses supply the
 * page through getUrl. onCreate inflates the layout, sizes the containers, configures the WebView,
 * and then loads the address returned by resolveLocalUrl. That method swaps some known remote
 * pages for bundled asset pages. Each link the page opens goes through shouldOverrideUrlLoading,
 * which records a tap, then closes the dialog, opens a deep link or reward detail, or hands the
 * link to another app. setPoTags and setPendingData change which tracking call is used and what
 * the reward-detail link opens, so they must be called before the user taps.
 */
package com.alnoro.jallator.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardItem;
import com.alnoro.jallator.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A general dialog that shows a PO (promotion overlay) page in a WebView.
 */
public abstract class PromoOverlayDialog extends Dialog {
    /**
     * Protected so that subclasses can use the WebView after onCreate has created it.
     */
    protected WebView webView;
    private LinearLayout webContainer;
    private ViewGroup contentLayout;
    private ImageView closeButton;
    /**
     * Used only by the reward-detail link, and only when it holds a RewardItem.
     */
    private Object pendingData;
    /**
     * When poTag is non-empty, taps go to trackPoEvent with activityName instead of
     * trackOverLayInfo.
     */
    private String poTag;
    private String activityName;
    private Activity activity;

    public void setPendingData(Object data) {
        pendingData = data;
    }

    public PromoOverlayDialog(Activity context) {
        // The activity is kept for launching intents, showing alert dialogs and reading its launch
        // intent.
        super(context, R.style.WebViewDialog);
        activity = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promo_overlay);
        // The locale is refreshed before the catalog and string lookups below, so the text matches
        // the current language.
        LocaleManager.sharedManager().refreshLocale();

        contentLayout = findViewById(R.id.content_layout);
        webView = findViewById(R.id.fragment_webview_web);
        webContainer = findViewById(R.id.fragment_webview_layout);
        closeButton = findViewById(R.id.image_close);
        if(closeButton != null) {
            closeButton.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.image_close));
        }

        // Sizing runs before the page loads and calls getUrl, so a subclass must return its URL by
        // the time onCreate runs.
        sizeDialogToScreen();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With this mode, a secure page cannot load insecure subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remove scroll bar
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Android colors are ARGB, so 0xffffff has an alpha of zero and the WebView background is
        // fully transparent.
        webView.setBackgroundColor(0xffffff);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(LocaleUtils.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                if (activity != null) {
                    if (TextUtils.isEmpty(poTag)) {
                        PromoOverlayDialog.trackOverLayInfo("tap", url);
                    } else {
                        PromoOverlayDialog.trackPoEvent("home_po_tap", activityName);
                    }

                    // Only the exit link is compared without regard to case; the other
                    // custom-scheme checks are case-sensitive.
                    if (url.equalsIgnoreCase("freeprintsapp://exit")) {
                        onLinkOpened(url);
                        dismiss();
                    } else if (url.equals("freeprintsapp://open?jump=reward_detail")) {
                        // If no RewardItem is pending, nothing happens: the dialog stays open and
                        // the page does not navigate.
                        if (pendingData != null && pendingData instanceof RewardItem) {
                            RewardItem rewardItem = (RewardItem) pendingData;
                            openRewardDetail(rewardItem);
                            onLinkOpened(url);
                            dismiss();
                        }
                    } else if(url.startsWith("freeprintsapp:")) {
                        // The link is opened as a deep link, then an upsell is presented, then the
                        // jump target is navigated, and only after that is the dialog dismissed.
                        DeepLinkManager.sharedController().openDeepLink(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
                        DeepLinkManager.sharedController().presentUpsell(activity, UpsellSource.PCU_FROM_DEEPLINK);
                        DeepLinkManager.sharedController().navigateToJumpTarget(activity, url);
                        dismiss();
                    } else {
                        // this is a special auto-redirect promo overlay, should let it in the webView before finally redirect out
                        if(url.contains("auto_redirect=1")) {
                            return false;
                        }
                        // Open the other link in browser or another App
                        try {
                            // A link without auto_close=0 also dismisses the dialog after the
                            // external app starts. If startActivity throws, for example because no
                            // app handles the link, the error is printed and the dialog stays
                            // open.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent);
                            if(!url.contains("auto_close=0")) {
                                onLinkOpened(url);
                                dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return true;
                } else {
                    Logger.e(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCloseClicked();
            }
        });

        webView.loadUrl(resolveLocalUrl());

        // Back and outside taps cannot close the dialog, so it closes only through the close
        // button or the link handlers.
        setCancelable(false);
    }

    public void setPoTags(String poTag, String activityName) {
        this.poTag = poTag;
        this.activityName = activityName;
    }

    /**
     * Each known promotion page is matched by a case-insensitive prefix and replaced by a bundled
     * asset page, and the first match wins. A variant with a lang parameter is tested before its
     * bare page, because the bare address is a prefix of it and would otherwise match first. A
     * null, empty or unmatched address is returned unchanged.
     */
    private String resolveLocalUrl() {
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.toLowerCase().startsWith("https://www.promo-us.example/promos/FREESHIP_031914.html?lang=en-US".toLowerCase())) {
                url = "file:///android_asset/localpo_en_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-us.example/promos/FREESHIP_031914.html?lang=es-US".toLowerCase())) {
                url = "file:///android_asset/localpo_es_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-uk.example/promos/2NEWSHIPUK.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_UK.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-ie.example/promos/1NEWSHIPIE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_IE.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-de.example/promos/2NEWSHIPDE.html?lang=de-at".toLowerCase())) {
                url = "file:///android_asset/localpo_de_AT.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-de.example/promos/2NEWSHIPDE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_de_DE.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-us.example/promos/1NEWSHIPES.html".toLowerCase())) {
                url = "file:///android_asset/localpo_es_ES.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-fr.example/promos/2NEWSHIPFR.html".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_FR.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-it.example/promos/2NEWSHIPIT.html".toLowerCase())) {
                url = "file:///android_asset/localpo_it_IT.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-nl.example/promos/1NEWSHIPNL.html".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_NL.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-nl.example/promos/1NEWSHIPBE.html?lang=nl-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-nl.example/promos/1NEWSHIPBE.html?lang=fr-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.promo-nl.example/promos/1NEWSHIPPL.html?lang=pl-PL".toLowerCase())) {
                url = "file:///android_asset/localpo_pl_PL.htm";
            } else if(!url.toLowerCase().contains("screen=info") && (url.toLowerCase().contains("/services/inapp/promo_overlay/sweep_stakes.php".toLowerCase()) || url.toLowerCase().contains("/services/inapp/promo_overlay/sweep_stakes_v1.php".toLowerCase()))) {
                // For Sweeps stakes.
                if (url.toLowerCase().contains("fp=1&pb=0&pt=0&sc=0".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1000.html";
                } else if (url.toLowerCase().contains("fp=1&pb=0&pt=0&sc=1".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1001.html";
                } else if (url.toLowerCase().contains("fp=1&pb=0&pt=1&sc=0".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1010.html";
                } else if (url.toLowerCase().contains("fp=1&pb=0&pt=1&sc=1".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1011.html";
                } else if (url.toLowerCase().contains("fp=1&pb=1&pt=0&sc=0".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1100.html";
                } else if (url.toLowerCase().contains("fp=1&pb=1&pt=0&sc=1".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1101.html";
                } else if (url.toLowerCase().contains("fp=1&pb=1&pt=1&sc=0".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1110.html";
                } else if (url.toLowerCase().contains("fp=1&pb=1&pt=1&sc=1".toLowerCase())) {
                    url = "file:///android_asset/sweep_stakes_1111.html";
                }
            }
        }
        return url;
    }



    /**
     * Called up to three times during onCreate, so it should return the same value each time.
     */
    protected abstract String getUrl();

    /**
     * Called only after the close button has dismissed the dialog. Subclasses can override it to
     * react to that close.
     */
    protected void onCloseClicked() {

    }

    private void onLinkOpened(String url) {

    }

    /**
     * The entry point comes from the launching activity's "from" extra and defaults to DEEP_LINK.
     * The detail screen's result returns to the activity under the locked-rewards request code.
     */
    public void openRewardDetail(RewardItem pendingRewardItem) {
        Intent intent = new Intent(activity, RewardsDetailPageActivity.class);
        Intent launchIntent = activity.getIntent();
        RewardsManager.EntryPoint entryPoint = (RewardsManager.EntryPoint) launchIntent.getSerializableExtra("from");
        if(entryPoint == null) {
            entryPoint = RewardsManager.EntryPoint.DEEP_LINK;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("rewardItem", pendingRewardItem);
        bundle.putSerializable("from", entryPoint);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, MyLockedRewardsFragment.REWARD_DETAIL_REQUEST_CODE);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * The padding is 44dp across the limiting dimension. For example, 1080x1920 at density 3 gives
     * a ratio of 1.78, which counts as tall: the inner width is 1080-132=948, the inner height is
     * 390*948/280≈1320, and the outer size, with 72px of padding, is 1020x1392. For 1920x1080 at
     * density 2 the screen counts as wide: the inner height is 992 and the inner width is about
     * 711.
     */
    private void sizeDialogToScreen() {

        // Content keeps a 280 x 390 aspect ratio
        // with 12dp of padding around it

        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        float showWidth = dm.widthPixels;
        float showHeight = dm.heightPixels;
        float popViewWidth, popViewHeight;
        float popStuffWidth = 280;
        float popStuffHeight = 390;

        float fullPopviewWidth, fullPopviewHeight;
        // stuff that goes around the popview
        float popPaddingDP = 12f;

        float screenAspectRatio = showHeight / showWidth;

        // 1.3928572 is 390 / 280
        if (screenAspectRatio > 1.3928572F){
            // tall devices
            float padding = 44 * dm.density;
            popViewWidth = showWidth - padding;
            popViewHeight = popStuffHeight * popViewWidth / popStuffWidth;
        } else {
            // wide devices
            float padding = 44 * dm.density;
            popViewHeight = showHeight - padding;
            popViewWidth = popStuffWidth * popViewHeight / popStuffHeight;
        }

        fullPopviewWidth = popViewWidth + (2 * popPaddingDP * dm.density);
        fullPopviewHeight = popViewHeight + (2 * popPaddingDP * dm.density);

        applyLayoutSizes((int) fullPopviewWidth, (int) fullPopviewHeight, (int) popViewWidth, (int) popViewHeight);
    }

    private void applyLayoutSizes(int dialogWidth, int dialogHeight, int popViewWidth, int popViewHeight) {
        // The small-size variant ignores the computed sizes. It sets the web container to 80% of
        // the screen width, capped at 320dp, and keeps its layout height. For example, 1080px at
        // density 3 gives 864px, while 1440px at density 2 is capped at 640px. The close button is
        // made invisible but still takes its space.
        if(getUrl() != null && getUrl().contains("scu_phone_size=small")) {
            double ratio = 0.8;
            DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
            int showWidth = dm.widthPixels;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webContainer.getLayoutParams();
            params.width = (int) (showWidth * ratio);
            if (params.width > JsonUtils.dipToPixels(320)) {
                params.width = JsonUtils.dipToPixels(320);
            }
            webContainer.setLayoutParams(params);
            closeButton.setVisibility(View.INVISIBLE);//hide close btn
        } else {
            // Otherwise, the outer layout gets the size that includes padding, and the web
            // container gets the inner size.
            ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
            contentParams.width = dialogWidth;
            contentParams.height = dialogHeight;
            contentLayout.setLayoutParams(contentParams);

            ViewGroup.LayoutParams popviewParams = webContainer.getLayoutParams();
            popviewParams.width = popViewWidth;
            popviewParams.height = popViewHeight;
            webContainer.setLayoutParams(popviewParams);
        }
    }

    /**
     * Nothing is sent unless the manager reports that tracking is on. A missing promo info is sent
     * as an empty string, and tap_link is included only when it is non-empty. Both server
     * callbacks ignore the response.
     */
    public static void trackOverLayInfo(String action, final String tapLink) {
        if (!PromoOverlayManager.getInstance().isTracking()) {
            return;
        }
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("action", action);

        if (PromoOverlayManager.getInstance().getPromoInfo() != null) {
            eventData.put("po_info", PromoOverlayManager.getInstance().getPromoInfo());
        } else {
            eventData.put("po_info", "");
        }

        if (!TextUtils.isEmpty(tapLink)) {
            eventData.put("tap_link", tapLink);
        }

        JallaTorApi.getsInstance().trackMarketCollectCustom("promo_overlay", eventData, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onError(JSONObject json) {

            }
        });
    }

    /**
     * Unlike trackOverLayInfo, this is not gated on the tracking state and always sends the fixed
     * home-overlay screen id.
     */
    public static void trackPoEvent(String event, String activityName) {
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("screen_id", "mc_home_po");
        eventMap.put("event", event);
        eventMap.put("activity_name", activityName);
        McMenuTracking.trackEvents(eventMap);
    }
}
