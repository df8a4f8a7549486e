package com.alnoro.jallator.workflow.pages.rewards;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import server.BackendServer;

/** The backend stand-in with a signed-in account. */
public final class SignedInBackend {
    public static BackendServer start(String email) throws Exception {
        // The app is pointed at the stand-in before its locale is set up, which sends the start-up
        // requests (an AB request that fails at the first load is not sent again in this process).
        BackendServer backend = BackendTestSupport.startBackend(email);
        LocaleManager.sharedManager().setup(RuntimeEnvironment.getApplication());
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

    /**
     * Opens the home's drawer with the bar's menu button and taps the row, as a user does; the
     * drawer slides, and the row acts, while the screen is drawn.
     */
    public static void tapDrawerRow(StartActivity home, int rowId) {
        home.findViewById(R.id.welcome_drawer_button).performClick();
        drawFrames(home);
        View row = home.findViewById(rowId);
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        row.performClick();
        drawFrames(home);
    }

    private static void drawFrames(StartActivity home) {
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    static void signOut() throws Exception {
        Field account = AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        account.set(null, null);
    }

    private SignedInBackend() {
    }
}
