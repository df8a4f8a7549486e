/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (play-services-auth): the served play-services-auth AAR does
 * not link with the aapt used here (its watch-v20 drawables crash it), and sign-in is not
 * rebuilt; GoogleSignInOptions and GoogleSignInAccount are the real ones of play-services-base.
 * This answers as an offline Google sign-in service would: no account is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
