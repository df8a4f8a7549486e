/*
 * Shows a promotional overlay: a transparent WebView loads the URL held by PromoOverlayManager,
 * with device details appended as query parameters, and a close control sits over it. With no URL,
 * onCreate returns right after setting the layout, so nothing loads and no listeners are attached.
 * Link taps inside the page are intercepted. The holiday-card internal link opens that screen, the
 * exit scheme closes the overlay, links carrying auto_redirect=1 are not followed, and any other
 * link opens in an external viewer. Each of the first three outcomes also finishes this activity.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.util.Locale;

public class WelcomeOverlayDialogActivity extends FBYActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeoverlaydialog);
        LocaleManager.sharedManager().isRTL();


        String url = PromoOverlayManager.getInstance().getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A URL with no query string yet gets '?'; one that already contains '?' gets '&', so the
        // parameters are added to its existing query.
        String param = url.contains("?") ? "&" : "?";
        url = appendDeviceParams(param, url, metrics);


        WebView webView = (WebView) findViewById(R.id.welcomeWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Resources loaded over plain HTTP are blocked when the page itself is HTTPS.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(url);

        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The comparison is exact apart from letter case, so this link with any extra
                // parameter falls through to the later branches.
                if (url.equalsIgnoreCase("fpinternal://open?pcu=holidaycard")) {
                    try {
                        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.promo_overlay);
                        Intent holidayCardExpainIntent = new Intent(NavigationUtils.getCurrentContext(), MDHolidayCardActivity.class);
                        holidayCardExpainIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                        startActivity(holidayCardExpainIntent);
                        finish();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (url.equalsIgnoreCase("freeprintsapp://exit")) {
                    finish();
                } else if (!url.contains("auto_redirect=1")) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        finish();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                // Returning true for every URL means the WebView never navigates on its own after
                // the first load; each link is handled only by the branches above.
                return true;
            }
        });

        View closeView = findViewById(R.id.image_close);
        closeView.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.image_close));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Result is url + separator + the UrlConfig user agent + "&device_size=WxH". PAD_3x4 devices
     * also get "&screen_size=ipad" before the size, so a 1080x1920 phone ends with
     * "device_size=1080x1920".
     */
    private String appendDeviceParams(String param, String url, DisplayMetrics metrics) {
        return url + param + (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4
                ? String.format(Locale.getDefault(), "%s&screen_size=ipad&device_size=%dx%d", UrlConfig.userAgent(), metrics.widthPixels, metrics.heightPixels)
                : String.format(Locale.getDefault(), "%s&device_size=%dx%d", UrlConfig.userAgent(), metrics.widthPixels, metrics.heightPixels));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status bar is hidden again whenever the overlay comes back
        // to the foreground.
        JsonUtils.hideStatusBar(this);
    }
}
