package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.jallator.PurpleRainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void launcherStartsUnderTheManifestsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PurpleRainApp);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}
