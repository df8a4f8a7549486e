/*
 * Checks the default photo bundle template from the registry: its portrait and landscape slot
 * lists hold the same slot names in the same order, the 8x10 slot comes first, each slot's offset
 * plus size stays inside the unit square, and an unknown size or template id gives null.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoBundleTemplateTest {

    @Test
    public void defaultBundleNamesItsSlotsBySizeInBothOrientations() {
        PhotoBundleSource source = PhotoBundleTemplateRegistry.getInstance().getTemplate("default_template_id");
        ArrayList<PhotoBundleTemplateSlot> portrait = source.getSlots(PhotoBundleSource.PhotoBundleSourceType.Portrait);
        ArrayList<PhotoBundleTemplateSlot> landscape = source.getSlots(PhotoBundleSource.PhotoBundleSourceType.Landscape);

        // The 8x10 comes first: the fragment fills the other slots from its photo.
        assertEquals(source.getSlot("8x10"), portrait.get(0).slotName);
        assertEquals(portrait.size(), landscape.size());
        for (int i = 0; i < portrait.size(); i++) {
            assertEquals(portrait.get(i).slotName, landscape.get(i).slotName);
            PhotoBundleTemplateSlot slot = portrait.get(i);
            // With offsetX 0.6 a widthRatio of up to 0.4 passes, while 0.5 would run past the
            // right edge.
            assertTrue(slot.offsetX + slot.widthRatio <= 1f && slot.offsetY + slot.heightRatio <= 1f);
        }
        assertNull(source.getSlot("20x30"));
        assertNull(PhotoBundleTemplateRegistry.getInstance().getTemplate("unknown"));
    }
}
