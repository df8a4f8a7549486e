/*
 * Abstract dialog that shows a promotional web page in a WebView sized to fit the screen.
 * Subclasses supply the address through getUrl. onCreate inflates the layout, sizes it through
 * computeDialogSize and applyLayoutSize, and configures the WebView. It then loads the address
 * after resolveUrl has swapped some known pages for bundled asset files. The dialog closes through
 * the close button, which also calls the onClosed hook, or, when dismissOutside is true, through
 * any touch on the web content. getUrl is read several times during onCreate, so it must already
 * return its value before the dialog is shown.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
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

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.mydeaslib.MyDealsResources;

public abstract class WebPromoDialog extends Dialog {

    private Activity activity;
    /**
     * When true, any touch on the WebView dismisses the dialog. When false, the dialog is made
     * non-cancelable instead.
     */
    private boolean dismissOnTouch;
    private ViewGroup container;
    private LinearLayout contentLayout;
    protected WebView webView;
    private ImageView closeButton;

    public WebPromoDialog(Activity activity) {
        // The default is to dismiss on touch.
        this(activity, true);
    }

    public WebPromoDialog(Activity activity, boolean dismissOutside) {
        super(activity, MyDealsResources.StyleRes.promo_dialog);
        this.activity = activity;
        this.dismissOnTouch = dismissOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MyDealsResources.LayoutRes.dialog_web_promo);

        container = findViewById(MyDealsResources.IdRes.promo_container);

        webView = findViewById(MyDealsResources.IdRes.promo_web_view);
        contentLayout = findViewById(MyDealsResources.IdRes.promo_content_layout);
        closeButton = findViewById(MyDealsResources.IdRes.promo_close_button);

        // Must run after the findViewById calls, because it resizes container and contentLayout.
        // It also runs before the page starts loading.
        computeDialogSize();

        webView.getSettings().setJavaScriptEnabled(true);
        // A page loaded over a secure connection cannot pull in insecure subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // fully transparent white
        webView.setBackgroundColor(0x00FFFFFF);
        webView.setWebChromeClient(new WebChromeClient() {
            // A page's JavaScript alert appears as a native, non-cancelable alert on the activity.
            // Confirming it releases the JsResult so the script can continue, and returning true
            // tells the WebView that the alert was handled.
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(MyDealsResources.MyDealsStringIds.dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).show();
                return true;
            }
        });

        if (dismissOnTouch) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch event (for example a finger down) dismisses the dialog.
                    // Returning false still passes that event on to the WebView.
                    dismiss();
                    return false;
                }
            });
        } else {
            // Without touch dismissal, the back key and outside taps do not close the dialog
            // either, which leaves the close button.
            this.setCancelable(false);
        }

        webView.loadUrl(resolveUrl());

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // onClosed runs only for the close button, not for a touch dismissal.
                onClosed();
            }
        });
    }

    // Known promo pages are replaced with their bundled local copies
    private String resolveUrl() {
        // Matching compares lowercased prefixes, so letter case and any trailing query text beyond
        // the listed prefix do not matter. The first match wins, which is why a prefix with a
        // language parameter is checked before the plain prefix of the same page. A null, empty or
        // unmatched address is returned unchanged.
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.toLowerCase().startsWith("https://www.picstore-us.example/promos/FREESHIP_031914.html?lang=en-US".toLowerCase())) {
                url = "file:///android_asset/localpo_en_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-us.example/promos/FREESHIP_031914.html?lang=es-US".toLowerCase())) {
                url = "file:///android_asset/localpo_es_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-uk.example/promos/2NEWSHIPUK.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_UK.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-ie.example/promos/1NEWSHIPIE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_IE.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-de.example/promos/2NEWSHIPDE.html?lang=de-at".toLowerCase())) {
                url = "file:///android_asset/localpo_de_AT.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-de.example/promos/2NEWSHIPDE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_de_DE.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-us.example/promos/1NEWSHIPES.html".toLowerCase())) {
                url = "file:///android_asset/localpo_es_ES.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-fr.example/promos/2NEWSHIPFR.html".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_FR.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-it.example/promos/2NEWSHIPIT.html".toLowerCase())) {
                url = "file:///android_asset/localpo_it_IT.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-nl.example/promos/1NEWSHIPNL.html".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_NL.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-nl.example/promos/1NEWSHIPBE.html?lang=nl-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-nl.example/promos/1NEWSHIPBE.html?lang=fr-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.picstore-nl.example/promos/1NEWSHIPPL.html?lang=pl-PL".toLowerCase())) {
                url = "file:///android_asset/localpo_pl_PL.htm";
            }
        }
        return url;
    }

    protected void onClosed() {
    }

    protected abstract String getUrl();

    private void computeDialogSize() {
        // The content keeps a 280:390 aspect ratio, so either the width or the height
        // of the screen limits its size; here we determine which one to use
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float parentW = dm.widthPixels;
        float parentH = dm.heightPixels;

        float containerH;
        float containerW;
        float webViewH;
        float webViewW;

        // 1.3928572 is 390 / 280. A screen whose height-to-width ratio is larger than the
        // content's is limited by its width. For example, 1080x2340 px at density 3 gives a ratio
        // of 2.17, so the width is used: webViewW = 1080 - 132 = 948 and webViewH = 948 * 390 /
        // 280 ≈ 1320.4. A landscape screen takes the height branch.
        boolean useWidthForKey = (parentH / parentW) > 1.3928572f;
        if (useWidthForKey) {
            // Leaves 44dp of screen width outside the web content.
            webViewW = parentW - 44 * dm.density;
            webViewH = webViewW * 390 / 280;
        } else {
            webViewH = parentH - 44 * dm.density;
            webViewW = webViewH * 280 / 390;
        }

        // 12dp padding on each side around the content
        containerW = webViewW + 12 * dm.density * 2;
        // Continuing the example: 948 + 72 = 1020 and 1320.4 + 72 = 1392.4.
        containerH = webViewH + 12 * dm.density * 2;

        // The casts truncate the fractions, so 1392.4 becomes 1392.
        applyLayoutSize((int) containerW, (int) containerH, (int) webViewW, (int) webViewH);
    }

    private void applyLayoutSize(int containerW, int containerH, int webViewW, int webViewH) {
        // The check uses the raw getUrl value, not the resolved one. For these pages only the
        // content width is set: 80% of the screen width, capped at 320dp. The container keeps its
        // layout size, and the close button is hidden but still takes up its space. For example,
        // 1080 px at density 3 gives 864 px, which is under the 960 px cap.
        if (getUrl() != null && getUrl().contains("scu_phone_size=small")) {
            float parentW = getContext().getResources().getDisplayMetrics().widthPixels;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.width = (int) (0.8 * parentW);
            if (layoutParams.width > DeviceUtils.dipToPixels(getContext(), 320)) {
                layoutParams.width = DeviceUtils.dipToPixels(getContext(), 320);
            }
            contentLayout.setLayoutParams(layoutParams);

            closeButton.setVisibility(View.INVISIBLE);
        } else {

            // Applies the sizes from computeDialogSize: the outer container gets the padded size
            // and the content gets the web view size.
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = containerW;
            params.height = containerH;
            container.setLayoutParams(params);

            params = contentLayout.getLayoutParams();
            params.width = webViewW;
            params.height = webViewH;
            contentLayout.setLayoutParams(params);
        }
    }
}
