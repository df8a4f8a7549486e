/*
 * Builds a print cart, drops it from memory and launches StartActivity, then checks that the cart
 * comes back with the same id, its items in the order they were added, their counts, their photo
 * URIs and a saved face. A second test restores a reordered cart from server-style JSON and checks
 * that it too survives a relaunch. The cart is emptied and the account signed out before each
 * test, and the cart is emptied after.
 */
package com.alnoro.jallator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.json.JSONObject;
import org.junit.Before;
import com.alnoro.jallator.info.AccountManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The print cart left at the last run comes back when the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {

    @Before
    public void signedOutWithAnEmptyCart() {
        // other test classes may leave a signed-in account or cart items behind
        if (AccountManager.hasLogin()) {
            AccountManager.logoutByUser();
        }
        Cart.getInstance().resetCart();
    }

    @After
    public void tearDown() {
        // Empties the restored cart, so the next test does not start with these items.
        Cart.getInstance().resetCart();
    }

    /**
     * Each call makes a new local photo with the same id, path and size, so the three calls per
     * item agree.
     */
    private static Photo photo(String id) {
        Photo photo = new Photo();
        photo.id = id;
        photo.path = "content://media/external/images/media/" + id;
        photo.from = Source.Local;
        photo.width = 1600;
        photo.height = 1200;
        return photo;
    }

    @Test
    public void launchRestoresTheCartsPhotosAndCountsInPickOrder() throws Exception {
        LocaleManager.sharedManager().detectRegion(); // the last run chose the country
        Cart cart = Cart.getInstance();
        String cartId = cart.getCartId();
        Cart.CartItem first = cart.addPrintPhoto(photo("21").path, null, photo("21").path, photo("21"));
        // A short pause between adds, so the three items are added at different moments.
        Thread.sleep(5);
        Cart.CartItem second = cart.addPrintPhoto(photo("22").path, null, photo("22").path, photo("22"));
        // The first size offered for the first item; the second item gets a count of 3 in that
        // size.
        String size = first.getSizes().get(0);
        second.setSizeCountAndAdd(size, 3, true);
        // the picker's face result for a photo (MDBaseUpsellFragment keeps it so)
        FaceDetector.getInstance().saveFacesDataToPhotoItem(new WDFaceResult(
                List.of(new WDFace(0.25f, 0.5f, 0.1f, 0.9f))), photo("23"));
        Thread.sleep(5);
        cart.addPrintPhotoItem(photo("23").path, null, photo("23").path, photo("23"), false);

        // With the cart gone from memory, only the launch below can bring it back.
        Cart.CartRegistry.resetCurrentCart(); // the process ends: nothing is left in memory
        Robolectric.buildActivity(StartActivity.class).setup();

        Cart restored = Cart.getInstance();
        assertEquals(cartId, restored.getCartId());
        List<String> ids = new ArrayList<>();
        for (Cart.CartItem item : restored.getItems()) {
            ids.add(item.getItemId());
        }
        assertEquals(first.getItemId(), ids.get(0));
        assertEquals(second.getItemId(), ids.get(1));
        assertEquals(3, restored.findItemById(second.getItemId()).getCount(size));
        assertEquals("content://media/external/images/media/22", restored.findItemById(second.getItemId()).getUri());

        // The third item is photo 23's; 0.25 is the first value the WDFace was built with.
        Cart.CartItem withFace = restored.getItems().get(2);
        assertEquals("the face found in the photo comes back with its item", 0.25, withFace.getFaceX(), 1e-6);
        assertEquals(1, withFace.getFaces().size());

        // Restoring again while the cart is already in memory must not add the items a second
        // time.
        SessionController.sharedController().restoreSession();
        assertEquals("a second restore adds nothing twice", 3, Cart.getInstance().getItems().size());
    }

    @Test
    public void aCartOrderedAgainComesBackWithEachOfItsPhotosAndCounts() throws Exception {
        LocaleManager.sharedManager().detectRegion(); // the last run chose the country
        // The cart of an order as the server gives it back for ordering again; OrderNavigator.reorder
        // restores it so.
        assertTrue(Cart.getInstance().restoreReorder(new JSONObject("{\"cartID\":\"REORDER-CART\",\"items\":["
                + "{\"itemID\":\"31\",\"guid\":\"G31\",\"itemSource\":\"local\",\"sizes\":{\"4x6\":{\"count\":2}}},"
                + "{\"itemID\":\"32\",\"guid\":\"G32\",\"itemSource\":\"local\",\"sizes\":{\"5x7\":{\"count\":1}}}]}")));

        Cart.CartRegistry.resetCurrentCart(); // the process ends: nothing is left in memory
        Robolectric.buildActivity(StartActivity.class).setup();

        Cart restored = Cart.getInstance();
        assertEquals("REORDER-CART", restored.getCartId());
        assertEquals(2, restored.getItems().size());
        assertEquals(2, restored.findItemById("31").getCount("4x6"));
        // The guid from the JSON is kept in the item's sync info.
        assertEquals("G32", restored.findItemById("32").getSyncInfo().guid);
        assertEquals(1, restored.findItemById("32").getCount("5x7"));
    }
}
