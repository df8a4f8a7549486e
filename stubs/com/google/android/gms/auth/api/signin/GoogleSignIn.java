/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth): the served play-services-auth AAR does
 * not link with the aapt used here (its watch-v20 drawables crash it), and sign-in is not
 * rebuilt; GoogleSignInOptions and GoogleSignInAccount are the real ones of play-services-base.
 * This answers as an offline Google sign-in service would: no account is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Nobody is ever signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
