/*
 * Signs a user in with Facebook and passes the result to a SignInCallback. The constructor
 * registers a LoginManager callback on this object's own CallbackManager, so the host must forward
 * onActivityResult here for login results to arrive. init must run before signIn, because the
 * sign-in paths report back through the callback. signIn fetches the Graph "me" profile directly
 * when the current token already grants email; otherwise it starts a read-permission login, and a
 * successful login that declined email is asked again once. The fetched profile goes to
 * AccountManager for the server login, the email is uploaded separately, and results reach the
 * caller through onFinished.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.model.Registration;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.FacebookTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookTokenHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLoginHelper {
    static final List<String> emailPermissions = Arrays.asList("email");
    /**
     * Permissions requested by both login calls; email is the one the rest of the flow checks for.
     */
    public static final List<String> readPermissions = Arrays.asList("email", "user_photos");
    public Context context;
    public Bundle extras;
    private Activity activity;
    /**
     * Created at field initialization, so it exists before the constructor body registers it with
     * LoginManager.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();
    private SignInCallback callback;
    private Fragment fragment;
    /**
     * Limits re-asking for a declined email permission to one extra login. Nothing in this class
     * resets it, so a second decline ends the flow without calling onFinished.
     */
    public int retryCount = 0;
    /**
     * Last Graph user object; the profile fields sent to the server are read from it.
     */
    private JSONObject userInfo;

    /**
     * onBegin fires just before the profile request goes out. onFinished reports the end, with
     * errorShown true only when the sign-in error dialog has been shown.
     */
    interface SignInCallback {
        void onBegin();

        /**
         * firstName, lastName and facebookId are non-null only when the server login fails;
         * response is null on the Graph failure paths.
         */
        void onFinished(boolean errorShown, String firstName, String lastName, String facebookId, JSONObject response);
    }

    public FacebookLoginHelper() {
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                // Reads the token LoginManager has just made current rather than loginResult; its
                // declined set tells whether the user turned down email.
                Set<String> declinedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
                // An empty declined set and a set without email both go on to the profile request.
                if (declinedPermissions.size() <= 0 || !declinedPermissions.contains("email")) {
                    FacebookLoginHelper.this.requestUserProfile();
                } else if (FacebookLoginHelper.this.retryCount < 1) {
                    // Email was declined: with retryCount at 0 the login is started again, and at
                    // 1 or more nothing further happens.
                    FacebookLoginHelper.this.retryCount++;
                    TrackerHelper.sendEvent(FacebookLoginHelper.this.context, "Facebook", "Login By Facebook", "Request permission", 1L);
                    FacebookLoginHelper.this.retryLoginWithPermissions();
                }
            }

            @Override
            public void onCancel() {
                TrackerHelper.sendEvent(FacebookLoginHelper.this.context, "Facebook", "Facebook Login Cancelled", "", 1L);
            }

            @Override
            public void onError(FacebookException error) {
                TrackerHelper.sendEvent(FacebookLoginHelper.this.context, "Facebook", "Facebook Login Failed", "", 1L);
                AmplitudeTracker.accountLogInLogInReceivedFailure();
            }
        });
        // Refreshes an existing token in the background; hasEmailPermission reads whichever token
        // is current when signIn is called.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /**
     * The host Activity or Fragment must forward its results here, or the LoginManager callback
     * registered in the constructor never fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must run before signIn: requestUserProfile and the result callbacks use context and callback
     * without null checks.
     */
    public void init(Context context, Bundle extras, SignInCallback callback) {
        this.context = context;
        this.extras = extras;
        this.callback = callback;
    }

    /**
     * The activity is kept so that a declined-email retry can restart login from it.
     */
    public void signIn(Activity hostActivity) {
        this.activity = hostActivity;
        // A live token that already grants email skips the login screen and goes straight to the
        // profile request.
        if (hasEmailPermission()) {
            requestUserProfile();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(hostActivity, readPermissions);
        }
    }

    /**
     * Prefers the stored activity, falls back to the fragment, and does nothing when neither is
     * set.
     */
    private void retryLoginWithPermissions() {
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
        } else {
            if (fragment != null) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
            }
        }
    }

    private void requestUserProfile() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Called before the asynchronous request starts, so the caller can show progress while it
        // runs.
        this.callback.onBegin();
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override // com.facebook.GraphRequest.GraphJSONObjectCallback
            public void onCompleted(JSONObject user, GraphResponse response) {
                // A null user means the Graph request failed; response then carries the error that
                // is shown as a toast.
                if (user != null) {
                    FacebookLoginHelper.this.userInfo = user;
                    try {
                        // optString returns an empty string for a missing key, so a user who
                        // shares no email passes "" on.
                        String email = FacebookLoginHelper.this.userInfo.optString("email");
                        Logger.d("facebookid", FacebookLoginHelper.this.userInfo.optString("id"));
                        Logger.d("email", email);
                        Logger.d("firstName", FacebookLoginHelper.this.userInfo.optString("first_name"));
                        Logger.d("lastName", FacebookLoginHelper.this.userInfo.optString("last_name"));
                        // With no invite code, both code and url become "". With a code, url is
                        // looked up too; a null code, for example, yields ("", "").
                        String code = DeepLinkManager.sharedController().getInviteCode();
                        String url = "";
                        if (TextUtils.isEmpty(code)) {
                            code = url;
                        } else {
                            url = DeepLinkManager.sharedController().getInviteUrl();
                        }
                        FacebookLoginHelper.this.loginToServer(FacebookLoginHelper.this.userInfo.optString("id"), email, FacebookLoginHelper.this.userInfo.optString("first_name"), FacebookLoginHelper.this.userInfo.optString("last_name"), code, url);
                        // Runs right after the server login is started, without waiting for its
                        // result.
                        FacebookLoginHelper.uploadFacebookEmail(email);
                    } catch (Exception e) {
                        // Any exception while reading or sending the profile shows the error
                        // dialog and reports errorShown true with no data.
                        e.printStackTrace();
                        FacebookLoginHelper.this.showSignInErrorDialog();
                        FacebookLoginHelper.this.callback.onFinished(true, null, null, null, null);
                    }
                } else {
                    // Reports the failure first, then toasts the Graph error message if there is
                    // one.
                    FacebookLoginHelper.this.callback.onFinished(false, null, null, null, null);
                    if (response.getError() != null) {
                        ToastMaker.makeText(FacebookLoginHelper.this.context, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the me request to the id, name parts and email that the code above reads.
        parameters.putString("fields", "id,name,first_name,last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * True only for a non-null token that was granted email and has not expired.
     */
    public boolean hasEmailPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("email") && !accessToken.isExpired();
    }

    private void loginToServer(final String facebookId, String email, final String firstName, final String lastName, String inviteCode, String inviteUrl) {
        // Success returns only the server response. Failure also hands back the Facebook names and
        // id and sends a failure event.
        AccountManager.tryLoginUsingFacebookToken(facebookId, email, firstName, lastName, inviteCode, inviteUrl, new AccountManager.AccountCallback() {
            @Override // com.alnoro.jallator.info.AccountManager.AccountCallback
            public void onSuccess(JSONObject rsp) {
                FacebookLoginHelper.this.callback.onFinished(false, null, null, null, rsp);
            }

            @Override // com.alnoro.jallator.info.AccountManager.AccountCallback
            public void onFailure(JSONObject rsp) {
                FacebookLoginHelper.this.callback.onFinished(false, firstName, lastName, facebookId, rsp);
                AmplitudeTracker.accountLogInLogInReceivedFailure();
            }
        });
        // Registration events are sent as soon as the login request is issued, whatever its
        // outcome.
        FacebookTracker.trackRegistration(Registration.Method.Facebook);
        AmplitudeTracker.trackRegistration(Registration.Method.Facebook);
    }

    /**
     * Shows a dialog with an OK button; any dismissal, not only OK, signs out through
     * FacebookTokenHelper. Exceptions while building or showing it are only printed.
     */
    private void showSignInErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
            builder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override // android.content.DialogInterface.OnDismissListener
                public void onDismiss(DialogInterface dialog) {
                    FacebookTokenHelper.signout();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and fire-and-forget: the outcome is only logged, and no caller is told.
     */
    public static void uploadFacebookEmail(String email) {
        JallaTorApi.getsInstance().uploadFacebookEmail(email, new JallaTorApi.ApiCallback() {
            @Override // com.alnoro.jallator.utilities.networking.JallaTorApi.ApiCallback
            public void onSuccess(JSONObject rsp) {
                Logger.d("upload_facebook_email", "SUCCESS");
            }

            @Override // com.alnoro.jallator.utilities.networking.JallaTorApi.ApiCallback
            public void onError(JSONObject rsp) {
                Logger.d("upload_facebook_email", "FAILED");
            }
        });
    }
}
