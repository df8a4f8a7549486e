/*
 * Runs the sign-in screen hosted by SigninActivity. It builds the email and password form, checks
 * the input locally, calls AccountManager.tryLogin, and on success hands control back to the
 * activity through jumpAfterLogin. The email and the show-password choice are saved to
 * PreferenceStore in onPause and read back in onStart and onCreateView; the typed password is kept
 * only in a field. progressDialog is created lazily, shown by attemptLogin and nulled by
 * dismissProgressDialog. For US and UK locales, once the layout is done, an info icon and
 * invisible buttons are placed over the terms text so each link can be reached as its own element.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements SubmitListener so the host can start the same login path as the button through
 * onSubmit.
 */
public class LoginFragment extends FBYBaseFragment implements SubmitListener {
    /**
     * Held weakly so the fragment does not keep the activity alive. It stays null until
     * setActivity is called, and until then the create-account link and view do nothing.
     */
    private WeakReference<SigninActivity> activityRef;
    private EditText emailEditText;
    private EditText passwordEditText;
    /**
     * Null after every dismiss; onStart and attemptLogin each build a new one when it is missing.
     */
    private ProgressDialog progressDialog = null;
    private Handler handler;
    private AppCompatCheckBox showPasswordCheckBox;
    private TextView createAccountInfoText;
    private FrameLayout termsContainer;
    private TextView termsText;
    private TextView signUpDescriptionText;
    /**
     * Holds the password only in memory between onPause and onStart; it is gone once this fragment
     * instance is destroyed.
     */
    private String typedPassword;

