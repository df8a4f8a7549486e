/*
 * Starts the dialog screen through the launcher helper from a plain host activity, then builds
 * that screen from the intent the host started and checks that it shows the given title and
 * message and closes on OK.
 */
package com.alnoro.jallator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyDialogActivityTest {

    @Test
    public void startDialogActivityShowsTheMessageAndOkCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DialogLauncherKt.startDialogActivity(host, "Sorry", "The order could not be sent.");

        // Robolectric records the start instead of running it, so this is the exact intent the
        // launcher built.
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(MyDialogActivity.class.getName(), started.getComponent().getClassName());

        // Building the dialog from the recorded intent hands it whatever the launcher put in that
        // intent.
        MyDialogActivity dialog = Robolectric.buildActivity(MyDialogActivity.class, started).setup().get();
        // The first child of the content frame is the root of the layout the dialog set.
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sorry", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("The order could not be sent.", ((TextView) content.findViewById(R.id.message)).getText().toString());

        content.findViewById(R.id.bt_ok).performClick();
        // isFinishing turns true once the activity has called finish.
        assertTrue(dialog.isFinishing());
    }
}
