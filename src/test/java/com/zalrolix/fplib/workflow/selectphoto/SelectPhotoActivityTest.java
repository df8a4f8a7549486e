/*
 * Opens SelectPhotoActivity the way a host does, through SelectPhotoConstants.show with a
 * recording callback, and checks selection by mode. Single choice picks once and closes. Multi
 * choice toggles photos, and start over removes every selected one, including an id carried over
 * from an earlier session. The callback and the latest-selection record are static, so tearDown
 * clears both.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectPhotoActivityTest {
    /**
     * Log of callback events in call order; the multi-choice test compares it whole.
     */
    private final List<String> events = new ArrayList<>();

    private final SelectPhotoConstants.SelectPhotoCallback callback = new SelectPhotoConstants.SelectPhotoCallback() {
        @Override
        public SelectPhotoConstants.SelectResult checkSelectable(Photo photo) {
            // Only the id "big" is refused; every other photo is selectable.
            return "big".equals(photo.id) ? SelectPhotoConstants.SelectResult.CANNOT_SELECT
                    : SelectPhotoConstants.SelectResult.CAN_SELECT;
        }

        @Override
        public void onPhotoPicked(String itemPath, Photo photo, Album album, WDFaceResult faceResult) {
            events.add("picked " + photo.id + " from " + itemPath);
        }

        @Override
        public void onPhotoRemoved(Photo photo) {
            events.add("removed " + photo.id);
        }

        @Override
        public void onSelectFinished(Context context) {
            events.add("finished");
        }
    };

    @After
    public void tearDown() {
        SelectPhotoConstants.removeSelectPhotoPickerListener();
        com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider.clearLatestSelectInfo();
    }

    private static Photo photo(String id) {
        Photo photo = new Photo();
        photo.id = id;
        photo.path = "content://media/external/images/media/" + id;
        photo.from = Source.Local;
        return photo;
    }

    /**
     * Starts the picker from a plain host activity and builds the real activity from the intent
     * show() queued, so the picker runs with the callback that show() was given.
     */
    private SelectPhotoActivity open(SelectPhotoConstants.SelectMode mode) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectPhotoConstants.show(host, mode, null, false, false, true, callback);
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<SelectPhotoActivity> controller = Robolectric.buildActivity(SelectPhotoActivity.class, started);
        return controller.setup().get();
    }

    @Test
    public void singleChoicePickClosesPickerThroughTheHostHooks() {
        SelectPhotoActivity picker = open(SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE);
        // A refused photo produces no callback and leaves the picker open.
        picker.onPhotoTapped(photo("big"));
        assertTrue(events.isEmpty());
        assertFalse(picker.isFinishing());

        picker.onPhotoTapped(photo("7"));
        // For a Local photo the reported itemPath is "Local". The pick is logged before the
        // finish, and only then does the picker close.
        assertEquals("picked 7 from Local", events.get(0));
        assertEquals("finished", events.get(1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void multiChoiceTapAgainDeselectsAndStartOverDropsAll() {
        BaseGalleryProvider.addLatestSelect("9"); // picked when the picker was open before
        SelectPhotoActivity picker = open(SelectPhotoConstants.SelectMode.MODE_SELECTPHOTO);
        // The id seeded before opening counts as selected without being tapped.
        assertTrue(picker.isPhotoSelected(photo("9")));
        picker.onPhotoTapped(photo("1"));
        picker.onPhotoTapped(photo("2"));
        assertTrue(picker.isPhotoSelected(photo("1")));
        picker.onPhotoTapped(photo("1"));
        assertFalse(picker.isPhotoSelected(photo("1")));
        picker.onStartOver();
        // Across the deselect and the start over, the log gains removed 1, 2 and 9. The seeded 9
        // comes last even though it was selected first, and no pick is ever logged for it.
        assertEquals(List.of("picked 1 from Local", "picked 2 from Local", "removed 1", "removed 2", "removed 9"), events);
        assertTrue(BaseGalleryProvider.getLatestSelectIds().isEmpty());
        // Start over empties the selection but keeps the picker open.
        assertFalse(picker.isFinishing());
    }
}
