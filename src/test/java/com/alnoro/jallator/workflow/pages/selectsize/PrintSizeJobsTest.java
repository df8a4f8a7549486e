/*
 * Drives the size-selection screen under Robolectric, using photos that the base class puts in the
 * cart. One test picks a size and a count for the second photo, then follows Continue through the
 * upload screen to the cart. The other continues with a zero-count photo and answers the warning.
 * The activity-manager shadow lets the size bar read a configuration, and sizeTab finds a size's
 * tab by matching its holder's position against the bar's keys. After each click that posts work
 * to the main looper, the test idles it so dialogs and fragments exist before they are looked up.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartTestBase;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;

/**
 * Choosing print sizes and counts for the cart's photos, then their upload before the cart opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class PrintSizeJobsTest extends CartTestBase {

    /**
     * The size bar reads the system font scale from the activity manager's configuration, which
     * a device has and Robolectric's stand-in manager answers with null.
     */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    public static class SystemConfiguration {
        /**
         * Robolectric calls this in place of the hidden class's static getDefault while this
         * shadow is configured, so lookups of the manager in these tests get the proxy below.
         */
        @Implementation
        protected static Object getDefault() throws ClassNotFoundException {
            // The interface is loaded by name because it is not among the SDK's public classes; if
            // it cannot be found, ClassNotFoundException propagates out of the shadow.
            Class<?> manager = Class.forName("android.app.IActivityManager");
            // The proxy answers getConfiguration with a new default Configuration, whose font
            // scale the bar reads, and answers every other method with null, so a method with a
            // primitive return type called through it would throw on unboxing.
            return Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[]{manager},
                    (proxy, method, args) -> method.getName().equals("getConfiguration") ? new Configuration() : null);
        }
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first match; it returns null when no tab matches, so chaining performClick onto
     * an unknown key throws a NullPointerException.
     */
    public static View sizeTab(View view, String sizeKey, SizesViewBar bar) {
        // A view is a tab only when its tag is a SizeTabHolder; the holder's position indexes
        // sizeTypeKeys, so with keys 4x6, 5x7 a holder at position 1 matches "5x7".
        if (view.getTag() instanceof SizesViewBar.SizeTabHolder
                && bar.sizeTypeKeys.get(((SizesViewBar.SizeTabHolder) view.getTag()).position).equals(sizeKey)) {
            return view;
        }
        // A non-group view that is not a tab ends that branch with null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = sizeTab(((ViewGroup) view).getChildAt(i), sizeKey, bar);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSizeAndCountArePickedForEachPhotoThenThePhotosUpload() throws Exception {
        // Both photos start with one 4x6 print; the second is kept so its counts can be checked
        // after the picker.
        addPhoto("p1", "4x6", 1);
        Cart.CartItem second = addPhoto("p2", "4x6", 1);
        SelectSizeActivity sizes = Robolectric.buildActivity(SelectSizeActivity.class).setup().get();
        // Next moves from the first photo to the second, which the photo info text confirms.
        sizes.findViewById(R.id.selectsize_next).performClick();
        assertEquals("Photo 2 of 2", ((TextView) sizes.findViewById(R.id.selectsize_photo_info)).getText().toString());

        // The bar is the first child of its container and is also the root of the tab search.
        SizesViewBar bar = (SizesViewBar) ((ViewGroup) sizes.findViewById(R.id.selectsize_bar_container)).getChildAt(0);
        sizeTab(bar, "5x7", bar).performClick();
        // Idling runs the posted work that adds the quantity picker fragment, which the tag lookup
        // below needs.
        shadowOf(Looper.getMainLooper()).idle();
        QuantityPickerDialog picker = (QuantityPickerDialog) sizes.getSupportFragmentManager().findFragmentByTag("QuantityPickerDialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // The picker starts at one print.
        dialog.findViewById(R.id.increment).performClick();
        // Increment once, then the positive button: 1 + 1 = 2 prints of 5x7 for the second photo,
        // which getCount and the counts label both show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, second.getCount("5x7"));
        assertTrue(((TextView) sizes.findViewById(R.id.selectsize_counts)).getText().toString().contains(": 2"));

        // Not uploaded yet: Continue goes to the upload progress, which opens the cart once the
        // backend has every photo.
        sizes.findViewById(R.id.selectsize_continue).performClick();
        // getNextStartedActivity removes the recorded intent, so it is read once and reused to
        // build the upload screen.
        Intent next = shadowOf(sizes).getNextStartedActivity();
        assertEquals(FBYUploadingProgressActivity.class.getName(), next.getComponent().getClassName());
        // Local photos upload only from mounted storage, as a device's is.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FBYUploadingProgressActivity upload = Robolectric.buildActivity(FBYUploadingProgressActivity.class, next).setup().get();
        // peekNextStartedActivity leaves the intent in place so the assertion below can still take
        // it with getNextStartedActivity.
        waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        // Once the upload has finished, the cart reports that it is ready for upsell.
        assertTrue(Cart.getInstance().isUpsellReady());
    }

    @Test
    public void continuingWithAPhotoWithoutPrintsAsksToReviewItOrCheckOutTheOthers() throws Exception {
        // The middle photo has zero prints, which is what Continue checks for.
        addPhoto("p1", "4x6", 1);
        addPhoto("p2", "4x6", 0);
        addPhoto("p3", "4x6", 2);
        SelectSizeActivity sizes = Robolectric.buildActivity(SelectSizeActivity.class).setup().get();
        sizes.findViewById(R.id.selectsize_continue).performClick();
        // Idling lets the warning dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NoQuantityAlertDialog warning = (NoQuantityAlertDialog) sizes.getSupportFragmentManager().findFragmentByTag("NoQuantityAlertDialog");
        // No screen is started while the warning is showing.
        assertEquals(null, shadowOf(sizes).getNextStartedActivity());

        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Photo 2 of 3", ((TextView) sizes.findViewById(R.id.selectsize_photo_info)).getText().toString());
    }
}
