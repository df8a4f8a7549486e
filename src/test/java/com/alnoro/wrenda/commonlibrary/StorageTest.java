/*
 * Checks three kinds of on-device storage under the test application. Installation's install id is
 * created on first read, kept until reset, and can be overwritten from outside. SecurePreferences
 * hides both keys and values in the underlying shared preferences and yields nothing to a
 * different key. FileStorage and JsonFileUtils round-trip objects and JSON through files and
 * return null when a file is missing or damaged.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.database.FileStorage;
import com.alnoro.wrenda.commonlibrary.database.JsonFileUtils;
import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** What the library keeps on the device: the install id, encrypted preferences, cached files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theInstallIdStaysUntilItIsReset() {
        // Writing an empty id leaves no id stored, and checkOldIdExisted then reports that empty
        // value.
        Installation.writeInstalledId("");
        assertEquals("", Installation.checkOldIdExisted());
        // The first read creates a 36-character id, and later reads return the same one.
        String id = Installation.getInstalledId();
        assertEquals(36, id.length());
        assertEquals(id, Installation.getInstalledId());
        assertEquals(id, Installation.checkOldIdExisted());

        Installation.writeInstalledId("");
        // Resetting makes the next read create a new id.
        assertNotEquals(id, Installation.getInstalledId());
        // An id written with the extra false argument is returned as is.
        Installation.writeInstalledId("from-sibling-app", false);
        assertEquals("from-sibling-app", Installation.getInstalledId());
    }

    @Test
    public void securePreferencesHideValuesAndNeedTheirKey() {
        // Runs the same checks once for each value of the last constructor flag, each time in its
        // own preferences file.
        for (boolean rc4 : new boolean[]{false, true}) {
            SecurePreferences prefs = new SecurePreferences(context, "sp" + rc4, "secret", true, rc4);
            prefs.putString("price_table", "{\"4x6\":19}");
            assertEquals("{\"4x6\":19}", prefs.getString("price_table", null));
            // Reads the underlying shared preferences directly to see what is really written to
            // disk.
            String raw = context.getSharedPreferences("sp" + rc4, Context.MODE_PRIVATE).getAll().toString();
            assertFalse("stored neither in clear nor under its name", raw.contains("4x6") || raw.contains("price_table"));

            // Opening the same file with another key must not reveal the value, so the default
            // comes back.
            SecurePreferences otherKey = new SecurePreferences(context, "sp" + rc4, "another", false, rc4);
            assertEquals("fallback", otherKey.getString("price_table", "fallback"));
            prefs.remove("price_table");
            assertNull(prefs.getString("price_table", null));
        }
    }

    @Test
    public void filesReadBackAndDamagedOnesGiveNull() throws Exception {
        HashMap<String, Boolean> results = new HashMap<>();
        results.put("mug", true);
        assertTrue(FileStorage.saveSerializableObjectToFile(context, results, "cart_upselling_data"));
        assertEquals(results, FileStorage.readSerializableObjectFromFile(context, "cart_upselling_data"));
        assertTrue(FileStorage.deleteFile(context, "cart_upselling_data"));
        assertNull(FileStorage.readSerializableObjectFromFile(context, "cart_upselling_data"));
        // Bytes that are not a serialized object, written straight into the files directory, must
        // make the read return null rather than throw.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "order_list"))) {
            out.write("not serialized".getBytes());
        }
        assertNull(FileStorage.readSerializableObjectFromFile(context, "order_list"));

        // The path lies in a "carts" folder under the cache directory.
        String path = new File(context.getCacheDir(), "carts/item1.json").getPath();
        assertTrue(JsonFileUtils.saveJSONToFile(path, new JSONObject().put("qty", 3)));
        assertEquals(3, JsonFileUtils.getJSONFormFile(path).getInt("qty"));
        // A missing file gives null.
        assertNull(JsonFileUtils.getJSONFormFile(path + ".missing"));
    }
}
