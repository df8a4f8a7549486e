/*
 * Handles the OK tap on the non-cancelable email dialog that SigninActivity shows when the
 * facebookLoginHelper result has error code 25. Once the typed address passes the locale-dependent
 * pattern check, it dismisses the dialog and collects any pending invite code and link from
 * DeepLinkManager. It then retries AccountManager.tryLoginUsingFacebookToken with the stored
 * Facebook id and names. The activity's shared progress dialog covers the request, and a confirmed
 * login continues in onFacebookLoginSuccess.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;

/**
 * OK handler for the email prompt shown when the facebookLoginHelper flow's sign-in needs an email.
 * Constructor order is facebookId, firstName, lastName, unlike EmailSignInClickListener.
 */
class FacebookSignInClickListener implements View.OnClickListener {

    final EditText edt;
    final DialogInterface dialog;
    final SigninActivity activity;
    final String facebookId;
    final String firstName;
    final String lastName;

    FacebookSignInClickListener(SigninActivity signinActivity, EditText edittext, String facebookId, String firstName,
                                String lastName, DialogInterface dialogInterface) {

        activity = signinActivity;
        edt = edittext;
        this.facebookId = facebookId;
        this.firstName = firstName;
        this.lastName = lastName;
        dialog = dialogInterface;
    }

    @Override
    public void onClick(View view) {
        try {
            // When LocaleUtils.isPL() is true, DeviceUtils.PL_EMAIL_PATTERN is used; for any other
            // result, null is passed on to isValidEmailPattern.
            String emailSourceReg = !LocaleUtils.isPL() ? null : DeviceUtils.PL_EMAIL_PATTERN;
            // Returning here leaves the dialog showing, because this listener replaced the
            // button's default one that would dismiss it, so the user can retype the address.
            if (!DeviceUtils.isValidEmailPattern(edt.getText(), emailSourceReg)) {
                ToastMaker.makeText(activity, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            String inviteCode = DeepLinkManager.sharedController().getInviteCode();
            String inviteLink = "";
            // Example: with no pending code, both the code and the link are sent as ""; with a
            // non-empty code, the link comes from getInviteUrl().
            if (TextUtils.isEmpty(inviteCode)) {
                inviteCode = "";
            } else {
                inviteLink = DeepLinkManager.sharedController().getInviteUrl();
            }
            activity.showProgress();
            // The Facebook id goes first and the typed address second in this call. A successful
            // response without a resulting login only hides the progress.
            AccountManager.tryLoginUsingFacebookToken(facebookId, "" + edt.getText(), firstName, lastName,
                    inviteCode, inviteLink, new AccountManager.AccountCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObj) {
                            activity.hideProgress();
                            if (AccountManager.hasLogin()) {
                                activity.onFacebookLoginSuccess();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject jsonObj) {
                            activity.hideProgress();
                            // The failure toast needs a non-empty message; otherwise the only
                            // visible effect of a failure is that the progress is hidden.
                            if (jsonObj != null && !TextUtils.isEmpty(jsonObj.optString("message"))) {
                                ToastMaker.makeText(activity, jsonObj.optString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            return;
        } catch (Exception ex) {
            // Any exception is printed and swallowed, ending the tap without feedback to the user.
            ex.printStackTrace();
        }
    }
}
