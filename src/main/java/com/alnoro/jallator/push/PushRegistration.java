package com.alnoro.jallator.push;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;

import org.json.JSONObject;

/**
 * The push token the server has for this device. setRegisterID(null) forgets it (after a change
 * of country, server or account), so the next asyncRegister sends the token again.
 */
public class PushRegistration {

    static final String KEY_REGISTER_ID = "push_register_id";
    static final String TOKEN_TYPE = "fcm";

    public static String getRegisterID() {
        return PreferenceStore.instance().getString(KEY_REGISTER_ID, null);
    }

    public static void setRegisterID(String id) {
        if (id == null) {
            PreferenceStore.instance().remove(KEY_REGISTER_ID);
        } else {
            PreferenceStore.instance().putString(KEY_REGISTER_ID, id);
        }
    }

    /**
     * Sends token to the server unless it is the one already registered; once the server accepts
     * it, it becomes the registered id. callback (may be null) hears the server's answer.
     */
    public static void asyncRegister(Context context, final String token, final JallaTorApi.ApiCallback callback,
                                     boolean firstLaunch) {
        String registered = getRegisterID();
        if (!TextUtils.isEmpty(token) && token.equals(registered)) {
            return;
        }
        JallaTorApi.getsInstance().registerPushToken(token, TOKEN_TYPE, firstLaunch, null, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                setRegisterID(token);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(JSONObject error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
}
