/*
 * Checks the shared MDCart with two local photos. Only one photo gets a print count, and the cart
 * JSON for normal prints is read back through org.json. Removing the counted item must delete its
 * cached file, drop it from lookup and leave an empty items list. The cart is a singleton, so
 * tearDown empties it after each test.
 */
package com.zalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The deals cart: its photos, their print counts, and the items JSON the checkout sends. */
@RunWith(RobolectricTestRunner.class)
public class MDCartTest {

    @After
    public void tearDown() {
        MDCart.getInstance().clearCart();
    }

    /**
     * Adds a local photo whose content URI is built from the id, so each id gets its own path, and
     * returns the item the cart created for it.
     */
    private static MDCart.MDCartItem add(String id) {
        Photo photo = new Photo();
        photo.id = id;
        photo.path = "content://media/external/images/media/" + id;
        photo.from = Source.Local;
        photo.tag_orientation = 0;
        return MDCart.getInstance().addPhotoCartItem(photo.path, null, photo.path, photo, false);
    }

    @Test
    public void printsWithACountAreSentUnderServerSizeKeysAndARemovedPhotoLeavesNoFile() throws Exception {
        MDCart.MDCartItem counted = add("31");
        counted.setCount("4×6", 2);
        add("32"); // picked but given no prints

        // Serializing and reparsing reads the JSON text that would be sent, not the cart's
        // in-memory objects.
        JSONArray items = new JSONObject(MDCart.getInstance().buildCartJson(ProductType.NORMAL_PRINT).toJSONString())
                .getJSONArray("items");
        assertEquals("an item without prints is not sent", 1, items.length());
        JSONObject sent = items.getJSONObject(0);
        assertEquals(counted.getItemId(), sent.getString("itemID"));
        // The count was set under "4×6" (multiplication sign) and is expected under "4x6" (letter
        // x), with count 2.
        assertEquals(2, sent.getJSONObject("sizes").getJSONObject("4x6").getInt("count"));
        assertEquals("orientation 0 goes as 1", 1, sent.getInt("client_ori"));
        assertEquals("local", sent.getString("itemSource"));

        File saved = new File(MDCart.getCartCachePath(org.robolectric.RuntimeEnvironment.getApplication(), counted.getItemId()));
        assertTrue(saved.exists());
        assertTrue(MDCart.getInstance().removeCartItem(counted));
        assertFalse(saved.exists());
        assertNull(MDCart.getInstance().findItemById(counted.getItemId()));
        // Photo 32 is still in the cart but has no prints, so nothing is sent.
        assertEquals(0, new JSONObject(MDCart.getInstance().buildCartJson(ProductType.NORMAL_PRINT).toJSONString())
                .getJSONArray("items").length());
    }
}
