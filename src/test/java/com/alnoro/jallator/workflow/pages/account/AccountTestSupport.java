package com.alnoro.jallator.workflow.pages.account;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.jallator.shippingaddress.BackendTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import server.BackendServer;

/**
 * Starts the backend stand-in for the account screens, with the app's country applied and no one
 * signed in.
 */
final class AccountTestSupport {
    static BackendServer start(String email) throws Exception {
        // Pointed at the stand-in before the locale's start-up requests go out (as SignedInBackend).
        BackendServer backend = BackendTestSupport.startBackend(email);
        LocaleManager.sharedManager().setup(RuntimeEnvironment.getApplication());
        // AccountManager keeps the signed-in account in a static field, which outlives one test.
        Field account = AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        account.set(null, null);
        return backend;
    }

    /** Signs in through the app's own log-in request, as the log-in page does. */
    static void signIn(String email, String password) throws InterruptedException {
        AccountManager.tryLogin(email, password, null);
        BackendTestSupport.waitFor(AccountManager::hasLogin);
    }

    private AccountTestSupport() {
    }
}
