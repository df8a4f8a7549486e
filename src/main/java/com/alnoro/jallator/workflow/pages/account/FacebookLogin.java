package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Google sign-in flow of the sign-in screen (the "loginGoogle" button): start Google's sign-in
 * screen, then log in to the server with the account's id token. The host forwards request code
 * RC_SIGN_IN to onActivityResult. Every outcome after the sign-in screen ends in one onFinished.
 */
public class FacebookLogin {
    public static final int RC_SIGN_IN = 291;

    private WeakReference<Activity> activityRef;
    private FacebookLoginCallback callback;

    /**
     * On a failed server login, firstName, lastName and idToken carry the account's given name,
     * family name and id token, the order that EmailSignInClickListener sends them back in.
     */
    public interface FacebookLoginCallback {
        void onBegin();

        void onFinished(boolean isCancled, String firstName, String lastName, String idToken, JSONObject jsonRsp);
    }

    public FacebookLogin(Activity activity) {
        bindActivity(activity);
    }

    public void init(Bundle savedInstanceState, FacebookLoginCallback callback) {
        this.callback = callback;
    }

    public void bindActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The id token is asked for only once the Google client id is configured (GoogleAPIProvider
     * sets it), since an empty one is refused.
     */
    private static GoogleSignInClient getClient(Context context) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (!TextUtils.isEmpty(GoogleAPIProvider.kGoogleClientId)) {
            builder.requestIdToken(GoogleAPIProvider.kGoogleClientId);
        }
        return GoogleSignIn.getClient(context, builder.build());
    }

    public void signIn(Context context) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(getClient(context).getSignInIntent(), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (requestCode != RC_SIGN_IN || callback == null) {
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        GoogleSignInAccount account = result != null && result.isSuccess() ? result.getSignInAccount() : null;
        if (account == null) {
            Logger.d("FacebookLogin", "Google sign-in returned no account");
            AmplitudeTracker.accountLogInLogInReceivedFailure();
            callback.onFinished(false, null, null, null, null);
            return;
        }
        loginToServer(account);
    }

    private void loginToServer(GoogleSignInAccount account) {
        final String email = account.getEmail();
        final String firstName = account.getGivenName();
        final String lastName = account.getFamilyName();
        final String idToken = account.getIdToken();
        // As in the Facebook flow, the invite url is looked up only when an invite code exists.
        String code = DeepLinkManager.sharedController().getInviteCode();
        String url = "";
        if (TextUtils.isEmpty(code)) {
            code = "";
        } else {
            url = DeepLinkManager.sharedController().getInviteUrl();
        }
        callback.onBegin();
        AccountManager.tryLoginUsingGoogleSignToken(email, firstName, lastName, idToken, code, url, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject rsp) {
                callback.onFinished(false, null, null, null, rsp);
            }

            @Override
            public void onFailure(JSONObject rsp) {
                callback.onFinished(false, firstName, lastName, idToken, rsp);
                AmplitudeTracker.accountLogInLogInReceivedFailure();
            }
        });
        uploadGoogleEmail(email);
    }

    /**
     * Fire-and-forget; the outcome is only logged.
     */
    private static void uploadGoogleEmail(String email) {
        JallaTorApi.getsInstance().uploadGoogleEmail(email, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject rsp) {
                Logger.d("upload_google_email", "SUCCESS");
            }

            @Override
            public void onError(JSONObject rsp) {
                Logger.d("upload_google_email", "FAILED");
            }
        });
    }

    /**
     * Signs the Google account out of this app, so the next sign-in asks which account to use.
     */
    public void signOut() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            getClient(activity).signOut();
        }
    }

    /**
     * Called on an account logout; without an activity there is no client to sign out with.
     */
    public static void logoutByUser(Activity activity) {
        if (activity != null) {
            getClient(activity).signOut();
        }
    }
}
