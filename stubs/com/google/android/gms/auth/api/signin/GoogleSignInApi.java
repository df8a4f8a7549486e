/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth): the served play-services-auth AAR does
 * not link with the aapt used here (its watch-v20 drawables crash it), and sign-in is not
 * rebuilt; GoogleSignInOptions and GoogleSignInAccount are the real ones of play-services-base.
 * This answers as an offline Google sign-in service would: no account is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> revokeAccess(GoogleApiClient client);
}
