/*
 * Robolectric tests that read the dynamic-template model classes from JSON. They cover a photo
 * slot written with toJson and read back, a slot layout built from an overlay plus a template's
 * id, version and path prefix, and the upsell screen config split into named screen styles,
 * banner, call-to-action and menus. Each test builds its input in memory, so the tests share no
 * state.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlotTemplatesTest {

    @Test
    public void savedPhotoSlotReadsBackAndANamelessOneIsDropped() throws Exception {
        DynamicPhotoSlot slot = new DynamicPhotoSlot();
        slot.name = "front";
        slot.x = 0.25f;
        slot.width = 0.5f;
        slot.cornerRadii = new float[]{4, 4, 0, 0};
        slot.replaceable = false;

        // The slot is written to a string and parsed again, so the reading constructor gets a new
        // object rather than the one toJson returned.
        DynamicPhotoSlot read = new DynamicPhotoSlot(new JSONObject(slot.toJson().toString()));
        assertEquals("front", read.name);
        assertEquals(0.25f, read.x, 0f);
        assertEquals(0.5f, read.width, 0f);
        assertArrayEquals(new float[]{4, 4, 0, 0}, read.cornerRadii, 0f);
        assertFalse(read.replaceable);

        // A slot whose name was never set writes nothing: toJson returns null.
        assertNull(new DynamicPhotoSlot().toJson());
    }

    @Test
    public void utdOverlayKeepsItsBackgroundUnderTheTemplateFolder() throws Exception {
        JSONObject overlay = new JSONObject("{\"id\":\"portrait\",\"width\":300,\"height\":400,"
                + "\"background\":\"bg.png\",\"shapes\":[{\"x\":10,\"y\":20,\"w\":100,\"h\":50,\"slot_names\":[\"a\"]}]}");
        // The background path is the prefix, "utd", the template id, its version and the file
        // name: "p" + "/utd/" + "t1" + "/" + "2" + "/bg.png".
        SlotLayout layout = SlotLayout.fromJson(overlay, new JSONObject("{\"id\":\"t1\",\"ver\":\"2\"}"), "p");

        assertEquals("p/utd/t1/2/bg.png", layout.background);
        // Without a frame the layout fills the canvas.
        assertEquals(300f, layout.right, 0f);
        assertEquals(400f, layout.bottom, 0f);
        SlotLayout.TemplateShape shape = (SlotLayout.TemplateShape) layout.elements.get(0);
        // A shape's right edge is its x plus its w: 10 + 100 = 110.
        assertEquals(110f, shape.bounds.right, 0f);
        assertEquals("a", shape.slotNames.get(0));
    }

    @Test
    public void screenConfigReadsStylesBannersAndMenus() throws Exception {
        UpsellScreenConfig config = new UpsellScreenConfig(new JSONObject("{"
                + "\"banner\":{\"show\":true,\"pca_design_banner\":\"https://x/banner_{platform}.png\"},"
                + "\"qty_picker\":{\"index\":2},"
                + "\"menus\":{\"font_menu\":{\"enabled\":true},\"color_menu\":{}}}"));

        // The {platform} placeholder in the banner URL reads back as "android".
        assertEquals("https://x/banner_android.png", config.banner.bannerUrl);
        assertTrue(config.banner.show);
        // Every top-level key is a screen style, the deprecated ones included.
        assertEquals(2, config.screensByName.get("qty_picker").index);
        // The banner entry has no index key, so its style reads -1.
        assertEquals(-1, config.screensByName.get("banner").index);
        assertNull(config.ctaButton);
        assertTrue(config.menus.get("font_menu").enabled);
        // An empty menu object reads as disabled.
        assertFalse(config.menus.get("color_menu").enabled);
    }

    @Test
    public void aScreenConfigWithANumberOrTextEntryStillReadsItsStyles() throws Exception {
        // "version" is a number and "title" is a string, not objects, yet the rest of the config
        // still parses.
        UpsellScreenConfig config = new UpsellScreenConfig(new JSONObject("{\"version\":2,\"title\":\"Welcome\","
                + "\"cta_button\":{\"show\":true,\"text\":\"Add\"}}"));

        assertEquals("Add", config.ctaButton.text);
        assertEquals("Add", config.screensByName.get("cta_button").text);
        // The title style stays null because its value is text, not an object.
        assertNull(config.title);
        assertFalse(config.screensByName.containsKey("version"));
    }
}
