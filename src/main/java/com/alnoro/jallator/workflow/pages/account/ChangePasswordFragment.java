/*
 * Account settings screen where a signed-in user edits first and last name, email, phone, password
 * and invite code, resends an email verification, and logs out from the options menu. onCreateView
 * sets up the fields with input filters and text watchers. onResume clears the form, refills it
 * from AccountManager, and then calls updateAccountUi to set the verification notice and the
 * submit button state. The submit button runs validateAndSubmit, which does one of three things:
 * it shows the collected errors, it asks for the current password when the email changed without
 * one, or it calls submitPasswordChange directly. That call goes through JallaTorApi, and on
 * success it stores the returned account data and refreshes the screen. Every dialog is built on
 * the shared context field, and progressDialog holds the waiting dialog shown during network
 * calls.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.InputFilters;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.views.TextCapWordsButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangePasswordFragment extends FBYBaseFragment {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    private EditText inviteCodeField;
    private View inviteCodeLayout;

    /**
     * Trimmed email captured by validateAndSubmit on each submit attempt.
     */
    private String email;
    /**
     * Current password as typed at the last submit attempt; it may be empty when only the profile
     * is edited.
     */
    private String oldPassword;

    private TextView noticeTitleView;
    private Button resendEmailButton;

    /**
     * Context used to build every dialog; it comes from newInstacne or, if that left it null, from
     * the hosting activity in onCreateView.
     */
    private Context context;
    private Button submitButton;

    /**
     * Cancelled in onDestroy if it is non-null.
     */
    private AsyncTask<String, Void, JSONObject> loadTask = null;
    /**
     * Replaced on every showProgressDialog call and set to null once a showing dialog is
     * dismissed.
     */
    private ProgressDialog progressDialog;

    private static final String LOG_TAG = "ChangePasswordFragment";

    /**
     * Stores the given context directly on the fragment instead of passing it through arguments.
     */
    public static ChangePasswordFragment newInstacne(Context context) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.context = context;
        return fragment;
    }

    private EditText phoneField;
    /**
     * Supplies both the phone field's maximum length and the formatting applied as the user types,
     * each keyed by the current country code.
     */
    protected AddressFormatter phoneFormatter = new AddressFormatter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment contribute the log-out item built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Fallback for instances not created through newInstacne, so the dialog code below always
        // has a context.
        if (context == null) {
            context = getActivity();
        }
        View view = inflater.inflate(R.layout.activity_changepassword, container, false);
        // Hide the action bar.
        view.findViewById(R.id.actionbar).setVisibility(View.GONE);
        view.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        firstNameField = (EditText) view.findViewById(R.id.accountsetting_firstname);
        lastNameField = (EditText) view.findViewById(R.id.accountsetting_lastname);
        // Each name field strips angle brackets and is limited by a filter set to 31 that is also
        // handed the other name field.
        firstNameField.setFilters(new InputFilter[]{new InputFilters.AngleBracketFilter(),
                new InputFilters.LengthLimitFilter(31, getContext(), InputFilters
                        .FieldType.FIRST_NAME, lastNameField)});
        lastNameField.setFilters(new InputFilter[]{new InputFilters.AngleBracketFilter(),
                new InputFilters.LengthLimitFilter(31, getContext(), InputFilters
                        .FieldType.FIRST_NAME, firstNameField)});
        emailField = (EditText) view.findViewById(R.id.accountsetting_edtEmail);
        phoneField = (EditText) view.findViewById(R.id.accountsetting_phonenumber);

        oldPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtOldPass);
        newPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtNewPass);
        confirmPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtConfirmNewPass);

        inviteCodeField = (EditText) view.findViewById(R.id.edtInviteCode);
        inviteCodeLayout = view.findViewById(R.id.rel_inviteCode);

        noticeTitleView = (TextView) view.findViewById(R.id.update_address_notice_title);
        resendEmailButton = (Button) view.findViewById(R.id.btnResendEmail);

        // The same view that got the click listener above; here it is kept so updateAccountUi can
        // enable or disable it.
        submitButton = (Button) view.findViewById(R.id.btnChange);
        if (submitButton != null) {
            // In these locales the button label keeps its text as written instead of capitalising
            // each word, which requires the view to be a TextCapWordsButton.
            if (LocaleUtils.isNL() || LocaleUtils.isBE()) {
                ((TextCapWordsButton)submitButton).setTextCapWords(false);
            }
        }

        // Change the fonts
        oldPasswordField.setTypeface(emailField.getTypeface());
        // The password fields take the email field's typeface so that all inputs look alike.
        newPasswordField.setTypeface(emailField.getTypeface());
        confirmPasswordField.setTypeface(emailField.getTypeface());

        // Each editable field gets its own watcher instance, because the watcher keeps the
        // EditText it rewrites.
        firstNameField.addTextChangedListener(new EmojiFilterWatcher(firstNameField));
        lastNameField.addTextChangedListener(new EmojiFilterWatcher(lastNameField));
        emailField.addTextChangedListener(new EmojiFilterWatcher(emailField));
        oldPasswordField.addTextChangedListener(new EmojiFilterWatcher(oldPasswordField));
        newPasswordField.addTextChangedListener(new EmojiFilterWatcher(newPasswordField));
        confirmPasswordField.addTextChangedListener(new EmojiFilterWatcher(confirmPasswordField));
        inviteCodeField.addTextChangedListener(new EmojiFilterWatcher(inviteCodeField));

        // Shown only while no referral invite code is stored; it is re-checked after a successful
        // update.
        updateInviteCodeVisibility();

        view.findViewById(R.id.btnInviteCodeHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Informational dialog with a title, a message and an OK button that only closes
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final String title = context.getResources().getString(R.string.str_invite_code_help_title);
                builder.setTitle(title);
                builder.setPositiveButton(R.string.TXT_OK, null);
                final String msg = context.getResources().getString(R.string.str_invite_code_help_msg);
                builder.setMessage(msg);

                final AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        if (resendEmailButton != null && (LocaleUtils.isES() || LocaleUtils.isDE() || LocaleUtils.isAT() || LocaleUtils.isFR()
                || LocaleUtils.isIT() || LocaleUtils.isNL() || LocaleUtils.isBE())) {
            // Taller button for these locales; the cast assumes the button's parent is a
            // LinearLayout.
            ViewGroup.LayoutParams params = resendEmailButton.getLayoutParams();
            ((LinearLayout.LayoutParams) params).height = JsonUtils.dipToPixels(60);
            resendEmailButton.setLayoutParams(params);
        }

        // Validates only the email field, then asks the server to resend the verification mail to
        // the typed address, not to the stored one.
        resendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // OK button only closes the error dialog.
                builder.setPositiveButton(R.string.TXT_OK, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                String errorMsg = "";
                String typedEmail = emailField.getText().toString().trim();

                // Polish locales check against a dedicated pattern; the others pass null.
                boolean isValid = DeviceUtils.isValidEmailPattern(typedEmail, LocaleUtils.isPL() ? DeviceUtils.PL_EMAIL_PATTERN : null);
                if (!isValid) {
                    errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                }

                if (!errorMsg.isEmpty()) {
                    builder.setMessage(errorMsg);
                    builder.create().show();
                } else {
                    // A waiting dialog stays up until either callback dismisses it.
                    showProgressDialog(R.string.TXT_PAYPAL_SUBMITTING, R.string.TXT_GETTING_HISTORY_MSG);
                    JallaTorApi.getsInstance().resendEmailVerification(typedEmail, new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            dismissProgressDialog();
                            // A reply with no message closes the waiting dialog silently;
                            // otherwise title and message come from the server.
                            final String message = result.optString(NetworkRequests.MESSAGE_KEY);
                            if (result == null || TextUtils.isEmpty(message)) {
                                return;
                            }
                            showMessageDialog(result.optString("title"), message);
                        }

                        @Override
                        public void onError(JSONObject errorInfo) {
                            dismissProgressDialog();
                            final String message = errorInfo == null ? null : errorInfo.optString(NetworkRequests.MESSAGE_KEY);
                            if (errorInfo == null || TextUtils.isEmpty(message)) {
                                return;
                            }
                            showMessageDialog(errorInfo.optString("title"), message);
                        }
                    });
                }
            }
        });


        // The length cap comes from the formatter for the current country, so formatted output
        // longer than that cap would be cut by the filter.
        int length = phoneFormatter.getMaxLength(LocaleUtils.getCountryCode());
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        phoneField.setFilters(filterArray);

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public synchronized void afterTextChanged(Editable s) {
                try {
                    // Clearing the field, for example in onResume, skips formatting.
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    String formattedPhone = phoneFormatter.format(s.toString(), LocaleUtils.getCountryCode());

                    // Rewrites only when the formatter changed something, so already formatted
                    // text does not loop.
                    if (!formattedPhone.equals(s.toString())) {
                        // Detach while rewriting the text so this watcher is not re-entered.
                        phoneField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formattedPhone);
                        phoneField.addTextChangedListener(this);
                    }
                } catch (Exception e) {
                    // Formatting errors are reported and leave the typed text as it was.
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        });
        return view;
    }

    /**
     * Does nothing if the layout has no invite-code row.
     */
    private void updateInviteCodeVisibility() {
        if (inviteCodeLayout == null) {
            return;
        }

        if (TextUtils.isEmpty(AccountManager.getRefInviteCode())) {
            inviteCodeLayout.setVisibility(View.VISIBLE);
        } else {
            inviteCodeLayout.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog(int titleId, int messageId) {
        // Each call creates a fresh dialog, so a previous one still showing is no longer reachable
        // through the field.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(titleId);
        progressDialog.setMessage(LocaleUtils.getString(messageId));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The field is cleared only when a showing dialog is dismissed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Asks for the current password in a dialog and submits once that dialog closes;
     * validateAndSubmit uses it when the email was changed and no old password was typed.
     */
    private void promptPasswordThenChange(final String email, final String oldPassword, final String newPassword, final String firstName,
                                          final String lastName, final String phone, final String memo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View promptView = inflater.inflate(R.layout.dialog_input_password, null);
        final EditText passwordInput = (EditText)promptView.findViewById(R.id.accountsetting_edtOldPass);

        // OK only dismisses; the real work is in the dismiss listener, so closing the dialog any
        // other way also triggers it.
        builder.setView(promptView).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Missing input view in the layout means nothing is submitted.
                if (passwordInput == null) {
                    return;
                }

                // The entered password becomes the old password, and it is also the new one when
                // no new password was typed. For example, an email-only change with empty password
                // fields sends "pw" as both old and new.
                if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                    submitPasswordChange(email, passwordInput.getText().toString(), TextUtils.isEmpty(newPassword) ?
                            passwordInput.getText().toString() : newPassword, firstName, lastName, phone, memo);
                } else {
                    // An empty entry does not submit; the user is told to enter a password.
                    showMessageDialog(null, LocaleUtils.getString(R.string.TXT_INPUT_PASSWORD));
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows all accumulated validation messages in one dialog titled with the change-password
     * failure string.
     */
    private void showValidationError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD).setMessage(msg)
                .setPositiveButton(R.string.TXT_OK, ChangePasswordFragment::dismissDialog)
                .create().show();
    }

    /**
     * Method reference target for the OK button of the validation dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sends the whole profile plus both passwords in one changeInfo call; the server reply drives
     * both the confirmation text and the stored account data.
     */
    private void submitPasswordChange(String email, String oldPassword, String newPassword, String firstName, String lastName, String phone,
                                      String memo) {
        // Submit and show a waiting indicator
        showProgressDialog(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);
        // An empty new password is replaced by the old one, so a profile-only edit sends the same
        // value twice.
        JallaTorApi.getsInstance().changeInfo(email, oldPassword, TextUtils.isEmpty(newPassword) ? oldPassword : newPassword,
                firstName, lastName, phone, memo, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        dismissProgressDialog();
                        String message = LocaleUtils.getString(R.string.TXT_UPDAATED_USER_PASSWORD);
                        // A non-empty server message replaces the default success text.
                        if (result.has(NetworkRequests.MESSAGE_KEY) && !TextUtils.isEmpty(result.optString(NetworkRequests.MESSAGE_KEY))) {
                            message = result.optString(NetworkRequests.MESSAGE_KEY);
                        }

                        // The returned account JSON is both applied to the in-memory account and
                        // persisted before the screen is refreshed from it.
                        AccountManager.updateAccountInfo(result);
                        AccountManager.saveAccountInfo(result);

                        // The reply may now carry a referral code, which hides the invite-code
                        // row.
                        updateInviteCodeVisibility();

                        if (result != null && !TextUtils.isEmpty(message)) {
                            showMessageDialog(result.optString("title"), message);
                        }

                        // Password fields are emptied after success so that they are not
                        // resubmitted; any exception there is ignored.
                        try {
                            clearPasswordFields();
                        } catch (Exception ee) {
                        }
                        // Re-reads email status, which may now show the verification notice or
                        // disable submit.
                        updateAccountUi();
                    }

                    @Override
                    public void onError(JSONObject errorInfo) {
                        dismissProgressDialog();
                        // Errors without a message only close the waiting dialog.
                        if (errorInfo == null || TextUtils.isEmpty(errorInfo.optString(NetworkRequests.MESSAGE_KEY))) {
                            return;
                        }
                        showMessageDialog(errorInfo.optString("title"), errorInfo.optString(NetworkRequests.MESSAGE_KEY));
                    }
                });
    }

    /**
     * Collects every validation failure into one string and then chooses among showing errors,
     * prompting for the password, or submitting.
     */
    private void validateAndSubmit() {
        email = emailField.getText().toString().trim();
        String errorMsg = "";
        // The email error text has no line break appended, unlike the messages after it.
        boolean isValid = DeviceUtils.isValidEmailPattern(email, LocaleUtils.isPL() ? DeviceUtils.PL_EMAIL_PATTERN : null);
        if (!isValid) {
            errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }

        String firstName = firstNameField.getText().toString();
        // Names are not trimmed, so a single space passes this check.
        if (firstName.length() < 1) {
            errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN) + "\r\n";
        }

        String lastName = lastNameField.getText().toString();
        if (lastName.length() < 1) {
            errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN) + "\r\n";
        }

        String phone = phoneField.getText().toString();

        oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmedPassword = confirmPasswordField.getText().toString();

        // Password rules apply only when the old or the new password was typed; with both empty,
        // only profile fields are validated.
        if (!oldPassword.isEmpty() || !newPassword.isEmpty()) {
            if (!AccountManager.isValidPassword(oldPassword)) {
                errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_CPIC) + "\r\n";
            }
            if (!AccountManager.isValidPassword(newPassword)) {
                errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_NPLC) + "\r\n";
            }
        }

        // Runs even when both passwords are empty; in that case the two empty strings match and no
        // error is added.
        if (newPassword.compareTo(confirmedPassword) != 0) {
            errorMsg += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM) + "\r\n";
        }

        String memo = inviteCodeField.getText().toString();
        // Changing the email with an empty old password goes to the password prompt; every other
        // valid case submits directly.
        if (!TextUtils.isEmpty(errorMsg)) {
            showValidationError(errorMsg);
        } else if (AccountManager.getEmail().compareTo(email) != 0 && TextUtils.isEmpty(oldPassword)) {
            // The old password passed here is empty; the prompt supplies the real one.
            promptPasswordThenChange(email, oldPassword, newPassword, firstName, lastName, phone, memo);
        } else {
            // Also reached when the email is unchanged and all password fields are empty,
            // submitting a profile-only update.
            submitPasswordChange(email, oldPassword, newPassword, firstName, lastName, phone, memo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keyboard is hidden using whatever view currently has focus.
        JsonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts from an empty form, so unsaved edits are discarded; passwords and
        // invite code are not refilled.
        clearFields();
        // Logged-out users keep an empty form.
        if (AccountManager.hasLogin()) {
            firstNameField.setText(AccountManager.getAccountFirstName());
            lastNameField.setText(AccountManager.getAccountLastName());
            emailField.setText(AccountManager.getEmail());
            phoneField.setText(AccountManager.getAccountPhoneNumber());
        }
        // Must run after the fields are refilled because it recolors the email field.
        updateAccountUi();
    }

    /**
     * Sets the notice text, the resend button and submit enablement from
     * AccountManager.getEmailStatus; nothing changes when the user is not logged in.
     */
    private void updateAccountUi() {
        if (AccountManager.hasLogin()) {
            submitButton.setEnabled(true);
            // Status 1 shows the verify notice, hides the resend button, and colors the email
            // field, which EmojiFilterWatcher resets once the email is edited.
            if (AccountManager.getEmailStatus() == 1) {
                noticeTitleView.setVisibility(View.VISIBLE);
                resendEmailButton.setVisibility(View.GONE);
                noticeTitleView.setText(R.string.TXT_ACCOUNT_VERIFY_TITLE);
                emailField.setTextColor(getResources().getColor(R.color.update_address_missing_color));
            } else if (AccountManager.getEmailStatus() == 2) {
                // Status 2 shows a notice containing the stored email and the resend button, and
                // disables submit until a later call sees another status.
                noticeTitleView.setVisibility(View.VISIBLE);
                resendEmailButton.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                noticeTitleView.setText(getString(R.string.TXT_ACCOUNT_VERIFY_TITLE_EMAIL_SENT, AccountManager.getEmail()));
            } else {
                // Any other status hides both the notice and the resend button.
                resendEmailButton.setVisibility(View.GONE);
                noticeTitleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cancellation errors are reported and do not stop super.onDestroy.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception ee) {
            ErrorReporter.error(ee.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears items added elsewhere so that only the log-out entry remains.
        menu.clear();
        // French locales, and Belgium with French language, use the sign-out wording; the item id
        // is TXT_LOG_OUT in both branches.
        if (LocaleUtils.isFR() || ((LocaleUtils.isBE()) && (LocaleUtils.isLaunguageFR()))) {
            menu.add(0, R.string.TXT_LOG_OUT, 0, LocaleUtils.getString(R.string.TXT_SIGNOUT));
        } else {
            menu.add(0, R.string.TXT_LOG_OUT, 0, LocaleUtils.getString(R.string.TXT_LOG_OUT));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Matches either string id, although the menu built above always uses TXT_LOG_OUT as the
        // id.
        if (menuItem.getItemId() == R.string.TXT_LOG_OUT || menuItem.getItemId() == R.string.TXT_SIGNOUT) {
            Logger.d(LOG_TAG, "onOptionsItemSelected: ");
            JsonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            // Logs out first, so the data fetch and navigation below run for a signed-out user.
            AccountManager.logoutByUser();
            // Data types requested again from the merged-data endpoint after logging out.
            List<String> types = new ArrayList<>();
            types.add("ab");
            types.add("activity");
            types.add("register");
            types.add("preferences");
            MergeApiClient.getInstance().fetchMergedData(true, false, types, null);
            // Leaves this screen, and the home screen is refreshed when hosted by StartActivity.
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);

            if (getActivity() != null) {
                if (getActivity() instanceof StartActivity) {
                    ((StartActivity) getActivity()).refreshHome();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Empties every input; the phone watcher and emoji watchers see the empty text and make no
     * change.
     */
    private void clearFields() {
        firstNameField.setText("");
        lastNameField.setText("");
        emailField.setText("");
        phoneField.setText("");
        inviteCodeField.setText("");
        clearPasswordFields();
    }

    /**
     * Only the three password inputs; the profile fields stay as they are.
     */
    private void clearPasswordFields() {
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    /**
     * Simple message dialog; the title is skipped when empty, and any exception from building or
     * showing is reported instead of thrown.
     */
    private void showMessageDialog(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // OK button has an empty handler, and the dialog closes by default.
            builder.create().show();
        } catch (Exception ee) {
            ErrorReporter.sendExceptionToGA(ee);
        }
    }

    @Override
    protected void release() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A touch outside an input hides the soft keyboard for this view tree.
        JsonUtils.autoHideSoftKeyboardTouchOutSide(getActivity(), view);
    }

    /**
     * Watcher that strips emoji from one EditText as text changes and keeps the cursor after the
     * inserted text.
     */
    class EmojiFilterWatcher implements TextWatcher {
        EditText editText;

        public EmojiFilterWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // JsonUtils.removeEmoji decides what counts as emoji.
            String input = s.toString();
            String filteredText = JsonUtils.removeEmoji(input);
            // Number of characters removed, used to pull the cursor back by the same amount.
            int removed = s.toString().length() - filteredText.length();

            // Rewrites only when something was removed; the watcher is detached while it sets the
            // text so it does not run again on its own change.
            if (!filteredText.equals(s.toString())) {
                // updating edittext will reset cursor to 0
                editText.removeTextChangedListener(this);
                editText.setText(filteredText);
                // Cursor goes to the end of the inserted range minus removed characters. For
                // example, with start 3, count 4 and 2 removed, it lands at 5, clamped to the
                // filtered length.
                int newSelection = start + count - removed;
                editText.setSelection(newSelection >= filteredText.length() ? filteredText.length() : newSelection);
                editText.addTextChangedListener(this);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Editing the email resets its color to the first-name color, which clears the
            // highlight set for status 1.
            if (editText == emailField && emailField != null) {
                emailField.setTextColor(firstNameField.getTextColors());
            }
        }
    }
}
