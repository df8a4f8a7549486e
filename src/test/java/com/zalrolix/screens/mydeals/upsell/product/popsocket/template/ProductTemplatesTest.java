/*
 * Tests three template stores fed from JSON: the pop socket template manager, the mask template
 * parser and manager, and the blanket price catalog. Each test loads JSON into a singleton or
 * static store and then reads templates, slots or prices back, including the null answers for
 * names, ids or sizes that were never loaded.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProductTemplatesTest {

    @Test
    public void popSocketTemplatesAreReplacedAndPlaceTheirSlots() throws Exception {
        PopSocketTemplateManager manager = PopSocketTemplateManager.getInstance();
        // Loading a second object replaces the first set instead of merging with it, so "old" is
        // gone afterwards.
        manager.setTemplates(new JSONObject("{\"old\":{}}"));
        manager.setTemplates(new JSONObject("{\"grip\":{\"slots\":{\"front\":{\"x_ratio\":0.5,\"y_ratio\":-0.25}}}}"));

        assertNull(manager.getTemplate("old"));
        PopSocketTemplate grip = manager.getTemplate("grip");
        assertEquals("grip", grip.getName());
        // A zero delta makes these float comparisons exact; negative ratios are kept as given.
        assertEquals(0.5f, grip.getSlot("front").xRatio, 0f);
        assertEquals(-0.25f, grip.getSlot("front").yRatio, 0f);
        // An unknown slot sits at the centre rather than failing the placement.
        assertEquals(0f, grip.getSlot("back").xRatio, 0f);
    }

    @Test
    public void maskTemplatesStayWhenTheJsonHasNoMasks() throws Exception {
        // "bad" maps to a number, not an object, so it yields no template while "m1" does.
        MaskTemplateParser.parseMaskJSON(new JSONObject("{\"mask\":{\"m1\":{},\"bad\":1}}"));
        // JSON without a "mask" key leaves the templates loaded above in place.
        MaskTemplateParser.parseMaskJSON(new JSONObject("{\"popsocket\":{}}"));

        assertNotNull(MaskTemplateManager.getMaskTemplate("m1"));
        assertNull(MaskTemplateManager.getMaskTemplate("bad"));
        assertNull(MaskTemplateManager.getMaskTemplate(null));
    }

    @Test
    public void blanketDesignsArePricedByNameAndSize() throws Exception {
        BlanketPriceCatalog catalog = BlanketPriceCatalog.getInstance();
        catalog.setTemplates(new JSONObject("{\"d1\":{\"name\":\"Sherpa\",\"sizes\":{"
                + "\"50x60\":{\"key\":\"sherpa_50\",\"slots\":{\"a\":{\"x_ratio\":-0.5}}},"
                + "\"60x80\":{\"key\":\"sherpa_60\"}}}}"));

        // Prices are found by design name and width by height, templates by design id and size; a
        // size or id not in the JSON gives null.
        assertEquals("sherpa_60", catalog.findPrice("Sherpa", 60, 80).getKey());
        assertEquals(-0.5f, catalog.getTemplate("d1", 50, 60).getSlot("a").xRatio, 0f);
        assertEquals("Sherpa", catalog.getDesign("d1").getName());
        assertNull(catalog.findPrice("Sherpa", 70, 90));
        assertNull(catalog.getTemplate("d2", 50, 60));
    }
}
