package com.alnoro.jallator;

import static org.junit.Assert.assertEquals;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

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

    @After
    public void tearDown() {
        Cart.getInstance().resetCart();
    }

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
        Thread.sleep(5);
        Cart.CartItem second = cart.addPrintPhoto(photo("22").path, null, photo("22").path, photo("22"));
        String size = first.getSizes().get(0);
        second.setSizeCountAndAdd(size, 3, true);

        Cart.CartRegistry.resetCurrentCart(); // the process ends: nothing is left in memory
        Robolectric.buildActivity(StartActivity.class).setup();

        Cart restored = Cart.getInstance();
        assertEquals(cartId, restored.getCartId());
        List<String> ids = new ArrayList<>();
        for (Cart.CartItem item : restored.getItems()) {
            ids.add(item.getItemId());
        }
        assertEquals(List.of(first.getItemId(), second.getItemId()), ids);
        assertEquals(3, restored.findItemById(second.getItemId()).getCount(size));
        assertEquals("content://media/external/images/media/22", restored.findItemById(second.getItemId()).getUri());

        SessionController.sharedController().restoreSession();
        assertEquals("a second restore adds nothing twice", 2, Cart.getInstance().getItems().size());
    }
}
