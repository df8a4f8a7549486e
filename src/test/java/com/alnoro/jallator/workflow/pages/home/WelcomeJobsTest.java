/*
 * Robolectric tests of the first-start welcome. Against a local backend server, StartActivity
 * requests WelcomeViewController for a result with code 101. On a 360 x 640 dp screen the page
 * must show its picture, product info and continue button inside the window. Once the result comes
 * back, a preference flag keeps a later start from asking again. A second test checks which result
 * code the welcome sets on back, depending on the displaywelcome extra.
 */
package com.alnoro.jallator.workflow.pages.home;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;

import server.BackendServer;

/** The welcome page StartActivity shows on first start (its picture and buttons on a phone screen), and the flag that keeps it from showing again. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {
    /**
     * Idling the main looper after setup runs the work posted from the activity's start-up,
     * including the welcome request the test reads next.
     */
    private static StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shown within the page, with a size. */
    private static void assertOnPage(View view, View page) {
        // getGlobalVisibleRect returns false or an empty box when the view is clipped away
        // entirely; the box must then also lie within the window's height.
        Rect box = new Rect();
        assertTrue(view + " shown", view.isShown() && view.getGlobalVisibleRect(box) && !box.isEmpty());
        assertTrue(box.bottom <= page.getHeight() && box.top >= 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void firstStartShowsTheWelcomeOnceAndContinueMarksItDone() throws Exception {
        // Port 0 lets the server take a free port, and the app is pointed at it through its custom
        // server setting; the server is stopped at the end of this test.
        BackendServer backend = new BackendServer(Files.createTempDirectory("uploads"));
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
        StartActivity home = start();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals(WelcomeViewController.class.getName(), request.intent.getComponent().getClassName());
        // On the first-start request the extra is false; the second test shows false is what makes
        // back report 111.
        assertFalse(request.intent.getBooleanExtra("displaywelcome", true));

        ActivityController<WelcomeViewController> welcome = Robolectric.buildActivity(WelcomeViewController.class, request.intent).setup();
        // waitFor polls until the continue button exists and is VISIBLE; the idle that follows
        // runs any layout work still queued before sizes are checked.
        waitFor(() -> welcome.get().findViewById(R.id.welcome_contineu_button) != null
                && welcome.get().findViewById(R.id.welcome_contineu_button).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        View page = welcome.get().getWindow().getDecorView();
        ImageView picture = welcome.get().findViewById(R.id.welcome_webview_detail);
        assertNotNull(picture.getDrawable());
        assertOnPage(picture, page);
        // The picture must take more than half the window's height.
        assertTrue(picture.getHeight() > page.getHeight() / 2);
        assertOnPage(welcome.get().findViewById(R.id.welcome_product_info), page);
        View next = welcome.get().findViewById(R.id.welcome_contineu_button);
        assertOnPage(next, page);
        next.performClick();
        assertTrue(welcome.get().isFinishing());

        // Home gets RESULT_CANCELED with no data and still records welcome_done, so a plain
        // continue with no result data is enough to mark the welcome as seen.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceStore.instance().getBoolean("welcome_done", false));
        // A fresh start with the flag set asks for no welcome.
        assertNull(shadowOf(start()).getNextStartedActivityForResult());
        backend.stop();
    }

    @Test
    public void backFromTheFirstWelcomeAsksHomeToRefreshButAReplayDoesNot() {
        // displaywelcome false is the first-start path: back sets 111. With true, the replay path,
        // back leaves RESULT_CANCELED.
        Intent first = new Intent().putExtra("displaywelcome", false);
        WelcomeViewController welcome = Robolectric.buildActivity(WelcomeViewController.class, first).setup().get();
        welcome.onBackPressed();
        assertEquals(111, shadowOf(welcome).getResultCode());

        Intent replay = new Intent().putExtra("displaywelcome", true);
        welcome = Robolectric.buildActivity(WelcomeViewController.class, replay).setup().get();
        welcome.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
    }
}
