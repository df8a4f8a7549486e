package com.alnoro.jallator.workflow.pages.homeAnimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The home animator page StartActivity shows for the running promotion, and what its tap opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeAnimatorJobsTest {
    @After
    public void tearDown() {
        McActivityManager.getInstance().setMenuModel(null);
    }

    @Test
    public void aShamrockPromotionShowsTheShamrockHomeWhoseTapFollowsThePromotionsLink() throws Exception {
        PreferenceStore.instance().putBoolean("welcome_done", true);
        // The promotion as MergeApiClient hands it over from the server's menu data.
        McActivityManager.getInstance().setMenuModel(new JSONObject()
                .put("activity_name", "shamrock_exp_1903").put("deeplink_url", "fpapp://open?jump=signup"));

        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(String.valueOf(shown), shown instanceof HomeShamrockFragment);

        // The tap is taken once the home animation has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shown.requireView().findViewById(R.id.animator_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("SelectPage", -1));
    }

    @Test
    public void aGiftCardPromotionShowsTheGiftCardHomeThroughItsAnimation() throws Exception {
        PreferenceStore.instance().putBoolean("welcome_done", true);
        PreferenceStore.instance().putBoolean("is_welcome_finished", true);
        McActivityManager.getInstance().setMenuModel(new JSONObject()
                .put("activity_name", "mcgiftcard").put("deeplink_url", "fpapp://open?jump=signup"));

        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(String.valueOf(shown), shown instanceof HomeMcGiftCardFragment);
        assertTrue(shown.requireView().findViewById(R.id.img_giftcard).getWidth() > 0);
    }
}
