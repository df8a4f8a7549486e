package com.alnoro.jallator.workflow.pages.account;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alnoro.jallator.info.AccountManager;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AccountTestSupport.start("ann@example.com");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void emailLogInSignsTheUserInAndClosesTheScreen() throws Exception {
        Intent intent = new Intent().putExtra("SelectPage", 1).putExtra("IsShowNextButton", false);
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class, intent).setup();
        SigninActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edtEmail_login)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.edtPassword_login)).setText("secret1");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(activity::isFinishing);
        assertTrue(AccountManager.hasLogin());
        assertEquals("ann@example.com", AccountManager.getEmail());
    }
}
