package com.alnoro.jallator.tools;

import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's web pages. The app supports Android 5.0 and later, whose WebView
 * negotiates TLS 1.2 itself, so the platform client's behaviour is kept as it is.
 */
public class TLSCompatibleWebViewClient extends WebViewClient {
}
