/*
 * Starts PhotoEditActivity with an intent carrying a photo, its edit metadata, a slot name and the
 * notReplacePhotoByEdit flag. The tests drive its PhotoEditFragment and read the result the
 * activity sets. Done must return the slot and the updated metadata, then finish. Replace either
 * reports back to the caller or, with the flag off, expands the activity's own panel, which back
 * collapses.
 */
package com.zalrolix.fplib.workflow.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalrolix.fplib.mode.WDPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoEditActivityTest {

    /**
     * Editing starts at rotate 270 and zoom 1.5, so one quarter turn must wrap past 360 while the
     * zoom is carried through unchanged.
     */
    private PhotoEditActivity open(boolean notReplacePhotoByEdit) {
        WDPhoto photo = new WDPhoto();
        photo.id = "front";
        photo.path = "file:///sdcard/a.jpg";
        photo.editInfo = new PhotoEditHelperBase.ImageMeta();
        photo.editInfo.rotate = 270;
        photo.editInfo.relativeZoom = 1.5f;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class);
        intent.putExtra("photo", photo);
        intent.putExtra("slot_name", "front");
        intent.putExtra("notReplacePhotoByEdit", notReplacePhotoByEdit);
        // setup() runs create, start and resume, so the editor fragment is attached before the
        // test looks for it.
        return Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
    }

    /**
     * Returns the first attached PhotoEditFragment; when there is none, the AssertionError names
     * the missing editor instead of a null pointer failing later.
     */
    private static PhotoEditFragment editor(PhotoEditActivity activity) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoEditFragment) {
                return (PhotoEditFragment) fragment;
            }
        }
        throw new AssertionError("no editor");
    }

    @Test
    public void doneGivesBackTheSlotsEditTurnedAQuarter() {
        PhotoEditActivity activity = open(true);
        editor(activity).rotate();
        editor(activity).done();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals("front", data.getStringExtra("slot_name"));
        assertFalse(data.getBooleanExtra("onReplacePhoto", true));
        PhotoEditHelperBase.ImageMeta meta = data.getParcelableExtra("photoeditinfo");
        // 270 plus a quarter turn is 360, which is expected back as 0.
        assertEquals(0f, meta.rotate, 0f);
        assertEquals(1.5f, meta.relativeZoom, 0f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replaceEitherAsksTheCallerOrOpensThePickerPanel() {
        PhotoEditActivity asking = open(true);
        editor(asking).replacePhoto();
        // The extra's default is false here and true in the done test, so each assertion fails if
        // the extra is missing.
        assertTrue(Shadows.shadowOf(asking).getResultIntent().getBooleanExtra("onReplacePhoto", false));

        PhotoEditActivity picking = open(false);
        editor(picking).replacePhoto();
        assertEquals(PhotoEditActivity.PanelState.EXPAND, picking.getPanelState());
        // While the panel is expanded, back only collapses it and the activity stays open.
        picking.onBackPressed();
        assertEquals(PhotoEditActivity.PanelState.COLLAPSE, picking.getPanelState());
        assertFalse(picking.isFinishing());
    }
}
