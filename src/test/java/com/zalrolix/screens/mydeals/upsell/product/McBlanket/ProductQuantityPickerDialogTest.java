/*
 * Shows ProductQuantityPickerDialog in a bare activity with a maximum of 10 and a given starting
 * count, then checks that confirming reports a count only when it differs from the starting one.
 * The application is set to plain Application, so the manifest's application class is not used.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProductQuantityPickerDialogTest {

    /**
     * Arguments are ("p1", "Blanket", 10, opensWith), and the 10 becomes the picker's maximum. The
     * pending transaction is run and the looper idled so the dialog's view exists before
     * requireView is called.
     */
    private static ProductQuantityPickerDialog show(ArrayList<String> picked, int opensWith) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ProductQuantityPickerDialog dialog = ProductQuantityPickerDialog.newInstance("p1", "Blanket", 10, opensWith);
        dialog.setOnQuantityPickedListener(picked::add);
        dialog.show(activity.getSupportFragmentManager(), "picker");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void aNewCountIsReportedAndTheSameCountIsNot() {
        ArrayList<String> picked = new ArrayList<>();
        ProductQuantityPickerDialog dialog = show(picked, 2);
        // Confirming at the starting count reports nothing.
        dialog.onConfirm();
        assertTrue(picked.isEmpty());

        dialog = show(picked, 2);
        NumberPicker picker = findPicker(dialog);
        assertEquals(10, picker.getMaxValue());
        picker.setValue(5);
        // Calling setValue from code does not fire the change listener, so the test calls it
        // through the shadow with the old value 2 and the new value 5.
        Shadows.shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 5);
        dialog.onConfirm();
        // The listener receives the count as a string, so the list reads "[5]".
        assertEquals("[5]", picked.toString());
    }

    private static NumberPicker findPicker(ProductQuantityPickerDialog dialog) {
        return findPicker((android.view.ViewGroup) dialog.requireView());
    }

    /**
     * Searches depth-first for the first NumberPicker in the tree, or returns null when there is
     * none.
     */
    private static NumberPicker findPicker(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof NumberPicker) {
                return (NumberPicker) child;
            }
            if (child instanceof android.view.ViewGroup) {
                NumberPicker found = findPicker((android.view.ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
