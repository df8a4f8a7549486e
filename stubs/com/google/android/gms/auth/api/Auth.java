/*
 * Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth): the served play-services-auth/-base AARs do not link
 * with the aapt used here (its watch-v20 drawables crash it), and sign-in is not rebuilt. This
 * answers as an offline Google sign-in service would: no account is ever signed in.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    private Auth() {
    }

    /** Offline: whatever the sign-in screen returned, no account comes back. */
    public static final GoogleSignInApi GoogleSignInApi = data -> new GoogleSignInResult(null);
}