    /**
     * Casts straight to SigninActivity, so passing any other Activity type throws
     * ClassCastException.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>((SigninActivity) activity);
    }

    /**
     * Any exception while building the view is reported and null is returned, so the fragment then
     * shows no content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.signin_fragment_a, container, false);

            emailEditText = (EditText) rootView.findViewById(R.id.edtEmail_login);
            if (null != emailEditText) {
                // Pressing Next on the keyboard moves focus to the password field; returning true
                // consumes the action so the default focus search does not also run.
                emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            passwordEditText.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
            passwordEditText = (EditText) rootView.findViewById(R.id.edtPassword_login);
            passwordEditText.setTypeface(emailEditText.getTypeface());

            if (null != passwordEditText) {
                // Pressing Done on the keyboard submits the form exactly as the sign-in button
                // does.
                passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });
            }

            showPasswordCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.chkShowPassword);
            if (null != showPasswordCheckBox) {
                // Switches between visible and masked password input types. The typeface is reset
                // each time because changing the input type can swap the field's font.
                showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (null != passwordEditText) {
                                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                passwordEditText.setTypeface(Typeface.DEFAULT);
                            }
                        } else {
                            if (null != passwordEditText) {
                                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordEditText.setTypeface(Typeface.DEFAULT);
                            }
                        }
                        // setText leaves the caret at the start, so setSelection moves it back to
                        // the end of the same text after the input type changes.
                        if (null != passwordEditText) {
                            passwordEditText.setText(passwordEditText.getEditableText().toString());
                            passwordEditText.setSelection(passwordEditText.getEditableText().length());
                        }
                    }
                });
                // The stored flag defaults to true, so on a first visit the password shows in
                // plain text. setChecked(true) fires the listener above, and the explicit input
                // type is set again here as well. When the flag is false the checkbox keeps its
                // layout state and the field is masked.
                if (PreferenceStore.instance().getBoolean("Sign_page_show_password", true)) {
                    showPasswordCheckBox.setChecked(true);
                    if (null != passwordEditText) {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passwordEditText.setTypeface(Typeface.DEFAULT);
                    }
                } else {
                    if (null != passwordEditText) {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordEditText.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
            // Opens the forgot-password screen as its own activity.
            View forgetButton = rootView.findViewById(R.id.btnForgetPassword);
            forgetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FBYForgetPasswordViewController.class);
                    startActivity(intent);
                }
            });

            // Logs two analytics events before validation, so taps that fail validation are
            // counted too.
            View button = rootView.findViewById(R.id.btnSignIn);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Analytics
                    JallaTorApi.getsInstance().marketCollect("enter_screen", "login", null);
                    AmplitudeTracker.accountLogInScreenLogInButtonTapped();

                    attemptLogin();
                }
            });

            // Fills the third-party sign-in view with the options AccountHelper reports.
            ThirdPartSignView signView = rootView.findViewById(R.id.mThirdPartSignView);
            signView.bindThirdPartInfo(AccountHelper.INSTANCE.getThirdPartInfo());

            // The create-account line gets a clickable span. In accessibility mode the whole view
            // also gets the same click action, so it can be activated as one element instead of
            // through the span.
            createAccountInfoText = rootView.findViewById(R.id.loginCreateAccountInfo);
            if (createAccountInfoText != null) {
                createAccountInfoText.setText(buildCreateAccountSpan());
                if (AccessibilityKt.isADAMode(createAccountInfoText)) {
                    createAccountInfoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != activityRef && null != activityRef.get()) {
                                // Switches the host activity to its page 0 and logs the tap; this
                                // only happens while the weak reference still holds the activity.
                                activityRef.get().selectPage(0);
                                AmplitudeTracker.accountLogInScreenCreateAnAccountButtonTapped();
                            }
                        }
                    });
                }
                // ClickableSpan only receives taps when the TextView has LinkMovementMethod;
                // without it the link text would not respond.
                createAccountInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }


            termsText = rootView.findViewById(R.id.tvTermsAndPrivacy);
            signUpDescriptionText = rootView.findViewById(R.id.txtSignUpDescription);

            termsContainer = rootView.findViewById(R.id.containerTermsAndPrivacy);

            // The terms text uses spans from buildTermsAndPrivacySpan. Their character offsets
            // must match the string that addLinkOverlay measures later, and both come from
            // TXT_TERMS_AND_PRIVACY_DECLARE.
            termsText.setText(buildTermsAndPrivacySpan());
            // Make the link clickable.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());

            // Analytics
            JallaTorApi.getsInstance().marketCollect("enter_screen", "login", null);

            // The info icon and link overlays depend on measured text positions, so they wait for
            // a global layout pass.
            if (LocaleUtils.isUS() || LocaleUtils.isUK()) {
                termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener fires on every layout pass. It returns early while the text
                        // has no width yet, or while the fragment has no context, and then stays
                        // registered to try again. It removes itself before adding views, so the
                        // icon and overlays are added only once.
                        if (termsText.getWidth() <= 0) {
                            return;
                        }
                        if (getContext() == null) {
                            Logger.e("LoginFragment", "onGlobalLayout: context is null");
                            return;
                        }
                        termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Rect rect = new Rect();
                        // Bounds of the second line (index 1). Both the icon position and the
                        // vertical placement of the overlays are taken from this line.
                        termsText.getLineBounds(1, rect);
                        ImageView icon = new ImageView(getContext());
                        icon.setScaleType(ImageView.ScaleType.FIT_START);
                        icon.setImageResource(R.drawable.info);

                        // Worked example: line height 40, characters at x=0 and x=6. spaceSize =
                        // 6*2 = 12; the cast truncates the difference before doubling, so 6.5 also
                        // gives 12. iconWidth = 32+24 = 56, iconHeight = 32+80 = 112, and the
                        // layout height is twice that, 224.
                        int paddingSize = rect.height();
                        Layout layout = termsText.getLayout();
                        // Width of the first character, doubled, used as horizontal padding
                        float firstCharLeft = layout.getPrimaryHorizontal(0);
                        int spaceSize = (int) (layout.getPrimaryHorizontal(1) - firstCharLeft) * 2;
                        int iconWidth = (int) (rect.height() * 0.8f + spaceSize * 2);
                        int iconHeight = (int) (rect.height() * 0.8f + paddingSize * 2);
                        int iconPaddingSize;
                        // With the same numbers, DE and AT locales get a top margin of 16+80-40 =
                        // 56, which is two lines lower; other locales get 8+40-40 = 8.
                        if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                            iconPaddingSize = (int) (rect.height() * 2 * 0.2f + rect.height() * 2 - paddingSize);
                        } else {
                            iconPaddingSize = (int) (rect.height() * 0.2f + rect.height() - paddingSize);
                        }
                        // Puts the icon's left edge 0.8 of a line height plus spaceSize short of
                        // the line's right end. termsText.getLeft() shifts this from the text
                        // view's own coordinates into its parent's.
                        int iconPaddingLeft = (int) (rect.right + termsText.getLeft() - (rect.height() * 0.8f + spaceSize));
                        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(iconWidth, iconHeight * 2);
                        lp2.gravity = Gravity.TOP | Gravity.LEFT;
                        lp2.leftMargin = iconPaddingLeft;
                        lp2.topMargin = iconPaddingSize;
                        // The padding enlarges the tap area around the image; FIT_START draws the
                        // image at the padded top-left.
                        icon.setPadding(spaceSize, paddingSize, spaceSize, paddingSize);
                        termsContainer.addView(icon, lp2);
                        icon.setContentDescription(MessageCatalog.getInstance().getMessage(MessageCatalog.emailNotificationKey));

                        // Tapping the icon opens a dismiss-only dialog with the privacy message;
                        // the context check covers a tap after the fragment has detached.
                        icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getContext() == null) {
                                    Logger.e("LoginFragment", "onClick: context is null");
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.TXT_EMAIL).setMessage(R.string.TXT_PRIVACY_MSG).setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });


                        addLinkOverlay(rect, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                        addLinkOverlay(rect, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    }
                });
            }

            // Check arguments
            Bundle args = getArguments();
            // DefaultEmail prefills the email field here, but onStart runs later and replaces it
            // with any non-empty saved Sign_page_name. fromDeepLink decides whether the
            // special-offer text is shown.
            if (null != args) {
                String userName = args.getString("DefaultEmail");
                if (userName != null && userName.length() > 0) {
                    emailEditText.setText(userName);
                }
                TextView specialOfferTextView = (TextView) rootView.findViewById(R.id.text_special_offer);
                boolean fromDeepLink = args.getBoolean("fromDeepLink", false);
                if (fromDeepLink) {
                    // Visible it, if login from deep link
                    specialOfferTextView.setVisibility(View.VISIBLE);
                } else {
                    specialOfferTextView.setVisibility(View.GONE);
                }
            }

            return rootView;
        } catch (Exception e) {
            // A null view tells the framework that this fragment has no UI.
            ErrorReporter.sendExceptionToGA(e);
            return null;
        }
    }

    /**
     * State is saved only while no one is logged in. The email is trimmed before saving, and the
     * password is copied into typedPassword. The catch also covers views that are null because
     * onCreateView failed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!AccountManager.hasLogin()) {
            try {
                PreferenceStore.instance().putString("Sign_page_name", emailEditText.getText().toString().trim());
                typedPassword = passwordEditText.getText().toString();
                // The stored password preference is overwritten with an empty string; the password
                // itself is kept only in typedPassword.
                PreferenceStore.instance().putString("Sign_page_password", "");
                PreferenceStore.instance().putBoolean("Sign_page_show_password", showPasswordCheckBox.isChecked());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates the progress dialog ahead of time, then puts back the saved email and the in-memory
     * password. Empty or null values leave the fields as they are.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        String userName = PreferenceStore.instance().getString("Sign_page_name", null);
        if (null != emailEditText && null != userName && !userName.isEmpty()) {
            emailEditText.setText(userName);
        }
        String password = typedPassword;
        if (null != passwordEditText && null != password && !password.isEmpty()) {
            passwordEditText.setText(password);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Cleanup hook from FBYBaseFragment; it only closes any showing progress dialog.
     */
    @Override
    protected void release() {
        dismissProgressDialog();
    }

