package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;

import server.BackendServer;

/** The home drawer's rows (bound by StartActivity) show their labels and open what they name, about 500 ms after the tap. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerJobsTest {
    private StartActivity activity;

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A visitor: AccountManager keeps the signed-in account in a static field.
        java.lang.reflect.Field account = com.alnoro.jallator.info.AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        account.set(null, null);
        backend = new BackendServer(Files.createTempDirectory("uploads"));
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the drawer with the bar's menu button and taps the row, which shows its label. */
    private void tap(int id) {
        View menu = activity.findViewById(R.id.welcome_drawer_button);
        assertTrue(menu.isShown() && menu.getWidth() > 0);
        menu.performClick();
        frames();
        ViewGroup row = activity.findViewById(id);
        TextView label = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertTrue(row.isShown() && row.getHeight() > 0 && label.isShown() && label.getWidth() > 0);
        assertFalse(label.getText().toString().isEmpty());
        row.performClick();
        frames();
    }

    /** One second of frames: the drawer slides as the screen is drawn. */
    private void frames() {
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    @Test
    public void settingsFaqAndContactUsOpenTheirPages() {
        tap(R.id.menu_settings_layout);
        assertTrue(shown() instanceof SettingsFragment);
        tap(R.id.menu_faqs_layout);
        assertTrue(shown() instanceof PrivacyTermsFragment);
        tap(R.id.menu_contactus_layout);
        assertTrue(shown() instanceof FeedbackQuestionTempFragment);
    }

    @Test
    public void welcomeItemReplaysTheWelcomePages() {
        tap(R.id.menu_welcome_layout);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeViewController.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("displaywelcome", false));
    }

    @Test
    public void inviteAndEarnAsksAVisitorToSignUp() {
        tap(R.id.menu_inviteearn_layout);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
