/*
 * Tests how the upsell session turns stored deals into orders. It covers the checkout payload
 * built from a designed deal, the reordering of bought deals, the order type chosen per flow,
 * prices after a reload, stored design data per product, and the holiday card cart's post
 * parameters. Most tests load the same four-deal JSON through MyDealsFacade.storeUpsellJson and
 * then read UpsellSession, whose shared state carries over between calls within a test.
 * MyDealsUpsellManager here resolves to this package's class, so the checkout manager with the
 * same simple name is written fully qualified.
 */
package com.zalrolix.screens.mydeals.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.upload.UploadController;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpsellOrderTest {
    /**
     * Four deals: a poster whose single offer has a 12.99 price and a 9.99 add-another price, two
     * print deals on the same shipping-upgrade sku, and a gift box.
     */
    private static final String DEALS = "{\"mydeals\":["
            + "{\"id\":\"deal_poster\",\"type\":\"poster\",\"products\":[{\"sku\":\"poster_16x20\",\"offers\":["
            + "{\"code\":\"poster_16x20\",\"size\":\"16x20\",\"price\":12.99,\"add_another_price\":9.99}]}]},"
            + "{\"id\":\"deal_ship\",\"type\":\"print\",\"products\":[{\"sku\":\"exp_shipping_up\"}]},"
            + "{\"id\":\"deal_ship2\",\"type\":\"print\",\"products\":[{\"sku\":\"exp_shipping_up\"}]},"
            + "{\"id\":\"deal_box\",\"type\":\"giftbox\",\"products\":[{\"sku\":\"giftbox_small\"}]}]}";

    /**
     * Reduces deals to their ids in list order, so a whole list can be compared in one assertion.
     */
    private static List<String> ids(List<MyDealsUpsellManager.UpsellItem> items) {
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void aDealDesignedFromTheListJoinsTheCartCheckoutSends() throws Exception {
        UpsellSession session = UpsellSession.getInstance();
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject(DEALS));
        MyDealsFacade.getInstance().setOrderId("PO-7");
        MyDealsUpsellManager.UpsellItem poster = session.getUpsellOrders().get(0);
        session.setProductAndOrderWithSource(ProductType.POSTER, poster, "poster_16x20");

        UpsellOffer offer = poster.getProduct().getOffers().get(0);
        assertEquals("16x20", offer.getSize());
        assertEquals(12.99, offer.getPrice(), 0);
        // The add-another price mode switches getPrice from price to add_another_price, that is
        // from 12.99 to 9.99.
        offer.setPriceMode(UpsellOffer.PriceMode.ADD_ANOTHER);
        assertEquals(9.99, offer.getPrice(), 0);

        MDCart.getInstance().setPreviewBitmap(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        // Adding the local preview to the cart returns the new item's id, which is expected in the
        // upload queue.
        String itemId = session.addLocalPhotoToCart();
        assertTrue(UploadController.sharedController().getPending().contains(itemId));
        MDCart.getInstance().findItemById(itemId).setSelectedCount("poster_16x20", 2);

        // A json-simple object with an empty upsellType entry receives the upsell info. It is then
        // written out and parsed again with org.json so the result can be read.
        org.json.simple.JSONObject cart = new org.json.simple.JSONObject();
        cart.put("upsellType", new org.json.simple.JSONObject());
        com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager.getInstance().addUpsellInfo(cart);
        JSONObject sent = new JSONObject(cart.toJSONString());
        // The size count set above, 2, is expected under the item's sizes, and the chosen deal's
        // id is expected first in pcu_order.
        assertEquals(2, sent.getJSONArray("items").getJSONObject(0).getJSONObject("sizes")
                .getJSONObject("poster_16x20").getInt("count"));
        assertEquals("deal_poster", sent.getJSONArray("pcu_order").getJSONObject(0).getString("id"));
        assertEquals("PO-7", session.getOrderId());
    }

    @Test
    public void boughtDealsMoveToTheEndOfTheListAndSplitOrdersLoseTheShippingUpgrade() throws Exception {
        UpsellSession session = UpsellSession.getInstance();
        // The flow type is reset so that a source left by another test does not change the order
        // types checked below.
        session.resetFlowType();
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject(DEALS));
        List<MyDealsUpsellManager.UpsellItem> deals = session.getUpsellOrders();

        session.setProductAndOrder(ProductType.POSTER, deals.get(0));
        // Buying the poster moves it to the end of the list. Buying the gift box then leaves it
        // out of the list, while the purchased list keeps both deals in purchase order.
        session.addPurchasedOrder(deals.get(0));
        assertEquals(Arrays.asList("deal_ship", "deal_ship2", "deal_box", "deal_poster"), ids(session.getUpsellOrders()));
        session.setProductAndOrder(ProductType.GIFTBOX, deals.get(3));
        session.addPurchasedOrder(deals.get(3));
        assertEquals(Arrays.asList("deal_ship", "deal_ship2", "deal_poster"), ids(session.getUpsellOrders()));
        assertEquals(Arrays.asList("deal_poster", "deal_box"), ids(session.getPurchasedOrders()));

        assertEquals(UpsellOrderType.NORMAL_ORDER, session.getOrderType());
        // With the upsell active the order is split: both shipping-upgrade deals drop out, leaving
        // deal_poster, and the type becomes SPLIT_FIRST_ORDER.
        MyDealsFacade.getInstance().setUpsellActive(true);
        assertEquals(Arrays.asList("deal_poster"), ids(session.getUpsellOrders()));
        assertEquals(UpsellOrderType.SPLIT_FIRST_ORDER, session.getOrderType());

        // A drawer flow without an order id is a new order and shows no PCU prompt. A deep-link
        // flow is a new order even with order id PO-8.
        session.setFlowType(UpsellSource.DEALS_FROM_DRAWER);
        MyDealsFacade.getInstance().setOrderId(null);
        assertEquals(UpsellOrderType.NEW_ORDER, session.getOrderType());
        assertFalse(session.shouldShowPcuPrompt());
        session.setFlowType(UpsellSource.PCU_FROM_DEEPLINK);
        MyDealsFacade.getInstance().setOrderId("PO-8");
        assertEquals(UpsellOrderType.NEW_ORDER, session.getOrderType());
    }

    @Test
    public void aDealOfAListLoadedAgainIsFoundByItsIdAtTheNewListsPrice() throws Exception {
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject(DEALS));
        // The second store replaces the first, and findUpsell looks the deal up by id in the
        // latest list, so the price reads 10.99.
        MyDealsFacade.getInstance().storeUpsellJson(new JSONObject(DEALS.replace("\"price\":12.99", "\"price\":10.99")));

        // As a deep-linked deal is looked up by its id on the loading page.
        MyDealsUpsellManager.UpsellItem poster = MyDealsUpsellManager.getInstance().findUpsell(new JSONObject().put("id", "deal_poster"));
        assertEquals(10.99, poster.getProduct().getOffers().get(0).getPrice(), 0);
    }

    @Test
    public void storedUpsellDataIsUsedOnceAndOnlySomeProductsSkipTheDeeplinkHistory() {
        // As an earlier start of the app left it.
        RuntimeEnvironment.getApplication().getSharedPreferences("fp_preferences", 0).edit()
                .putStringSet("historyDeeplinkUrls", java.util.Collections.singleton("pillow-design")).commit();
        // The seeded history entry pillow-design is already in fp_preferences before the session
        // is used.
        UpsellSession session = UpsellSession.getInstance();
        session.setFlowType(UpsellSource.PCU_FROM_DEEPLINK);
        session.saveUpsellData(ProductType.MUG, "mug-design");
        session.saveUpsellData(ProductType.POSTER, "poster-design");
        // Saved data reads back per product until it is consumed.
        assertEquals("mug-design", session.loadUpsellData(ProductType.MUG));

        // After consumption both products read back as an empty string. Only the poster's design
        // is added to the deeplink history, next to the seeded entry; the mug's is not.
        session.consumeUpsellData(ProductType.MUG);
        session.consumeUpsellData(ProductType.POSTER);
        assertEquals("", session.loadUpsellData(ProductType.MUG));
        assertEquals("", session.loadUpsellData(ProductType.POSTER));
        assertEquals(new java.util.HashSet<>(Arrays.asList("pillow-design", "poster-design")),
                RuntimeEnvironment.getApplication().getSharedPreferences("fp_preferences", 0)
                        .getStringSet("historyDeeplinkUrls", null));
    }

    @Test
    public void aHolidayCardOrderPostsItsCardAndAddressesAndANewCartUploadsTheCardAgain() {
        MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
        // The cart is a shared instance, so it is cleared before the card and addresses are set.
        cart.clear();
        MDHolidayCardCart.CardItem card = new MDHolidayCardCart.CardItem("xmas_1", 25);
        card.setPreview(Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888));
        card.setUploaded(true);
        cart.setSelectedCardItem(card);
        ShippingAddress home = new ShippingAddress();
        home.id = "A1";
        ShippingAddress office = new ShippingAddress();
        office.id = "B2";
        cart.putShippingAddress(home);
        cart.putShippingAddress(office);
        // Adding home a second time keeps it once, so the ids join as A1,B2 in first-added order.
        cart.putShippingAddress(home);

        java.util.Map<String, String> params = cart.toPostParams();
        assertEquals("xmas_1", params.get("template_id"));
        assertEquals("25", params.get("quantity"));
        assertEquals("A1,B2", params.get("shipping_address_ids"));
        // The preview bitmap is written to a file whose path is returned, and that file is
        // expected to be non-empty.
        assertTrue(new java.io.File(cart.convertPreviewBitmapToFile()).length() > 0);

        String guid = cart.getCartGuid();
        // Recreating the cart GUID gives a new one and marks the card as not uploaded, so a later
        // order uploads the card again.
        MDHolidayCardCart.resetAndRecreateCartGUID(null);
        assertFalse(guid.equals(cart.getCartGuid()));
        assertFalse(card.isUploaded());
    }
}
