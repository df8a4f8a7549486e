/*
 * Screen that shows a shipping-address edit page in a WebView, loaded from the
 * "update_address_url" intent extra. onCreate needs that extra and closes the screen without it.
 * Otherwise it sets up the action bar and title, configures the WebView and loads the URL. The up
 * arrow is routed to back navigation.
 */
package com.alnoro.jallator.workflow.pages.shippingaddress;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.zalrolix.fpfr.R;

public class FBYShippingAddressEditingOnWebActivity extends FBYActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address_editing_on_web);

        final String updateAddressUrl = getIntent().getStringExtra("update_address_url");
        // With no URL there is nothing to show, so the activity closes before any view setup.
        if (TextUtils.isEmpty(updateAddressUrl)) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_EDIT_SHIPPING);

        webView = findViewById(R.id.wv_content);
        // The subclass adds nothing: URL handling is left entirely to TLSCompatibleWebViewClient.
        TLSCompatibleWebViewClient webViewClient = new TLSCompatibleWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        };

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        // Blocks HTTP sub-resources on an HTTPS page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Forces software rendering for this view. The transparent background below lets the
        // layout behind the WebView show through.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl(updateAddressUrl);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back; the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
