/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth): the served play-services-auth AAR does
 * not link with the aapt used here (its watch-v20 drawables crash it), and sign-in is not
 * rebuilt; GoogleSignInOptions and GoogleSignInAccount are the real ones of play-services-base.
 * This answers as an offline Google sign-in service would: no account is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    /** The action of the real sign-in screen; nothing here answers it. */
    static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION).setPackage(context.getPackageName());
    }

    /** Nobody is signed in, so there is nothing to sign out. */
    public void signOut() {
    }
}
