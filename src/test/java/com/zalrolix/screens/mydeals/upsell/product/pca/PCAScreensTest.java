/*
 * Robolectric tests, with native graphics, for the post-order offer screens. The gift and ink
 * offers are started directly with extras through start(). The upsell session routes a post_upsell
 * JSON to the gift offer for its order. A gift-video deal opened from the My Deals list shows its
 * downloaded picture. The offer message names the order id when one is passed and says "your
 * order" otherwise. An alert dialog opens when the show-dialog extra is true.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

import org.json.JSONObject;

import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PCAScreensTest {

    /**
     * The given extras are copied onto an explicit intent for the class, and setup() runs the
     * activity through create, start and resume before it is returned.
     */
    private static <T extends android.app.Activity> T start(Class<T> cls, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    @Test
    public void giftOfferShowsTheOrderAndItsDialogAndCloses() {
        MDGiftPCAActivity activity = start(MDGiftPCAActivity.class, new Intent()
                .putExtra("INTENT_PARAM_ORDER_ID", "A-17").putExtra("INTENT_PARAM_SHOW_DIALOG", true));
        TextView message = activity.findViewById(R.id.md_pca_message);
        // The order id from the extras is placed into the message.
        assertEquals("A special offer for order A-17", message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        activity.findViewById(R.id.md_pca_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerOpenedFromMyDealsNamesNoOrderAndOpensNoDialog() {
        MDInkPCAActivity activity = start(MDInkPCAActivity.class, new Intent()
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true));
        TextView message = activity.findViewById(R.id.md_pca_message);
        // Without an order id, the message falls back to "your order".
        assertEquals("A special offer for your order", message.getText().toString());
        // Without the show-dialog extra, no dialog has been shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSessionOpensTheGiftOfferForItsOrderWithTheDealsDialogFlag() throws Exception {
        // The product's show_dialog is the string "1", and the test expects it to turn into the
        // deals-dialog flag on the started offer.
        JSONObject postJson = new JSONObject("{\"post_upsell\":{\"id\":\"g1\",\"type\":\"gift\","
                + "\"cta_button_name\":\"Shop gifts\",\"products\":[{\"sku\":\"gift_box\",\"show_dialog\":\"1\"}]}}");
        UpsellSession session = UpsellSession.getInstance();
        session.setProductAndOrder(ProductType.GIFT, session.parseUpsellOrder(postJson));
        session.setUpsellOrderId("B-3");
        // A plain AppCompatActivity stands in as the checkout screen, so the intent it starts can
        // be read back through its shadow.
        AppCompatActivity checkout = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        session.startUpsellFlow(checkout, null, postJson);

        // startUpsellFlow does not open the offer itself; it only starts an intent for the gift
        // offer screen.
        Intent started = Shadows.shadowOf(checkout).getNextStartedActivity();
        assertEquals(MDGiftPCAActivity.class.getName(), started.getComponent().getClassName());
        // The product's cta_button_name is parsed into the session's current order.
        assertEquals("Shop gifts", session.getCurrentOrder().getProducts().get(0).getCtaButtonName());
        // The started intent carries the order id set on the session ("B-3") and the dialog flag.
        MDGiftPCAActivity offer = Robolectric.buildActivity(MDGiftPCAActivity.class, started).setup().get();
        assertEquals("A special offer for order B-3", ((TextView) offer.findViewById(R.id.md_pca_message)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void theGiftVideoFromMyDealsShowsItsDownloadedPictureAboveItsOfferAndCloses() throws Exception {
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("gift@example.com");
            // Opening the "Gift Video" deal routes to the GIF gift offer rather than the plain
            // one.
            Intent opened = DealsJobSupport.openDeal(list, "Gift Video");
            assertEquals(MDGiftPCAGifActivity.class.getName(), opened.getComponent().getClassName());
            MDGiftPCAGifActivity offer = Robolectric.buildActivity(MDGiftPCAGifActivity.class, opened).setup().get();
            // run(300) lets the offer's picture download and lay out.
            DealsJobSupport.run(300);

            assertEquals("Gift Video", offer.getTitle().toString());
            ImageView picture = offer.findViewById(R.id.md_pca_image);
            // The picture is laid out with a height, and its drawable is the downloaded image at
            // its intrinsic width.
            assertTrue(picture.isShown() && picture.getHeight() > 0 && picture.getDrawable().getIntrinsicWidth() == 600);
            TextView message = offer.findViewById(R.id.md_pca_message);
            assertTrue(message.isShown() && message.getHeight() > 0);
            // The close button is tapped through DealsJobSupport and finishes the offer.
            DealsJobSupport.tap(offer.findViewById(R.id.md_pca_close));
            assertTrue(offer.isFinishing());
        } finally {
            // DealsJobSupport.stop runs in finally, so it runs even when an assertion fails.
            DealsJobSupport.stop();
        }
    }
}
