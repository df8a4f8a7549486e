/*
 * Builds the HTTP client for the one-touch core: a user agent with a fixed SDK version, the OS and
 * the device name, a 90-second connect timeout, and a TLS socket factory made from
 * PayPalCertificate's input stream, all set once in the constructor.
 */
package com.paypal.android.sdk.onetouch.core.e;

import com.braintreepayments.api.internal.HttpClient;
import com.braintreepayments.api.internal.TLSSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class c extends HttpClient<c> {

    public c() {
        // The fourth placeholder is filled with an empty string, so the agent ends in "(os;
        // device; )".
        setUserAgent(String.format("PayPalSDK/PayPalOneTouch-Android %s (%s; %s; %s)",
                "3.17.2",
                com.paypal.android.sdk.onetouch.core.base.DeviceInspector.getOs(),
                com.paypal.android.sdk.onetouch.core.base.DeviceInspector.getDeviceName(),
                ""));
        // TimeUnit turns 90 seconds into 90000 milliseconds, which fits in an int.
        setConnectTimeout((int) TimeUnit.SECONDS.toMillis(90L));
        try {
            setSSLSocketFactory(new TLSSocketFactory(com.paypal.android.sdk.onetouch.core.network.PayPalCertificate.getCertInputStream()));
        } catch (SSLException e) {
            setSSLSocketFactory(null);
        }
    }

    @Override
    protected HttpURLConnection init(String url) throws IOException {
        // Adds nothing of its own; the parent's init opens the connection.
        return super.init(url);
    }

}
