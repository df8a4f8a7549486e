/*
 * Puts two InAppMessageClickListener instances on an alert dialog's buttons: one built with a
 * link, which opens it in a view intent when clicked, and one built with false, which starts
 * nothing.
 */
package com.alnoro.jallator.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InAppMessageClickListenerTest {

    @Test
    public void aServerButtonOpensItsLinkAndANonBlockingCancelOpensNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The positive listener is built with the link to open; the negative one with false.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("New version")
                .setPositiveButton("Update", new InAppMessageClickListener("https://example.com/update"))
                .setNegativeButton("Later", new InAppMessageClickListener(false))
                .create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so anything the click posted has happened before the
        // check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/update", opened.getDataString());

        // A button click dismisses the dialog, so it is shown again before the second button is
        // clicked.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // No activity was started by the negative button.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
