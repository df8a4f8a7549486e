/*
 * Checks BaseApplication's deferred start of screens by calling its lifecycle hooks directly
 * instead of moving real activities. While the app is stopped, startOrPendIntent holds intents,
 * and only the last one held is started once onAppStarted runs. In the foreground it starts at
 * once.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.data.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A screen asked for while the app is in the background opens when the app comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class BaseApplicationTest {

    @Test
    public void anIntentWaitsForTheForegroundAndOnlyTheLastOneOpens() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The activity is built but not set up; it only serves as the context whose shadow records
        // starts.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        app.onAppStopped();

        BaseApplication.startOrPendIntent(activity, new Intent("first"));
        BaseApplication.startOrPendIntent(activity, new Intent("second"));
        // Nothing starts while the app is stopped.
        assertNull(shadowOf(activity).getNextStartedActivity());

        app.onAppStarted();
        assertEquals("second", shadowOf(activity).getNextStartedActivity().getAction());
        // The first intent was dropped, so exactly one start came out.
        assertNull(shadowOf(activity).getNextStartedActivity());

        BaseApplication.startOrPendIntent(activity, new Intent("now"));
        assertNotNull("in the foreground it opens at once", shadowOf(activity).getNextStartedActivity());
    }
}
