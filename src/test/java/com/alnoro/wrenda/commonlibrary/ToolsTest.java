/*
 * Runs the shared helper classes against fixed inputs under Robolectric, so Android calls such as
 * Color work without a device. Each test calls static helpers or singletons directly and checks
 * their return values. The temporary folder rule gives the zip and root tests real files on disk.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.SignatureHelper;
import com.alnoro.wrenda.commonlibrary.tools.convert.NumberUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils;
import com.alnoro.wrenda.commonlibrary.tools.root.RootCheckerAccess;
import com.alnoro.wrenda.commonlibrary.tools.zip.ZipUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The shared helpers' rules: colours, card numbers, text the printers take, server JSON, shapes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolsTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; the zip test checks its
     * root to prove nothing landed beside the unpack folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void coloursReadAndWriteTheServersHexForms() {
        // Six hex digits are read as red, green and blue with full opacity; the three-digit form
        // below doubles each digit, so f0c reads as ff00cc.
        assertEquals(Color.rgb(0x12, 0x34, 0x56), DeviceUtils.colorWithHexString("#123456"));
        assertEquals(Color.rgb(0xff, 0x00, 0xcc), DeviceUtils.colorWithHexString("f0c"));
        // With eight digits the first pair is alpha, so 80 gives a half-transparent colour instead
        // of being dropped.
        assertEquals(0x80112233, DeviceUtils.colorWithHexString("#80112233"));
        assertEquals("bad input is black", Color.BLACK, DeviceUtils.colorWithHexString("#12zz56"));
        // Writing a colour drops its alpha byte, so 0xFF123456 comes back as six digits.
        assertEquals("#123456", DeviceUtils.hexStringForColor(0xFF123456));
        // A dark blue background gets white text and bright yellow gets black.
        assertEquals(Color.WHITE, DeviceUtils.getTextColorByBgColor(Color.rgb(20, 20, 90)));
        assertEquals(Color.BLACK, DeviceUtils.getTextColorByBgColor(Color.YELLOW));
    }

    @Test
    public void cardNumbersPassOnlyTheLuhnCheck() {
        // Spaces are ignored; doubling every second digit from the right turns the leading 4 into
        // 8, the other seven doubled ones give 14 and the eight plain ones 8, for a sum of 30, a
        // multiple of ten.
        assertTrue(DeviceUtils.isValidLuhnCreditCard("4111 1111 1111 1111"));
        // Changing the last digit to 2 raises the sum to 31, which is not a multiple of ten.
        assertFalse(DeviceUtils.isValidLuhnCreditCard("4111 1111 1111 1112"));
        // Letters make the number invalid rather than being skipped like spaces.
        assertFalse(DeviceUtils.isValidLuhnCreditCard("4111-1111-abcd-1111"));
        // All zeros sum to 0, which satisfies the checksum alone, so this refusal shows the check
        // asks for more than the checksum.
        assertFalse(DeviceUtils.isValidLuhnCreditCard("0000"));
    }

    @Test
    public void captionTextLosesEmojiAndKeepsPolishLettersOnlyForPoland() {
        String text = "Za\u017C\u00F3\u0142\u0107 \uD83D\uDE00 caf\u00E9";
        assertTrue(DeviceUtils.isEmojiString(text));
        // With true only the emoji pair goes, which leaves its two surrounding spaces side by
        // side.
        assertEquals("Za\u017C\u00F3\u0142\u0107  caf\u00E9", DeviceUtils.removeIllegalCharactorEmoji(text, true));
        assertEquals("Za\u00F3  caf\u00E9", DeviceUtils.removeIllegalCharactorEmoji(text, false));
        assertFalse(DeviceUtils.isEmojiString("plain"));
    }

    @Test
    public void serverJsonIsReadLeniently() throws Exception {
        // The object mixes a string "1", a number 0, an unreadable "yes", a JSON null and a real
        // boolean, plus a slots object whose "note" entry is not an object.
        JSONObject json = new JSONObject("{\"a\":\"1\",\"b\":0,\"c\":\"yes\",\"d\":null,\"e\":true,"
                + "\"slots\":{\"s1\":{\"x\":1},\"note\":\"skip\",\"s2\":{\"x\":2}}}");
        // optBoolean accepts the string "1" as true and the number 0 as false, so numeric forms
        // from the server count as booleans.
        assertTrue(JsonSupport.optBoolean(json, "a", false));
        assertFalse(JsonSupport.optBoolean(json, "b", true));
        assertTrue("unreadable gives the fallback", JsonSupport.optBoolean(json, "c", true));
        // A JSON null counts as absent and gives the fallback, and optString below returns the
        // null fallback instead of the text "null".
        assertTrue(JsonSupport.optBoolean(json, "d", true));
        assertTrue(JsonSupport.optBoolean(json, "e", false));
        assertNull(JsonSupport.optString(json, "d", null));

        List<String> visited = new ArrayList<>();
        // iteratorJSON hands the callback only entries whose value is an object, so "note" is
        // skipped; each visit records the key followed by its x.
        JsonSupport.iteratorJSON(json.getJSONObject("slots"), (value, key) -> visited.add(key + value.optInt("x")));
        // Sorting removes any dependence on the order in which the JSON object yields its keys.
        java.util.Collections.sort(visited);
        assertEquals(java.util.Arrays.asList("s11", "s22"), visited);

        // Query values are URL-decoded, so %2C comes back as a comma.
        HashMap<String, String> params = DeviceUtils.urlGetParameters("https://x.example/p?products=mug%2Cpillow&from=drawer");
        assertEquals("mug,pillow", params.get("products"));
        assertEquals("drawer", params.get("from"));
        // An empty URL gives null rather than an empty map, so callers must check for null.
        assertNull(DeviceUtils.urlGetParameters(""));
    }

    @Test
    public void shapesAndNumbersFollowTheirTolerances() {
        // Width 1000 and height 960 still count as square while 900 does not, so the square band
        // has some tolerance; the absolute variant below has none and calls 1000 by 960 landscape.
        assertEquals(ImageUtils.ImageShape.SQUARE, ImageUtils.getImageShape(1000, 960));
        assertEquals(ImageUtils.ImageShape.LANDSCAPE, ImageUtils.getImageShape(1000, 900));
        assertEquals(ImageUtils.ImageShape.LANDSCAPE, ImageUtils.getImageAbsoluteShape(1000, 960));
        assertEquals(ImageUtils.ImageShape.PORTRAIT, ImageUtils.getImageShape(600, 1000));
        // 2.345 rounded to two places gives 2.35, so a trailing half rounds up.
        assertEquals(2.35, DeviceUtils.mathRound2Scale(2.345, 2), 0);
        // The result matches the smaller of the two ratios, 500/1000 = 0.5 against 800/1000 = 0.8,
        // so the content fits in both directions.
        assertEquals(0.5f, DeviceUtils.getScaleForFitCenter(500, 800, 1000, 1000), 0f);
        // A decimal string is truncated to 12 rather than rejected, while text that is not a
        // number gives 0.
        assertEquals(12, NumberUtils.stringToInt("12.7"));
        assertEquals(0f, NumberUtils.stringToFloat("abc"), 0f);
        // Title case lowercases everything after each word's first letter, so WORLD becomes World;
        // sentence case capitalises only after a full stop.
        assertEquals("Hello Big World", NumberUtils.titleCaseConversion("hello big WORLD"));
        assertEquals("Hello. Big world", NumberUtils.sentenceCasingConversion("hello. big WORLD"));
    }

    @Test
    public void theSignatureDependsOnTheValuesNotTheirOrder() {
        // LinkedHashMap keeps insertion order, so a and b differ only in the order their two
        // entries were added.
        Map<String, String> a = new LinkedHashMap<>();
        a.put("_device", "d1");
        a.put("_timestamp", "100");
        Map<String, String> b = new LinkedHashMap<>();
        b.put("_timestamp", "100");
        b.put("_device", "d1");
        // The same key and values in a different order give the same signature, so the helper
        // orders the entries itself.
        String sign = SignatureHelper.getInstance().sign(a, "key");
        assertEquals(sign, SignatureHelper.getInstance().sign(b, "key"));
        // Changing one value, or the key alone, changes the signature.
        b.put("_timestamp", "101");
        assertFalse(sign.equals(SignatureHelper.getInstance().sign(b, "key")));
        assertFalse(sign.equals(SignatureHelper.getInstance().sign(a, "other")));
    }

    @Test
    public void templateZipsUnpackButMayNotWriteOutsideTheirFolder() throws IOException {
        File good = tmp.newFile("good.zip");
        // try-with-resources closes the stream so the zip's central directory is written before
        // ZipFile reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(good))) {
            zip.putNextEntry(new ZipEntry("t/template.json"));
            zip.write("{}".getBytes());
        }
        File out = tmp.newFolder("out");
        // The entry's folder t is created under out as part of unpacking.
        ZipUtils.unZipFileToDir(new java.util.zip.ZipFile(good), out.getPath());
        assertTrue(new File(out, "t/template.json").exists());

        File evil = tmp.newFile("evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            // The .. entry would resolve to the temporary root, one level above out.
            zip.putNextEntry(new ZipEntry("../escaped.json"));
            zip.write("{}".getBytes());
        }
        try {
            // Unpacking must throw IOException, and the catch then checks that no file was written
            // beside out.
            ZipUtils.unZipFileToDir(new java.util.zip.ZipFile(evil), out.getPath());
            fail("an entry leaving the folder must be refused");
        } catch (IOException expected) {
            assertFalse(new File(tmp.getRoot(), "escaped.json").exists());
        }
    }

    @Test
    public void rootAndPermissionChecksNeedRealEvidence() throws IOException {
        // This path does not exist, so only the build tags can decide the first two checks.
        String missing = new File(tmp.getRoot(), "no-su").getPath();
        // release-keys with no su file reads as not rooted, while test-keys alone is enough to
        // report root.
        assertFalse(RootCheckerAccess.check(new String[]{missing}, "release-keys"));
        assertTrue(RootCheckerAccess.check(new String[]{missing}, "test-keys"));
        // An existing file at a listed path reports root even with null tags, so null tags must be
        // tolerated.
        assertTrue(RootCheckerAccess.check(new String[]{tmp.newFile("su").getPath()}, null));

        // 0 and -1 are the Android granted and denied codes; an empty result counts as not
        // granted.
        assertFalse("no answer is no grant", PermissionHelper.getInstance().isAllGranted(new int[0]));
        assertFalse(PermissionHelper.getInstance().isAllGranted(new int[]{0, -1}));
        assertTrue(PermissionHelper.getInstance().isAllGranted(new int[]{0, 0}));
    }
}
