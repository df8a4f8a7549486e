package com.alnoro.jallator.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.RegistrationClient;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONObject;

/**
 * Sends the device's push token to the server (customer push registration), so notifications
 * reach this install and the signed-in account. The last token is kept by RegistrationClient, so
 * it can be sent again after sign-in or a country change; the first successful upload of an
 * install is sent with first_launch set.
 */
public class PushTokenUploader {
    private static final String TAG = "PushTokenUploader";
    static final String KEY_UPLOADED_ONCE = "push_token_uploaded_once";
    static final String TOKEN_TYPE = "fcm";

    /** Uploads the kept token, if the push service has given one already. */
    public static void StartRegistryGCM(Context context) {
        uploadPushTokenDirectly(context);
    }

    /** A new token from the push service: kept and uploaded. */
    public static void startRegistryFCM(Context context, String token) {
        if (TextUtils.isEmpty(token))
            return;
        RegistrationClient.shareInstance().setRegistrationId(token);
        upload(token, null);
    }

    /** Uploads the kept token again, for example after sign-in, so it is tied to the account. */
    public static void uploadPushTokenDirectly(Context context) {
        String token = RegistrationClient.shareInstance().getRegistrationId();
        if (!TextUtils.isEmpty(token))
            upload(token, null);
    }

    /**
     * Uploads the kept token and asks the server to drop the registration of a temporary install
     * id, once the install is known under its old id again.
     */
    public static void uploadPushTokenAndRemoveTempInstallId(Context context, String tempInstallId) {
        String token = RegistrationClient.shareInstance().getRegistrationId();
        if (!TextUtils.isEmpty(token))
            upload(token, tempInstallId);
    }

    private static void upload(String token, String cleanupDeviceId) {
        boolean firstLaunch = !DataCache.instance().getBoolean(KEY_UPLOADED_ONCE, false);
        JallaTorApi.getsInstance().registerPushToken(token, TOKEN_TYPE, firstLaunch, cleanupDeviceId, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                DataCache.instance().putBoolean(KEY_UPLOADED_ONCE, true);
                Logger.d(TAG, "push token registered");
            }

            @Override
            public void onError(JSONObject error) {
                Logger.w(TAG, "push token not registered: " + error);
            }
        });
    }
}
