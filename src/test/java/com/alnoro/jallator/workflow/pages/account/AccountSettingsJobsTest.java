/*
 * Drives the account settings screen hosted in StartActivity through Robolectric, against a local
 * BackendServer, and checks each outcome on the server as well as on screen. setUp starts the
 * server with one account and signs in through AccountManager. It then builds the launcher, opens
 * the settings and idles the main looper before it looks up the fragment. Each test types into the
 * fragment's fields, clicks its button or calls its menu handler. canLogIn and the polling waits
 * then query the server directly, and tearDown stops the server after every test.
 */
package com.alnoro.jallator.workflow.pages.account;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** Account settings (ChangePasswordFragment as StartActivity shows it): change password and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {
    /**
     * Started in setUp and stopped in tearDown. Tests post requests to it to see what the app
     * really changed.
     */
    private BackendServer backend;
    private StartActivity activity;
    private ChangePasswordFragment settings;

    @Before
    public void setUp() throws Exception {
        // Must run before signIn: start clears the account that AccountManager keeps in a static
        // field from an earlier test, and it sets up the locale before any request goes out.
        backend = AccountTestSupport.start("ann@example.com");
        // Blocks until AccountManager reports a login, so the launcher built next starts signed
        // in.
        AccountTestSupport.signIn("ann@example.com", "secret1");
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.showAccountSettings();
        // Runs the work that showAccountSettings posted to the main looper, so the lookup below
        // finds the fragment in root_layout instead of null.
        shadowOf(Looper.getMainLooper()).idle();
        settings = (ChangePasswordFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Sets the text directly on the fragment's view. requireView throws if the fragment has no
     * view.
     */
    private void type(int id, String text) {
        ((EditText) settings.requireView().findViewById(id)).setText(text);
    }

    /**
     * Reads the message of the latest dialog. It throws NullPointerException while no dialog has
     * been shown, which is why the first wait below checks for null before calling it.
     */
    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Tries the password against the server itself by posting account.login and reading its
     * boolean result, so the check does not depend on what the app believes.
     */
    private static boolean canLogIn(BackendServer backend, String password) throws Exception {
        return BackendTestSupport.post(backend, "account.login", "email=ann@example.com&password=" + password).get("result").getAsBoolean();
    }

    @Test
    public void changePasswordSendsTheNewPasswordToTheServer() throws Exception {
        assertEquals("ann@example.com", ((EditText) settings.requireView().findViewById(R.id.accountsetting_edtEmail)).getText().toString());
        type(R.id.accountsetting_edtOldPass, "secret1");
        type(R.id.accountsetting_edtNewPass, "newpass1");
        type(R.id.accountsetting_edtConfirmNewPass, "newpass1");
        settings.requireView().findViewById(R.id.btnChange).performClick();
        // The change finishes asynchronously, so the test polls until the dialog shows the success
        // string instead of idling once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shownMessage().equals(LocaleUtils.getString(R.string.TXT_UPDAATED_USER_PASSWORD)));
        assertTrue(canLogIn(backend, "newpass1"));
        // Both directions: the new password now works and the old one no longer does.
        assertFalse(canLogIn(backend, "secret1"));
    }

    @Test
    public void aMismatchIsRefusedLocallyAndAWrongCurrentPasswordByTheServer() throws Exception {
        type(R.id.accountsetting_edtOldPass, "secret1");
        type(R.id.accountsetting_edtNewPass, "newpass1");
        type(R.id.accountsetting_edtConfirmNewPass, "newpass2");
        settings.requireView().findViewById(R.id.btnChange).performClick();
        // A mismatch between the new and confirm fields is refused before anything is sent, so a
        // single idle is enough for the dialog to appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownMessage().contains(LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM)));

        // Second attempt: the new and confirm fields now match, but the current password is wrong.
        // Only the server can reject this, so its own message text is awaited.
        type(R.id.accountsetting_edtOldPass, "wrong!");
        type(R.id.accountsetting_edtConfirmNewPass, "newpass1");
        settings.requireView().findViewById(R.id.btnChange).performClick();
        // shownMessage needs no null check here, because the first attempt already left a dialog.
        waitFor(() -> shownMessage().equals("The current password is incorrect."));
        assertTrue(canLogIn(backend, "secret1"));
    }

    @Test
    public void logOutEndsTheSessionOnTheServer() throws Exception {
        // Captured before logging out, so the old key can be replayed to the server afterwards.
        String session = AccountManager.getSessionKey();
        // The fake menu item carries R.string.TXT_LOG_OUT as its item id.
        settings.onOptionsItemSelected(new RoboMenuItem(R.string.TXT_LOG_OUT));
        // The local sign-out is immediate. The server's side is confirmed by the polling below.
        assertFalse(AccountManager.hasLogin());
        // Polls with the old key until customer.get_orders answers with error 3. Any request
        // failure is rethrown as AssertionError, because the condition cannot throw checked
        // exceptions.
        waitFor(() -> {
            try {
                return BackendTestSupport.post(backend, "customer.get_orders", "_sessionKey=" + session).get("error").getAsInt() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
