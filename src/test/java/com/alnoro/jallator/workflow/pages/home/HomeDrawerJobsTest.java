package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalrolix.fpfr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home drawer's items (bound by StartActivity) open what they name, about 500 ms after the tap. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerJobsTest {
    private StartActivity activity;

    @Before
    public void setUp() throws Exception {
        // A visitor: AccountManager keeps the signed-in account in a static field.
        java.lang.reflect.Field account = com.alnoro.jallator.info.AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        account.set(null, null);
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
