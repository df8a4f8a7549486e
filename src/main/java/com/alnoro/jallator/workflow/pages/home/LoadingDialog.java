/*
 * Shows one of two static pages inside a dialog, keeping the content invisible until the page
 * finishes loading. onCreate syncs the locale, sets the content width, configures the WebView and
 * then picks the page. The choice depends on the invite_earn variation and on whether the locale
 * is US or UK. Every navigation the page starts is blocked, so the dialog stays on the first page
 * it loaded.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.zalrolix.fpfr.R;

/**
 * Dialog that shows the invite-and-earn static page in a transparent WebView. The welcome pages'
 * product info button and the cart's info icon open it.
 */
public class LoadingDialog extends Dialog {
    private LinearLayout container;
    private WebView webView;

    public LoadingDialog(Context context, int type) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_webview);

        LocaleManager.sharedManager().syncLocale();

        container = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        // The cast requires the container's parent in dialog_webview to be a RelativeLayout.
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Starts from the full screen width and lowers it to dipToPixels(320) when wider, so
        // narrow screens keep their full width.
        relativeParams.width = getContext().getResources().getDisplayMetrics().widthPixels;
        if (relativeParams.width > JsonUtils.dipToPixels(320)) {
            relativeParams.width = JsonUtils.dipToPixels(320);
        }

        container.setLayoutParams(relativeParams);
        // Stays invisible until onPageFinished, so a half-loaded page is not shown.
        container.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels each navigation the page starts, so links never replace
                // the loaded page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                container.setVisibility(View.VISIBLE);
            }
        });
        // The free_8_10 page loads only when the account is not in the invite_earn baseline and
        // the locale is US or UK; all other cases get the default page.
        if (!AccountManager.isVariationBaseline("invite_earn") && (LocaleUtils.isUS() || LocaleUtils.isUK())) {
            webView.loadUrl(UrlConfig.urlForStaticPage("invite_earn_info_free_8_10.php"));
        } else {
            webView.loadUrl(UrlConfig.urlForStaticPage("invite_earn_info.php"));
        }
    }
}
