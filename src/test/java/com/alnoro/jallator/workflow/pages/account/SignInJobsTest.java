/*
 * Drives the sign-in screens under Robolectric against a BackendServer that each test starts with
 * one account. The tests type into fields and click buttons, then check AccountManager, the
 * dialogs shown and the activities started. Most tests build SigninActivity from an intent whose
 * "SelectPage" extra picks the page: 0 for creating an account, 1 for logging in. The first test
 * instead uses the intent the home screen started. Server replies arrive later, so the tests poll
 * with waitFor until the activity finishes, a field clears or a dialog appears, and only then
 * assert.
 */
package com.alnoro.jallator.workflow.pages.account;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import server.BackendServer;

/** Email sign-up, log-in and forgotten password, through SigninActivity's pages and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * Set by setUp before every test and stopped by tearDown after it; the sign-up test also posts
     * to it directly.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AccountTestSupport.start("ann@example.com");
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is stopped either way.
        backend.stop();
    }

    /** Opens the screen the way NavigationUtils.SignWithEmail (page 1) and CreateAccount (page 0) do. */
    private SigninActivity open(int page) {
        // setup() runs create, start and resume, so the returned screen is laid out and its
        // buttons answer clicks.
        return Robolectric.buildActivity(SigninActivity.class, new Intent().putExtra("SelectPage", page)).setup().get();
    }

    /**
     * Sets the text directly rather than sending key events; the cast throws ClassCastException if
     * the id is not an EditText.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String shownMessage() {
        // Reads the message view of the most recent dialog; with no dialog shown yet this throws
        // NullPointerException, which is why the forgot-password wait checks for null first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The activity of that class among those the screen started (the launcher also starts its welcome pages). */
    private static Intent started(android.app.Activity activity, Class<?> type) {
        // Pops started intents in order, dropping each whose component class differs; when the
        // queue runs out getNextStartedActivity returns null and the loop throws
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void emailLogInFromTheDrawersLogInRowOnAReadablePageSignsTheUserInAndTheSignOutRowThenSignsOut() throws Exception {
        // The controller is kept, not just the activity, so the home can be paused and resumed
        // around the sign-in.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = start.get();
        assertFalse("a visitor has nothing to sign out of", home.findViewById(R.id.sliding_menu_signout_photaffection).getVisibility() == View.VISIBLE);
        assertEquals("Log in", ((TextView) home.findViewById(R.id.sliding_menu_sign_photaffection)).getText().toString());
        SignedInBackend.tapDrawerRow(home, R.id.menu_login_layout);
        start.pause(); // the sign-in page covers the home
        // Built from the very intent the drawer row started, so the screen gets whatever extras
        // that row sets.
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class, started(home, SigninActivity.class)).setup().get();
        // The dark overlay is the toolbar's alone: typed text and the links read dark on the light page.
        assertTrue(Color.luminance(((EditText) activity.findViewById(R.id.edtEmail_login)).getCurrentTextColor()) < 0.5f);
        assertTrue(Color.luminance(((TextView) activity.findViewById(R.id.btnForgetPassword)).getCurrentTextColor()) < 0.5f);
        type(activity, R.id.edtEmail_login, "ann@example.com");
        type(activity, R.id.edtPassword_login, "secret1");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The log-in answer comes back asynchronously and the screen finishes on success, so
        // AccountManager is only checked after that.
        waitFor(activity::isFinishing);
        assertTrue(AccountManager.hasLogin());
        assertEquals("ann@example.com", AccountManager.getEmail());

        start.resume(); // back on the home, whose drawer now offers Sign out in place of Log in
        assertEquals("Sign out", ((TextView) home.findViewById(R.id.welcome_home_loginout_txt)).getText().toString());
        assertFalse(home.findViewById(R.id.menu_login_layout).getVisibility() == View.VISIBLE);
        // No waitFor here: the drawer row is expected to clear the login and swap the rows before
        // tapDrawerRow returns.
        SignedInBackend.tapDrawerRow(home, R.id.sliding_menu_signout_photaffection);
        assertFalse(AccountManager.hasLogin());
        assertTrue(home.findViewById(R.id.menu_login_layout).getVisibility() == View.VISIBLE);
        assertFalse(home.findViewById(R.id.sliding_menu_signout_photaffection).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logInAskedForByContactUsGoesOnToTheReprintOrderList() throws Exception {
        // "ForwardPage" names the screen to open once logged in; with "OrderHistoryActivity" it
        // must start that screen with the from_contact_us and reprint extras checked below.
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class, new Intent()
                .putExtra("ForwardPage", "OrderHistoryActivity").putExtra("SelectPage", 1)).setup().get();
        type(activity, R.id.edtEmail_login, "ann@example.com");
        type(activity, R.id.edtPassword_login, "secret1");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(activity::isFinishing);
        // Taken unfiltered, so the order list has to be the first activity the screen starts after
        // logging in.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_contact_us", next.getStringExtra("from_where"));
        assertEquals("reprint", next.getStringExtra("select_order_state"));
    }

    @Test
    public void blankFieldsAreRefusedOnTheSpotAndAWrongPasswordByTheServer() throws Exception {
        SigninActivity activity = open(1);
        // Both fields are blank, so the click is refused without a server call: one dialog shows
        // the email message and the password message joined by "\r\n", in that order.
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(activity.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL) + "\r\n"
                + activity.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_PASSWORD), shownMessage());

        type(activity, R.id.edtEmail_login, "ann@example.com");
        type(activity, R.id.edtPassword_login, "wrong!");
        activity.findViewById(R.id.btnSignIn).performClick();
        // A wrong password is only refused when the server answers, so the test waits for the
        // fragment tagged "ErrorDialogFragment" and reads the server's text from its dialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertEquals("The email or password is incorrect.",
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(AccountManager.hasLogin());
        // A failed log-in leaves the screen open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void googleSignInThatBringsBackNoAccountLeavesTheUserSignedOut() {
        // On a device the Facebook SDK starts from its manifest provider; Robolectric creates none by itself.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.zalrolix.fpfr.FacebookInitProvider");
        SigninActivity activity = open(1);
        activity.findViewById(com.alnoro.jallator.main.ResourceIds.ViewIds.loginGoogle).performClick();
        // The Google button starts an activity for a result; its request code must be
        // FacebookLogin.RC_SIGN_IN for the reply to be routed back.
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookLogin.RC_SIGN_IN, signIn.requestCode);
        // Answers RESULT_OK with an empty intent, carrying no account; the main looper is drained
        // so any follow-up work runs before the checks.
        shadowOf(activity).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(AccountManager.hasLogin());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailSignUpCreatesTheAccountAndSignsIn() throws Exception {
        // Page 0, the create-account form with first name, last name, email and password.
        SigninActivity activity = open(0);
        type(activity, R.id.edtFirstname, "Bob");
        type(activity, R.id.edtLastname, "Stone");
        type(activity, R.id.edtEmail, "bob@example.com");
        type(activity, R.id.edtPassword, "secret2");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        waitFor(activity::isFinishing);
        assertEquals("bob@example.com", AccountManager.getEmail());
        assertEquals("Bob", AccountManager.getAccountFirstName());
        // The new account is checked on the server itself: an account.login post with the same
        // email and password must report result true.
        assertTrue(BackendTestSupport.post(backend, "account.login", "email=bob@example.com&password=secret2").get("result").getAsBoolean());
    }

    @Test
    public void signUpStopsOnAFlaggedNameOrAnEmailInUse() throws Exception {
        SigninActivity activity = open(0);
        // First name "Hell" must be refused: the screen clears the first-name field and shows
        // TXT_ADDRESS_INVALID, so the wait is for the field to empty.
        type(activity, R.id.edtFirstname, "Hell");
        type(activity, R.id.edtLastname, "Stone");
        type(activity, R.id.edtEmail, "bob@example.com");
        type(activity, R.id.edtPassword, "secret2");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        EditText firstName = activity.findViewById(R.id.edtFirstname);
        waitFor(() -> firstName.getText().length() == 0);
        assertEquals(activity.getString(R.string.TXT_ADDRESS_INVALID), shownMessage());

        type(activity, R.id.edtFirstname, "Ann");
        type(activity, R.id.edtEmail, "ann@example.com");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        waitFor(() -> shownMessage().equals("An account with this email already exists."));
        assertFalse(AccountManager.hasLogin());
    }

    @Test
    public void forgotPasswordAsksTheServerToSendTheResetEmail() throws Exception {
        SigninActivity signin = open(1);
        // The link starts FBYForgetPasswordViewController, which is built below from that started
        // intent.
        signin.findViewById(R.id.btnForgetPassword).performClick();
        Intent started = shadowOf(signin).getNextStartedActivity();
        FBYForgetPasswordViewController activity = Robolectric.buildActivity(FBYForgetPasswordViewController.class, started).setup().get();

        type(activity, R.id.edtEmail_forget, "nobody@example.com");
        activity.findViewById(R.id.btnResetPassword).performClick();
        // An email with no account gets the server's refusal in a dialog, and the screen stays
        // open.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shownMessage().equals("No account uses this email."));

        type(activity, R.id.edtEmail_forget, "ann@example.com");
        activity.findViewById(R.id.btnResetPassword).performClick();
        waitFor(() -> shownMessage().equals("We have sent you an email to reset your password."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset screen finishes only after the positive button on the confirmation is pressed.
        waitFor(activity::isFinishing);
    }
}
