/*
 * Runs the account screen: a pager whose page 0 is CreateAccountFragment (sign up) and page 1 is
 * LoginFragment, plus two social sign-in flows, facebookLoginHelper and googleLogin, whose results
 * arrive through onActivityResult. Both flows and the email-prompt listeners share one
 * progressDialog through showProgress and hideProgress. An error code 25 result opens a dialog
 * that retries sign-in with a typed address. A confirmed login runs the matching success method,
 * which tracks it as sign-up or login according to selectedPage and then calls jumpAfterLogin to
 * finish with RESULT_OK and optionally open the ForwardPage screen.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionTempActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.model.AccountPageModel;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookTokenHelper;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SigninActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {

    public static String ActionBarCreateAccountSignKey = "com.avanquest.purplerain.actionbarcreateaccountsign";

    protected NonScrollViewPager viewPager;
    /**
     * Holds the pages in the order setupActionBar adds them, so a pager position is also the page
     * index used by selectPage, updateTitle and getFragmentAt.
     */
    protected SigninPagerAdapter pagerAdapter;
    protected Context context;
    private ActionBar actionBar;
    private TextView titleText;
    /**
     * 0 means the sign-up page and 1 the login page; it comes from the SelectPage extra, is saved
     * in onStop, and decides whether a social login is tracked as a sign-up.
     */
    private int selectedPage;
    /**
     * Screen to open after login, taken from the ForwardPage extra; jumpAfterLogin matches it by
     * substring and each page fragment receives it in short form.
     */
    private String forwardPage;
    /**
     * orderId and notificationInfo are only read when forwardPage names OrderSummaryActivity.
     */
    private String orderId;
    private String notificationInfo;
    /**
     * Decides whether onCreateOptionsMenu adds the next button; true unless the IsShowNextButton
     * extra says otherwise.
     */
    private boolean showNextButton = true;

    /**
     * One dialog shared by both flows' onBegin, showProgress and hideProgress; created lazily,
     * kept for reuse after dismissal, and dropped in onDestroy only if it is still showing.
     */
    ProgressDialog progressDialog = null;
    private FacebookLoginHelper facebookLoginHelper;
    static public boolean isSignInFlowActive = false;

    /**
     * Created in initGoogleLogin; it receives RC_SIGN_IN results and is signed out after an error
     * other than code 25.
     */
    FacebookLogin googleLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Extras are read without a null check; if the intent has none, the exception lands in the
        // catch below, which falls back to the login page.
        try {

            setContentView(R.layout.activity_signin_createaccount);
            context = this;
            Bundle extras = this.getIntent().getExtras();

            viewPager = (NonScrollViewPager) findViewById(R.id.signincreate_viewpager);
            pagerAdapter = new SigninPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            // DefaultEmail reaches LoginFragment only when non-empty, while fromDeepLink is always
            // passed on, false when absent.
            String strEmail = extras.getString("DefaultEmail");
            Bundle signInBundle = new Bundle();
            if (strEmail != null && strEmail.length() > 0) {
                signInBundle.putString("DefaultEmail", strEmail);
            }
            boolean fromDeepLink = extras.getBoolean("fromDeepLink", false);
            signInBundle.putBoolean("fromDeepLink", fromDeepLink);

            // Pages are added here; if an earlier exception skips this call, the catch block below
            // adds them.
            setupActionBar(signInBundle);

            notificationInfo = extras.getString("notification_info");

            orderId = extras.getString("orderId");

            // getInt returns 0 when SelectPage is absent, so on this path the sign-up page is the
            // default.
            selectedPage = extras.getInt("SelectPage");
            if (extras.containsKey("IsShowNextButton")) {
                showNextButton = extras.getBoolean("IsShowNextButton");
            }
        } catch (Exception ex) {
            // On any failure the login page is used; pages are added with an empty Bundle only if
            // setupActionBar never reached the title view, which keeps them from being added
            // twice.
            selectedPage = 1;
            if (titleText == null && pagerAdapter != null) {
                setupActionBar(new Bundle());
            }
            ErrorReporter.sendExceptionToGA(ex);
        }

        // ForwardPage is read in its own try with a null check, so a failure in the block above
        // does not lose it.
        try {
            // update ForwardPage.
            Bundle bundleData = this.getIntent().getExtras();
            if (bundleData != null && bundleData.containsKey("ForwardPage")) {
                forwardPage = bundleData.getString("ForwardPage");
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }

        initFacebookLogin(savedInstanceState);
        initGoogleLogin(savedInstanceState);
        // May show the one-time notification_info dialog on top of the pages.
        processNotification(getIntent());
        TrackerHelper.sendView(this, "and_account_sign");
        TrackerHelper.sendView(this, "com_account_sign");

    }

    private void setupActionBar(Bundle signinBundle) {

        NavigationUtils.CommonSetActionbarIcon(this);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewById(R.id.accountbar).setVisibility(View.VISIBLE);
        setupToolbar(R.id.accountbar);

        actionBar = this.getSupportActionBar();

        titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.signin_alnoro));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        }

        // The order is fixed: index 0 sign-up with no arguments, index 1 login with signinBundle.
        // selectPage, updateTitle, onStart and the casts in getItem all rely on it.
        pagerAdapter.addPage(this.getString(R.string.TXT_SIGN_UP), CreateAccountFragment.class, null);
        pagerAdapter.addPage(this.getString(R.string.TXT_LOGIN), LoginFragment.class, signinBundle);
    }

    public void selectPage(int pageNo) {
        // Does nothing before the pager exists, and only 0 and 1 change anything.
        if (viewPager == null)
            return;
        JsonUtils.hideSoftKeyboard(this, getCurrentFocus());
        // Each branch moves the pager and sends the shown-page tracking via onPageChanged, records
        // selectedPage and sets the title. It then reports the page being left as hidden; for
        // example, choosing 0 reports the login screen hidden.
        if (pageNo == 0) {
            onPageChanged(pageNo);
            this.selectedPage = 0;
            updateTitle(0);
            AmplitudeTracker.accountLogInScreenHidden();
        } else if (pageNo == 1) {
            onPageChanged(pageNo);
            selectedPage = 1;
            updateTitle(pageNo);
            AmplitudeTracker.accountSignUpScreenHidden();

        }
    }

    public void showPageWithEmail(int pageNo, String strEMail) {
        updateTitle(pageNo);
        viewPager.setCurrentItem(pageNo, true);
        // Unlike selectPage, this leaves selectedPage alone and sends no tracking; the login
        // fields are looked up on the whole activity, so they are skipped while LoginFragment has
        // no view yet.
        EditText edtemail = ((EditText) findViewById(R.id.edtEmail_login));
        EditText edtpassword = ((EditText) findViewById(R.id.edtPassword_login));
        if (edtemail != null) {
            edtemail.setText(strEMail);
        }
        if (edtpassword != null) {
            // With the address filled in, focus goes to the password field so it can be typed
            // next.
            edtpassword.setFocusable(true);
            edtpassword.setFocusableInTouchMode(true);
            edtpassword.requestFocus();
        }
    }

    private void updateTitle(int pageNo) {
        // Any other page number leaves the current title unchanged.
        if (pageNo == 0) {
            titleText.setText(R.string.TXT_SIGN_UP);
        } else if (pageNo == 1) {
            titleText.setText(R.string.signin_alnoro);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before the window goes away, so it does not outlive
        // the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void initGoogleLogin(final Bundle bundle) {
        googleLogin = new FacebookLogin(this);
        googleLogin.init(bundle, new FacebookLogin.FacebookLoginCallback() {

            @Override
            public void onBegin() {
                try {
                    // Reuses the shared dialog and resets its texts each time; a BadTokenException
                    // means the window can no longer host it, and it is ignored.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SigninActivity.this);
                    }
                    progressDialog.setTitle(LocaleUtils.getString(R.string.TXT_LOADING) + "...");
                    progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                    progressDialog.show();
                } catch (WindowManager.BadTokenException ex) {
                    // the activity window is no longer valid
                }
            }

            @Override
            public void onFinished(boolean isCancled, String firstName, String lastName, String idToken, JSONObject jsonRsp) {
                // The progress is hidden before every outcome, including a cancel.
                hideProgress();
                if (isCancled)
                    return;
                // Success is judged from AccountManager's state, not from jsonRsp.
                if (AccountManager.hasLogin()) {// login success
                    onGoogleLoginSuccess();
                } else {// some errors
                    // Integer.MIN_VALUE marks a missing response, so it can never equal 25, and
                    // optInt gives 0 when the error key is absent. Example: {"error":25} opens the
                    // email dialog, {"error":3,"message":"x"} shows x and signs out, and
                    // {"error":3} alone does nothing more.
                    int code = Integer.MIN_VALUE;
                    if (jsonRsp != null) {
                        code = jsonRsp.optInt("error");
                    }
                    // The server could not complete sign-in without an address. Ask for one in a
                    // non-cancelable dialog and retry with the same names and id token.
                    if (code == 25) {// need input email
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        final LinearLayout customView = (LinearLayout) LayoutInflater
                                .from(SigninActivity.this).inflate(R.layout.dialog_enter_email, null);
                        // The message and title views are only filled and made visible when the
                        // response has text for them; otherwise the layout's own visibility
                        // stands.
                        if (!TextUtils.isEmpty(jsonRsp.optString("message"))) {
                            TextView textView = (TextView) customView.findViewById(R.id.tv_message);
                            textView.setText(jsonRsp.optString("message"));
                            textView.setVisibility(View.VISIBLE);
                        }
                        final EditText tipView = (EditText) customView.findViewById(R.id.edt_email);
                        if (!TextUtils.isEmpty(jsonRsp.optString("title"))) {
                            TextView titleView = (TextView) customView.findViewById(R.id.tv_title);
                            titleView.setText(jsonRsp.optString("title"));
                            titleView.setVisibility(View.VISIBLE);
                        }
                        // Both buttons get null listeners here: Cancel just closes the dialog, and
                        // OK is replaced in onShow.
                        builder.setCancelable(false).setView(customView)
                                .setPositiveButton(R.string.TXT_OK, null)
                                .setNegativeButton(R.string.TXT_CANCEL, null);
                        Dialog dialog = builder.create();
                        // The OK button exists only once the dialog is shown, so its listener is
                        // attached in onShow; replacing the builder's listener this way stops the
                        // dialog from closing by itself, and EmailSignInClickListener dismisses it
                        // only after the address passes the check.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(final DialogInterface dialog) {
                                Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                positiveButton.setOnClickListener(new EmailSignInClickListener(SigninActivity.this,
                                        tipView, firstName, lastName, idToken, dialog));
                            }
                        });
                        dialog.show();
                    } else if (jsonRsp != null && !TextUtils.isEmpty(jsonRsp.optString("message"))) {
                        // Any other error that has a message is shown in an alert; googleLogin is
                        // signed out right away and again when OK is tapped.
                        androidx.appcompat.app.AlertDialog.Builder alertDialog =
                                new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this);
                        alertDialog.setMessage(jsonRsp.optString("message"))
                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        googleLogin.signOut();
                                    }
                                });
                        if (!TextUtils.isEmpty(jsonRsp.optString("title"))) {
                            alertDialog.setTitle(jsonRsp.optString("title"));
                        }
                        // The alert is skipped while the activity is finishing, but the sign-out
                        // below still runs.
                        if (!isFinishing()) {
                            alertDialog.create().show();
                        }
                        googleLogin.signOut();
                    }
                }
            }
        });
    }

    private void initFacebookLogin(Bundle bundle) {
        // Failures while creating or initializing the helper are reported through ErrorReporter
        // and not rethrown, so the screen still opens.
        try {
            facebookLoginHelper = new FacebookLoginHelper();
            facebookLoginHelper.init(this, bundle, new FacebookLoginHelper.SignInCallback() {

                @Override
                public void onBegin() {
                    try {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(SigninActivity.this);
                        }
                        progressDialog.setTitle(LocaleUtils.getString(R.string.TXT_LOADING) + "...");
                        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException ex) {
                        // the activity window is no longer valid
                    }
                }

                @Override
                public void onFinished(boolean errorShown, String firstName, String lastName, String facebookId,
                                       final JSONObject jsonRsp) {
                    hideProgress();
                    // When errorShown is true, nothing after hiding the progress runs.
                    if (errorShown)
                        return;
                    if (AccountManager.hasLogin()) {// login success
                        onFacebookLoginSuccess();
                    } else {// some errors
                        // Same decoding as the googleLogin flow: a missing response keeps
                        // Integer.MIN_VALUE, so only a response whose error is 25 asks for an
                        // address.
                        int code = Integer.MIN_VALUE;
                        if (jsonRsp != null) {
                            code = jsonRsp.optInt("error");
                        }

                        if (code == 25) {// need input email
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            final LinearLayout customView = (LinearLayout) LayoutInflater
                                    .from(SigninActivity.this).inflate(R.layout.dialog_enter_email, null);
                            if (!TextUtils.isEmpty(jsonRsp.optString("message"))) {
                                TextView textView = (TextView) customView.findViewById(R.id.tv_message);
                                textView.setText(jsonRsp.optString("message"));
                                textView.setVisibility(View.VISIBLE);
                            }
                            final EditText tipView = (EditText) customView.findViewById(R.id.edt_email);
                            if (!TextUtils.isEmpty(jsonRsp.optString("title"))) {
                                TextView titleView = (TextView) customView.findViewById(R.id.tv_title);
                                titleView.setText(jsonRsp.optString("title"));
                                titleView.setVisibility(View.VISIBLE);
                            }
                            builder.setCancelable(false).setView(customView)
                                    .setPositiveButton(R.string.TXT_OK, null)
                                    .setNegativeButton(R.string.TXT_CANCEL, null);
                            Dialog dialog = builder.create();
                            // The handler is set after show() for the same reason as in the other
                            // flow. Note that FacebookSignInClickListener takes the Facebook id
                            // before the first and last name.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(final DialogInterface dialog) {
                                    Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                    positiveButton.setOnClickListener(new FacebookSignInClickListener(SigninActivity.this,
                                            tipView, facebookId, firstName, lastName, dialog));
                                }
                            });
                            dialog.show();
                        } else if (jsonRsp != null && !TextUtils.isEmpty(jsonRsp.optString("message"))) {
                            // Unlike the googleLogin flow, this path does not sign out and OK only
                            // closes the alert; the whole alert is skipped while finishing.
                            if (!isFinishing()) {
                                androidx.appcompat.app.AlertDialog.Builder alertDialog =
                                        new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this);
                                alertDialog.setMessage(jsonRsp.optString("message"))
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                if (!TextUtils.isEmpty(jsonRsp.optString("title"))) {
                                    alertDialog.setTitle(jsonRsp.optString("title"));
                                }
                                alertDialog.create().show();
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Used by the email-prompt listeners. It reuses or creates the shared dialog and resets its
     * texts, so calling it while the dialog is showing just shows the same dialog again. Any
     * exception is printed and ignored.
     */
    final void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(LocaleUtils.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog without clearing the field, so the next showProgress reuses the same
     * instance.
     */
    final void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final void onGoogleLoginSuccess() {
        // Exceptions from the push-token upload or the merged-data request are swallowed, so
        // tracking, the welcome toast and jumpAfterLogin still run.
        try {
            Logger.s("Action", "Login By Google");
            PushTokenUploader.uploadPushTokenDirectly(this);
            // Asks for the register, ab and activity data; only a successful reply leads to the
            // deep-link check at the end of this class, and errors are ignored.
            List<String> keyList = new ArrayList<String>();
            keyList.add("register");
            keyList.add("ab");
            keyList.add("activity");
            MergeApiClient.getInstance().fetchMergedData(true, false, keyList, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObj) {
                    applyMcRibDeluxeDeepLink();
                }

                @Override
                public void onError(JSONObject jsonObj) {
                }
            });
        } catch (Exception ex) {
        }
        UserAttributes.trackUserRegisteredByGoogle();
        UserAttributes.trackUserRegisteredFromAll();

        // selectedPage 0 counts this as a sign-up, with the extra sign-up and account-created
        // attributes; any other value counts as a login.
        if (selectedPage == 0) {
            UserAttributes.trackGoogleSignUps();
            UserAttributes.trackAccountCreated();
            JallaTorApi.getsInstance().marketCollect("enter_screen", "google_sign_up", null);
        } else {
            JallaTorApi.getsInstance().marketCollect("enter_screen", "google_login", null);
        }
        // show welcome message
        String firstname = AccountManager.getAccountFirstName();
        // Example: a first name X gives the TXT_WELCOME text, a space, X and " !"; a null name
        // gives TXT_WELCOME followed by "~~".
        if (firstname != null) {
            ToastMaker.makeText(this,
                    LocaleUtils.getString(R.string.TXT_WELCOME) + " " + firstname + " !",
                    Toast.LENGTH_SHORT).show();
        } else {
            ToastMaker.makeText(this, LocaleUtils.getString(R.string.TXT_WELCOME) + "~~",
                    Toast.LENGTH_SHORT).show();
        }

        // Local instance info is cleared before jumpAfterLogin finishes this activity.
        AccountManager.clearLocalInstanceInfo();
        jumpAfterLogin();
    }

    final void onFacebookLoginSuccess() {

        // Reports the success and resets AnalyticsEventBuilder before anything else; the rest
        // follows onGoogleLoginSuccess with Facebook labels and an added token refresh.
        AmplitudeTracker.accountLogInLogInReceivedSuccess("Facebook");

        AnalyticsEventBuilder.getInstance().reset();

        try {
            Logger.s("Action", "Login By Facebook");
            PushTokenUploader.uploadPushTokenDirectly(this);
            List<String> keyList = new ArrayList<String>();
            keyList.add("ab");
            keyList.add("register");
            keyList.add("activity");

            MergeApiClient.getInstance().fetchMergedData(true, false, keyList, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObj) {
                    applyMcRibDeluxeDeepLink();
                }

                @Override
                public void onError(JSONObject jsonObj) {
                }
            });
        } catch (Exception ex) {
        }
        UserAttributes.trackUserRegisteredByFacebook();
        UserAttributes.trackUserRegisteredFromAll();

        if (selectedPage == 0) {
            UserAttributes.trackFacebookSignUps();
            UserAttributes.trackAccountCreated();
            JallaTorApi.getsInstance().marketCollect("enter_screen", "facebook_sign_up", null);
        } else {
            JallaTorApi.getsInstance().marketCollect("enter_screen", "facebook_login", null);
        }
        // refresh facebook token
        FacebookTokenHelper.refreshFacebookToken();
        // show welcome message
        String firstname = AccountManager.getAccountFirstName();
        if (firstname != null) {
            ToastMaker.makeText(this,
                    LocaleUtils.getString(R.string.TXT_WELCOME) + " " + firstname + " !",
                    Toast.LENGTH_SHORT).show();
        } else {
            ToastMaker.makeText(this, LocaleUtils.getString(R.string.TXT_WELCOME) + "~~",
                    Toast.LENGTH_SHORT).show();
        }

        AccountManager.clearLocalInstanceInfo();
        jumpAfterLogin();
    }

    public void jumpAfterLogin() {

        // Only the account email is handed to AppEventsLogger; every other user-data field is
        // null.
        AppEventsLogger.setUserData(AccountManager.getEmail(), null, null, null, null, null, null, null, null, null);

        // The outcome of the cart-id request is only logged and does not hold back navigation.
        JallaTorApi.getsInstance().collectCartId(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Logger.d("collectCartId", "onSuccess");
            }

            @Override
            public void onError(JSONObject jsonObj) {
                Logger.d("collectCartId", "onFailed");
            }
        });

        // setResult and finish() come first; finish only marks the activity as finishing, so the
        // forward screen below is still started from it in this same call.
        try {
            setResult(RESULT_OK);
            finish();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        // jump to the forwardPage
        if (this.forwardPage != null) {
            // Branches match by substring, so both a short and a fully qualified name hit them.
            // Any exception, such as a jumpParam product that is not a ProductType or a name
            // Class.forName cannot load, is swallowed and nothing further is started.
            try {
                // This branch does not return. For a new order whose jumpParam product is MUG and
                // with a non-empty promo code, it reports the deep-link open time. It always
                // refreshes the address book and then falls through to the generic start below.
                if (this.forwardPage.contains("ShippingAddressActivity")) {
                    if (UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER) {
                        Bundle bundle = getIntent().getBundleExtra("jumpParam");

                        if (bundle != null) {
                            Serializable value = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                            if (value != null) {
                                ProductType productType = (ProductType) value;
                                if (productType == ProductType.MUG) {

                                    String promoCode = DeepLinkManager.sharedController().getPromoCode();
                                    if (!TextUtils.isEmpty(promoCode)) {
                                        JallaTorApi.getsInstance().trackDeeplinkOpenTime(promoCode, new JallaTorApi.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObj) {
                                                Logger.d("trackingDeeplinkOpentime-onSuccess", jsonObj != null ? jsonObj.toString() : "");
                                            }

                                            @Override
                                            public void onError(JSONObject jsonObj) {
                                                Logger.d("trackingDeeplinkOpentime-onFailed", jsonObj != null ? jsonObj.toString() : "");
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    AccountManager.getAddressBook().refresh(this);
                } else if (forwardPage.contains("OrderSummaryActivity")) {
                    // Needs a non-empty orderId; without one it only logs and returns without
                    // opening anything.
                    if (orderId != null && orderId.length() > 0) {
                        Intent intent = new Intent(this, OrderSummaryActivity.class);
                        intent.putExtra("notification_info", notificationInfo);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("needshowNotificationDialog", false);
                        startActivity(intent);
                    } else {
                        Logger.e(SigninActivity.class.getSimpleName(),
                                "jumpAfterLogin--->" + "error! " + "OrderSummaryActivity, m_order_id==null");
                    }
                    return;
                } else if (forwardPage.contains("StartActivity")) {
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing StartActivity in the task is
                    // brought back and the activities above it are closed.
                    Intent intent = new Intent(this, StartActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("FeedbackQuestionTempActivity")) {
                    Intent intent = new Intent(this, FeedbackQuestionTempActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", "Contact Us");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;

                } else if (forwardPage.contains("OrderHistoryActivity")) {
                    Intent intent = new Intent(this, OrderHistoryActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("select_order_state", "reprint");
                    intent.putExtra("from_where", "from_contact_us");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    return;
                }
                // Short names are expanded to the app package. For example, "workflow.Foo" becomes
                // "com.alnoro.jallator.workflow.Foo". Names that already start with the
                // package are used as they are.
                String strScreen = this.forwardPage;
                if (!forwardPage.startsWith("com.alnoro.jallator.")) {
                    strScreen = "com.alnoro.jallator." + forwardPage;
                }
                Intent intent = new Intent(this, Class.forName(strScreen));
                // jumpParam is passed on unchanged when the intent has it.
                Bundle bundle = getIntent().getBundleExtra("jumpParam");
                if (bundle != null) {
                    intent.putExtra("jumpParam", bundle);
                }
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(context, "Account-CreateAccount");

    }

    @Override
    protected void onStart() {
        // Restores the pager position and the title from selectedPage; any value other than 0
        // shows the login title.
        super.onStart();
        PreferenceStore.instance().getInt("CreateAccountSign_page_number", this.selectedPage);

        if (viewPager != null) {
            viewPager.setCurrentItem(selectedPage);
        }
        if (selectedPage == 0) {
            updateTitle(0);
        } else {
            updateTitle(1);
        }

        // Elevation is removed only on API 21 and later, where setElevation is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getAppBar() != null) {
            getAppBar().setElevation(0.0f);
        }
        // Sends the same shown-page tracking as onPageChanged, so every return to the screen
        // counts as a new view.
        if (selectedPage == 0) {
            UserAttributes.trackSignPageDisplayed();
            trackSignUpEntered();
            AnalyticsEventBuilder.getInstance();
            AmplitudeTracker.accountSignUpScreenDisplayed(AnalyticsEventBuilder.getSource());
            TrackerHelper.sendView(this, "and_sign_up");
            TrackerHelper.sendView(this, "com_sign_up");
        } else {
            AnalyticsEventBuilder.getInstance();
            AmplitudeTracker.accountLogInScreenDisplayed(AnalyticsEventBuilder.getSource());
            TrackerHelper.sendView(this, "and_login");
            TrackerHelper.sendView(this, "com_login");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports the current page as hidden and saves selectedPage under
        // CreateAccountSign_page_number.
        if (selectedPage == 0) {
            AmplitudeTracker.accountSignUpScreenHidden();
        } else {
            AmplitudeTracker.accountLogInScreenHidden();
        }

        PreferenceStore.instance().putInt("CreateAccountSign_page_number", selectedPage);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by request code. The Facebook login offset goes to
        // facebookLoginHelper, and RC_SIGN_IN goes to googleLogin unless the user canceled.
        if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() == requestCode) {
            if (facebookLoginHelper != null) {
                facebookLoginHelper.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == FacebookLogin.RC_SIGN_IN) {
            // sign-in request started by googleLogin
            if (googleLogin != null && resultCode != RESULT_CANCELED) {
                googleLogin.onActivityResult(requestCode, resultCode, data, this);
            }
        }
    }

    /**
     * Starts facebookLoginHelper's login flow.
     */
    public void startFacebookSignIn() {
        // Exceptions, including a helper left null because its constructor threw, are reported
        // instead of crashing the tap.
        try {
            facebookLoginHelper.signIn(this);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    public void startGoogleSignIn() {
        // bindActivity is called before signIn; exceptions from either are dropped silently.
        try {
            googleLogin.bindActivity(this);
            googleLogin.signIn(SigninActivity.this);
        } catch (Exception ex) {
        }
    }

    public void onPageChanged(int position) {
        viewPager.setCurrentItem(position, true);
        // Any position other than 0 is tracked as the login page.
        if(position == 0){
            UserAttributes.trackSignPageDisplayed();
            trackSignUpEntered();

            AnalyticsEventBuilder.getInstance();
            AmplitudeTracker.accountSignUpScreenDisplayed(AnalyticsEventBuilder.getSource());

            TrackerHelper.sendView(this, "and_sign_up");
            TrackerHelper.sendView(this, "com_sign_up");
        } else{
            AnalyticsEventBuilder.getInstance();
            AmplitudeTracker.accountLogInScreenDisplayed(AnalyticsEventBuilder.getSource());
            TrackerHelper.sendView(this, "and_login");
            TrackerHelper.sendView(this, "com_login");
        }
    }
    private void trackSignUpEntered(){
        Logger.d("SigninActivity", "onPageSelected: ");
        // Posts an enter_screen event named sign_up; both results are only logged.
        JallaTorApi.getsInstance().marketCollect("enter_screen", "sign_up", new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Logger.d("trackEvent", "sign_up" + jsonObj.toString());
            }

            @Override
            public void onError(JSONObject jsonObj) {
                Logger.d("trackEvent", "sign_up" + jsonObj.toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            // Logs a cancel for whichever page is current.
            if (selectedPage == 0) {
                AmplitudeTracker.accountSignUpScreenCancelButtonTapped();
            } else {
                AmplitudeTracker.accountLogInScreenCancelButtonTapped();
            }
            // When the login was entered on the way to StartActivity, back returns there instead
            // of calling super.onBackPressed; otherwise the upsell listener is notified first and
            // normal back handling follows.
            if (forwardPage != null && forwardPage.contains("StartActivity")) {
                Intent intent = new Intent(this, StartActivity.class);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            } else {
                try {
                    UpsellManager.getInstance().notifyUpsellListener();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.onBackPressed();
            }
            JsonUtils.hideSoftKeyboard(this);
        } catch (Exception ex) {
            // Any exception falls back to the default back handling.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The next button is added only when showNextButton is true; returning true shows the menu
        // either way.
        if (showNextButton) {
            NavigationUtils.CommonMenuCreation(menu, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The next button submits the fragment on the current page, found by its pager tag; both
        // page fragments are cast to SubmitListener, so each must implement it.
        if (item.getItemId() == R.id.navigate_next) {
            SubmitListener fragment =
                    (SubmitListener) getFragmentAt(viewPager, selectedPage);
            if (fragment != null) {
                fragment.onSubmit();
            }
        } else {
            NavigationUtils.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    /**
     * Returns null when there is no pager or the adapter has not yet created the fragment at that
     * position.
     */
    public Fragment getFragmentAt(ViewPager pager, int position) {
        if (pager == null) {
            return null;
        }
        String tag = buildSwitcherTag(pager.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds; for example, pager id 42
     * and position 1 give android:switcher:42:1.
     */
    private String buildSwitcherTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change requests portrait again; failures are reported through
        // ErrorReporter.error.
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // Confirming an ErrorDialogFragment only dismisses it.
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processNotification(Intent intent) {
        Bundle bundleData = intent.getExtras();
        // Shown at most once across launches: hasShownNotificationDialog is set only after show()
        // returns, so a failure leaves it unset and a later launch tries again.
        if (bundleData != null && !PreferenceStore.instance().getBoolean("hasShownNotificationDialog", false)
                && bundleData.containsKey("notification_info")) {
            String msg = bundleData.getString("notification_info");
            String tag = SigninActivity.class.getSimpleName();
            Logger.i(tag, "processNotification: " + msg);
            try {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                alert.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(msg).setPositiveButton(R.string.TXT_OK, null);
                alert.show();
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void applyMcRibDeluxeDeepLink() {
        McActivityModel mcActivityModel = McActivityManager.getMcRibDeluxeModel();
        // Returns early unless McActivityManager has a model with a non-empty URL and
        // DeepLinkManager has a current deep link.
        if (mcActivityModel == null) {
            return;
        }
        String mcRibDeluxeDeepLinkUrl = mcActivityModel.getDeepLinkUrl();
        DeepLinkManager.DeepLinkItem currentDeepLink = DeepLinkManager.sharedController().getCurrentDeepLink();
        if (TextUtils.isEmpty(mcRibDeluxeDeepLinkUrl) || currentDeepLink == null) {
            return;
        }
        String currentDeeplinkUrl = currentDeepLink.url;
        // Opens the model's URL with source FACEBOOK only when the current URL is non-empty,
        // contains the from= marker tested here, and differs from the model URL ignoring case. A
        // URL that differs only in letter case is not reopened.
        if (!TextUtils.isEmpty(currentDeeplinkUrl) && currentDeeplinkUrl.contains("from=mcrib_deluxe") && !mcRibDeluxeDeepLinkUrl.equalsIgnoreCase(currentDeeplinkUrl)) {
            DeepLinkManager.sharedController().openDeepLink(mcRibDeluxeDeepLinkUrl, DeepLinkManager.DeepLinkSource.FACEBOOK);
        }
    }

    /**
     * Keeps the page descriptors in insertion order; a pager position is the index in pages.
     */
    class SigninPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<AccountPageModel> pages = new ArrayList<AccountPageModel>();

        public SigninPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity.getSupportFragmentManager());
        }

        public void addPage(String title, Class<? extends Fragment> contentClass, Bundle args) {
            AccountPageModel descriptor = new AccountPageModel(contentClass, args, title);
            pages.add(descriptor);
            // Each addPage notifies the pager, so the new count takes effect right away.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {

            try {
                AccountPageModel descriptor = pages.get(position);
                Fragment fragment = Fragment.instantiate(SigninActivity.this,
                        descriptor.fragmentClass.getName(), descriptor.args);
                // When a forward page is set, each page fragment gets it under ForwardPage with
                // the package prefix removed, the short form jumpAfterLogin expands again; a
                // fragment without arguments gets a new Bundle first.
                if (SigninActivity.this.forwardPage != null) {
                    if (fragment.getArguments() == null) {
                        fragment.setArguments(new Bundle());
                    }
                    fragment.getArguments().putString("ForwardPage",
                            SigninActivity.this.forwardPage.replace("com.alnoro.jallator.", ""));
                }
                // The activity is handed over by position, relying on setupActionBar's order: 0 is
                // CreateAccountFragment and 1 is LoginFragment.
                if (position == 0) {
                    ((CreateAccountFragment) fragment).setActivity(SigninActivity.this);
                } else if (position == 1) {
                    ((LoginFragment) fragment).setActivity(SigninActivity.this);
                }
                return fragment;
            } catch (Exception ex) {
                // Any exception yields an empty Fragment, so the pager still has a page at that
                // position.
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position wraps by the page count, so with two pages position 3 gives the login
            // title; the title is upper-cased.
            String title = pages.get(position % pages.size()).title.toUpperCase();
            return title;
        }
    }
}
