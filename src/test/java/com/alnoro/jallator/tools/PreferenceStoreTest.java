/*
 * Writes values into a PreferenceStore backed by a named preferences file, using several setter
 * names, and reads each back through a getter. It checks that reading a key as the wrong type
 * returns the supplied default and that remove makes contains report false.
 */
package com.alnoro.jallator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {

    @Test
    public void valuesReadBackUnderEveryNameAndAWrongTypeGivesTheDefault() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication(), "test_prefs");
        store.put("order_pending_upsell", true);
        store.setLong("request_time_stamp", 42L);
        store.saveInt("PrivacyTerms_page_number", 2);
        // The test expects markShown to store a boolean that getBool later reads back as true
        // under the same key.
        store.markShown("photo_reminder_had_show");

        assertTrue(store.get("order_pending_upsell", false));
        assertEquals(42L, store.getLong("request_time_stamp", -1L));
        assertEquals(2, store.getInt("PrivacyTerms_page_number", 0));
        assertTrue(store.getBool("photo_reminder_had_show", false));

        // A key written as a boolean read as a string falls back instead of throwing.
        assertEquals("none", store.getString("order_pending_upsell", "none"));

        // After remove the key must be absent, not merely reset to a default value.
        store.remove("order_pending_upsell");
        assertFalse(store.contains("order_pending_upsell"));
    }
}
