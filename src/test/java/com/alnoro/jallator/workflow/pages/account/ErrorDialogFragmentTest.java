/*
 * Checks how ErrorDialogFragment behaves toward the activity it is shown in, using a plain
 * Application so that none of the app's own start-up runs. Each test builds a host activity with
 * Robolectric and shows the fragment through the show helper. It then inspects the resulting
 * AlertDialog: the message it displays, the fallback title used when none is given, the callback
 * to the host when the positive button is pressed, and the exception thrown for a host that is not
 * an ErrorDialogListener.
 */
package com.alnoro.jallator.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ErrorDialogFragmentTest {

    /**
     * A host that records the fragment passed to onDialogConfirmed, so a test can assert which
     * dialog reported the confirmation.
     */
    public static class HostActivity extends AppCompatActivity implements ErrorDialogFragment.ErrorDialogListener {
        DialogFragment confirmed;

        @Override
        public void onDialogConfirmed(DialogFragment dialog) {
            confirmed = dialog;
        }
    }

    /**
     * show only queues the fragment transaction. Idling the main looper commits it and creates the
     * dialog, and getDialog would return null before that.
     */
    private AlertDialog show(AppCompatActivity host, ErrorDialogFragment fragment) {
        fragment.show(host.getSupportFragmentManager(), "ErrorDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void okReportsTheConfirmationToTheHost() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("Unable to sign in", "Wrong password");
        AlertDialog dialog = show(host, fragment);

        assertTrue(dialog.isShowing());
        assertEquals("Wrong password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The click reaches the host only after the looper is idled again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragment, host.confirmed);
    }

    @Test
    public void withoutATitleTheCartErrorTitleIsUsed() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("Card declined");
        show(host, fragment);

        // The one-argument newInstance stores no title, so the title shown must come from the
        // cart-error fallback string.
        assertFalse(fragment.getArguments().containsKey("title"));
        TextView title = fragment.getDialog().findViewById(R.id.alertTitle);
        assertEquals(host.getString(R.string.DLG_TITLE_CART_ERROR), title.getText().toString());
    }

    @Test
    public void aHostThatIsNoListenerIsRefused() {
        // A bare AppCompatActivity does not implement ErrorDialogListener. The fragment throws
        // when it is attached during the idle inside show, so show never returns normally.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        try {
            show(host, ErrorDialogFragment.newInstance("x"));
            fail("attaching to a host without ErrorDialogListener must throw");
        } catch (ClassCastException expected) {
            assertTrue(expected.getMessage().contains("must implement ErrorDialogFragment"));
        }
    }
}
