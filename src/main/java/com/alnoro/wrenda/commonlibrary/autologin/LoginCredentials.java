package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The account a sibling app is signed in with: its customer id and, when it shares one, a login
 * token.
 */
public class LoginCredentials implements PackageMatcher.Provider {
    private String userId;
    private String token;

    @Override
    public boolean read(SharedPreferences prefs) {
        userId = prefs.getString("customer_base_id", null);
        token = prefs.getString("autologin_token", null);
        return !TextUtils.isEmpty(userId) || !TextUtils.isEmpty(token);
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