    // Sign in to our server
    private void attemptLogin() {
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();

        String erroMessage = "";

        if (email.trim().isEmpty() && password.trim().isEmpty()) {
            erroMessage += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            erroMessage += "\r\n";

            erroMessage += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_PASSWORD);
            emailEditText.requestFocus();
        } else {
            // Polish locales pass their own pattern; all other locales pass null to
            // isValidEmailPattern.
            String pattern = LocaleUtils.isPL() ? DeviceUtils.PL_EMAIL_PATTERN : null;
            if (!DeviceUtils.isValidEmailPattern(email, pattern)) {
                erroMessage += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                emailEditText.requestFocus();
            }
        }


        // Any error text shows a dialog whose OK button does nothing more, then returns without
        // sending a request.
        if (!erroMessage.trim().isEmpty()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                builder.setMessage(erroMessage).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                Logger.e(LoginFragment.class.getSimpleName(), "loginprocess--->AlertDialog showing is error!");
                ErrorReporter.sendExceptionToGA(e);
            }

            return;
        }

        // dismissProgressDialog nulls the field, so a second attempt after a failure needs a new
        // dialog here.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(R.string.freeprint_login);
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        if (null == handler) {
            handler = new Handler();
        }

        // Analytics
        AmplitudeTracker.accountLogInLogInRequested();

        // Sends the credentials. On success, onLoginSuccess runs only if AccountManager.hasLogin()
        // reports a login; otherwise the dialog is just closed.
        AccountManager.tryLogin(email, password, new AccountManager.AccountCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                AmplitudeTracker.accountLogInLogInReceivedSuccess("Manual");

                dismissProgressDialog();

                if (AccountManager.hasLogin()) {
                    onLoginSuccess();

                    AnalyticsEventBuilder.getInstance().trackLogin();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(JSONObject response) {

                AmplitudeTracker.accountLogInLogInReceivedFailure();

                dismissProgressDialog();

                try {
                    // Error code 30 leads to the existing-account dialog. Any other code shows
                    // ErrorDialogFragment, titled with the response title or the default title,
                    // with the text from AccountManager.getFailReason(). It is shown only while
                    // the fragment has an activity.
                    int code = response.optInt("error");
                    if (code == 30) {
                        showAccountExistsDialog(response);
                    } else {
                            ErrorDialogFragment dlg = ErrorDialogFragment.newInstance(!TextUtils.isEmpty(response.optString("title")) ? response.optString("title") : getString(R.string.DLG_TITLE_UNABLE_SIGN_IN), AccountManager.getFailReason());
                            if (getActivity() != null) {
                                dlg.show(getFragmentManager(), "ErrorDialogFragment");
                            }
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        });
    }

    /**
     * Runs after a confirmed login. It uploads the push token, hides the keyboard and requests
     * merged data for the keys register, ab and activity, then shows a welcome toast. The second
     * try block clears local instance info and calls jumpAfterLogin even if anything in the first
     * block threw.
     */
    void onLoginSuccess() {
        try {
            PushTokenUploader.uploadPushTokenDirectly(getActivity());
            try {
                Context appContext = PurpleRainApp.getLastInstance();
                // The application context is used to get the input method service, and the
                // keyboard is hidden for both fields' windows.
                InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.s("Action", "Login");

            List<String> keys = new ArrayList<>();
            keys.add("register");
            keys.add("ab");
            keys.add("activity");
            MergeApiClient.getInstance().fetchMergedData(true, false, keys, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // The merged-data reply arrives later, so the activity is checked again before
                    // applyMcRibDeluxeDeepLink is called; errors from this request are ignored.
                    if (getActivity() instanceof SigninActivity) {
                        ((SigninActivity) getActivity()).applyMcRibDeluxeDeepLink();
                    }
                }

                @Override
                public void onError(JSONObject error) {

                }
            });
            // A missing first name gives "<welcome text>~~" instead of "<welcome text>, Name!".
            String firstName = AccountManager.getAccountFirstName();
            if (null != firstName) {
                ToastMaker.makeText(getActivity(), LocaleUtils.getString(R.string.TXT_WELCOME_BACK) + ", " + firstName + "!", Toast.LENGTH_SHORT).show();
            } else {
                ToastMaker.makeText(getActivity(), LocaleUtils.getString(R.string.TXT_WELCOME_BACK) + "~~", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

        try {
            AccountManager.clearLocalInstanceInfo();

            ((SigninActivity) getActivity()).jumpAfterLogin();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Dismisses the dialog only while it is showing, then drops the reference so it is rebuilt on
     * the next use. Exceptions, such as a window that is already gone, are swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if (getActivity() != null) {
                getActivity().isFinishing();
            }

            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Host-triggered submit; it goes through the same validation as the button.
     */
    @Override
    public void onSubmit() {
        attemptLogin();
    }

    /**
     * Underlines, colors and links the terms and privacy phrases inside the declaration text. If a
     * phrase is not found, indexOf returns -1 and setSpan throws; the catch then returns the text
     * with only the spans applied before the failure.
     */
    private SpannableString buildTermsAndPrivacySpan() {
        String originalContent = LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString str = new SpannableString(originalContent);
        try {
            int start = originalContent.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int end = start + LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            str.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {

                public void onClick(View view) {
                    if (getActivity() != null) {
                        // The terms page opens under the TXT_TERMS_SETTING title in the US and
                        // TXT_TAB_TERMS elsewhere; addLinkOverlay makes the same choice.
                        if (LocaleUtils.isUS()) {
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
                        }
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = originalContent.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            end = start + LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            str.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {

                public void onClick(View view) {
                    if (getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("privacy_policy.php"), LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Marks the create-account phrase as a colored link without an underline; updateDrawState
     * turns off the underline that ClickableSpan would draw. If the phrase is missing, the
     * exception is swallowed and plain text is returned.
     */
    private SpannableString buildCreateAccountSpan() {
        String originalContent = LocaleUtils.getString(R.string.login_creat_account_info);
        SpannableString str = new SpannableString(originalContent);
        try {
            int start = originalContent.indexOf(LocaleUtils.getString(R.string.login_create_account));
            int end = start + LocaleUtils.getString(R.string.login_create_account).length();
            str.setSpan(new ClickableSpan() {

                public void onClick(View view) {
                    if (null != activityRef && null != activityRef.get()) {
                        activityRef.get().selectPage(0);
                        AmplitudeTracker.accountLogInScreenCreateAnAccountButtonTapped();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Places a transparent button over linkText so it can be focused and tapped as its own
     * element. Horizontal edges come from getPrimaryHorizontal at the phrase's start and end
     * offsets in originalContent, so originalContent must be the text shown. This method changes
     * lineBounds.left and right.
     */
    private void addLinkOverlay(Rect lineBounds, final String linkText, String originalContent) {
        Layout layout = termsText.getLayout();
        double x1 = originalContent.indexOf(linkText);
        double x2 = x1 + linkText.length();
        double left = layout.getPrimaryHorizontal((int) x1);
        double right = layout.getPrimaryHorizontal((int) x2);
        // Example: text view left 16, compound padding 0, phrase from x=100 to x=180. That gives
        // left 116 and right 196, so the button is 80 wide.
        lineBounds.left = (int) (termsText.getLeft() + left + termsText.getCompoundPaddingLeft());
        lineBounds.right = (int) (lineBounds.left + right - left);
        Button terms = new Button(getContext());
        terms.setContentDescription(linkText);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The target page is chosen by matching linkText against the same resource
                    // strings the caller passed in; text that matches neither does nothing.
                    if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(linkText)) {
                        if (LocaleUtils.isUS()) {
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
                        }
                    } else if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(linkText)) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), UrlConfig.urlForStaticPage("privacy_policy.php"), LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
                    }

                }
            }
        });
        terms.setBackgroundResource(R.color.transparent);
        // The button is twice the line height and moved up by half a line, so it is centered on
        // the line. Example: top 40, height 40 gives topMargin 20 and a span from 20 to 100,
        // around the line's 40 to 80.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (right - left), lineBounds.height() * 2);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = lineBounds.left;
        lp.topMargin = (int) (lineBounds.top - lineBounds.height() / 2.f);
        termsContainer.addView(terms, lp);
    }

    /**
     * Shown for error code 30. The title and message come from the response unless the key is
     * missing or JSON null, in which case local strings are used. The positive button calls the
     * activity's startFacebookSignIn; the negative button only closes the dialog.
     */
    private void showAccountExistsDialog(JSONObject response) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = response.isNull("title") ? LocaleUtils.getString(R.string.TXT_ACCOUNT_EXISTS) : response.optString("title");
            String message = response.isNull(NetworkRequests.MESSAGE_KEY) ? LocaleUtils.getString(R.string.TXT_FACEBOOK_EXIST) : response.optString(NetworkRequests.MESSAGE_KEY);
            builder.setTitle(title).setMessage(message).setPositiveButton(LocaleUtils.getString(R.string.TXT_FACEBOOK_LOGIN),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SigninActivity) getActivity()).startFacebookSignIn();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }
}
