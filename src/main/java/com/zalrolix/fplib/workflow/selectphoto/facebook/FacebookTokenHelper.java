package com.zalrolix.fplib.workflow.selectphoto.facebook;

import android.content.Context;

import com.zalrolix.fplib.FPLibrary;

/**
 * The Facebook access token the photo source keeps. Facebook sign-in is not part of this build,
 * so no token is ever obtained: refreshing finds none, as an offline service would.
 */
public final class FacebookTokenHelper {
    static final String PREF_NAME = "facebook_token_pref";

    private FacebookTokenHelper() {
    }

    /**
     * There is no token to refresh without the Facebook service.
     */
    public static void refreshFacebookToken() {
    }

    /**
     * Forgets the stored token.
     */
    public static void signout() {
        Context context = FPLibrary.getInstance().getContext();
        if (context != null) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
