/*
 * Checks the typed email, then asks AccountManager to send a reset mail while a progress dialog is
 * shown. Both callbacks close that dialog and show one alert: the server's message or a default
 * text on success, the fail reason on failure. Only the success alert closes the screen when OK is
 * tapped.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;

/**
 * Forgotten password screen opened from the login page: asks the server to send a password
 * reset email to the address entered. On success the screen closes after the confirmation.
 */
public class FBYForgetPasswordViewController extends FBYActivity {
    private EditText emailEditText;
    /**
     * A new dialog is made for each request; dismissProgress clears this field again.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        NavigationUtils.CommonSetActionbarIcon(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_FORGOT_PASSWORD);

        emailEditText = (EditText) findViewById(R.id.edtEmail_forget);
        findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReset();
            }
        });
    }

    private void requestReset() {
        String email = emailEditText.getText().toString().trim();
        // Polish locales check against their own email pattern; the other locales pass null to
        // isValidEmailPattern.
        String pattern = LocaleUtils.isPL() ? DeviceUtils.PL_EMAIL_PATTERN : null;
        if (!DeviceUtils.isValidEmailPattern(email, pattern)) {
            // An invalid address shows the error alert and sends no request.
            showMessage(LocaleUtils.getString(R.string.TXT_FORGOT_PASSWORD), LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL), false);
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        AccountManager.tryResetPassword(email, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();
                // An empty or missing server "message" falls back to the default sent-text.
                String message = json != null ? json.optString("message") : "";
                showMessage(LocaleUtils.getString(R.string.TXT_FORGOT_PASSWORD),
                        TextUtils.isEmpty(message) ? LocaleUtils.getString(R.string.TXT_RESET_PASSWORD_SENT) : message, true);
            }

            @Override
            public void onFailure(JSONObject json) {
                dismissProgress();
                // The server's "title" is used when it has one, and the message always comes from
                // AccountManager.getFailReason().
                String title = json != null ? json.optString("title") : "";
                showMessage(TextUtils.isEmpty(title) ? LocaleUtils.getString(R.string.TXT_FORGOT_PASSWORD) : title,
                        AccountManager.getFailReason(), false);
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later call finds nothing to dismiss.
        progressDialog = null;
    }

    private void showMessage(String title, String message, final boolean finishOnOk) {
        // A reply that arrives after the screen began closing shows no alert.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk) {
                            finish();
                        }
                    }
                }).setCancelable(!finishOnOk).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen, like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
