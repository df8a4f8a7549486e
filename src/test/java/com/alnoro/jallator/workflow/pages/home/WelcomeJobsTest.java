package com.alnoro.jallator.workflow.pages.home;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The welcome page StartActivity shows on first start, and the flag that keeps it from showing again. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {
    private static StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartShowsTheWelcomeOnceAndContinueMarksItDone() throws Exception {
        StartActivity home = start();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals(WelcomeViewController.class.getName(), request.intent.getComponent().getClassName());
        assertFalse(request.intent.getBooleanExtra("displaywelcome", true));

        ActivityController<WelcomeViewController> welcome = Robolectric.buildActivity(WelcomeViewController.class, request.intent).setup();
        waitFor(() -> welcome.get().findViewById(R.id.welcome_contineu_button) != null
                && welcome.get().findViewById(R.id.welcome_contineu_button).getVisibility() == android.view.View.VISIBLE);
        welcome.get().findViewById(R.id.welcome_contineu_button).performClick();
        assertTrue(welcome.get().isFinishing());

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceStore.instance().getBoolean("welcome_done", false));
        assertNull(shadowOf(start()).getNextStartedActivityForResult());
    }

    @Test
    public void backFromTheFirstWelcomeAsksHomeToRefreshButAReplayDoesNot() {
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
