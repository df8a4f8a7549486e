package com.alnoro.jallator.workflow.pages.rewards;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.jallator.shippingaddress.BackendTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import server.BackendServer;

/** The backend stand-in with a signed-in account. */
public final class SignedInBackend {
    public static BackendServer start(String email) throws Exception {
        LocaleManager.sharedManager().setup(RuntimeEnvironment.getApplication());
        BackendServer backend = BackendTestSupport.startBackend(email);
        signOut();
        AccountManager.tryLogin(email, "secret1", null);
        waitFor(AccountManager::hasLogin);
        return backend;
    }

    /** Stops the backend and forgets the account, which AccountManager keeps in a static field. */
    public static void stop(BackendServer backend) throws Exception {
        backend.stop();
        signOut();
    }

    static void signOut() throws Exception {
        Field account = AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        account.set(null, null);
    }

    private SignedInBackend() {
    }
}
