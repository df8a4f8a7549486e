/*
 * Follows post-checkout upsells from MyDealsFacade.openUpsellWithData through the activities they
 * start. Robolectric does not really launch started activities, so each test takes the queued
 * intent, checks its extras, and builds the next activity from it by hand. The path is checkout,
 * then the full-screen welcome page, then the product's own page: MDUpsellActivity for a t-shirt,
 * MDUpsellTemplateActivity for a mug, or MDHolidayCardActivity for a holiday card. UpsellSession,
 * MyDealsStatus and MDCardCacheManager are singletons whose state carries from one step to the
 * next. The holiday-card test resets the card cache flag first so that its welcome page shows.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.product.TShirtFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpsellPagesTest {

    /**
     * Builds a one-product post_upsell payload whose single offer uses the sku as its code, priced
     * at 14.99. The three strings are pasted in unescaped, so they must not contain quotes. For
     * example, ("pcu_mug", "mug", "mug_11oz") gives id pcu_mug, type mug and sku mug_11oz.
     */
    private static JSONObject postUpsell(String id, String type, String sku) throws Exception {
        return new JSONObject("{\"post_upsell\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"products\":[{\"sku\":\""
                + sku + "\",\"offers\":[{\"code\":\"" + sku + "\",\"price\":14.99}]}]}}");
    }

    private static Intent next(Activity activity) {
        // Each call removes the next intent from the activity's queue of started activities, so
        // calling it twice returns two different intents, or null once the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The welcome page's continue button (below the holiday card's picture). */
    private static void pressContinue(Activity page) {
        // The first child of the content frame is the page's root layout. The button is assumed to
        // be that layout's last child, so reordering the layout breaks this helper.
        ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    @Test
    public void anUpsellAfterCheckoutOpensItsWelcomePageThenTheSizedProductPage() throws Exception {
        // setup() moves the bare activity through resume, so it can act as the host that starts
        // the upsell.
        AppCompatActivity checkout = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JSONObject post = postUpsell("pcu_tshirt", "tshirt", "tshirt_m");
        MyDealsFacade.getInstance().openUpsellWithData(checkout, post);

        Intent welcome = next(checkout);
        assertEquals(MDFullScreenImageActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome intent carries a screen number chosen by product type; these tests pin it at
        // 2 for the t-shirt, 10 for the mug and 0 for the holiday card.
        assertEquals(2, welcome.getIntExtra("INTENT_PARAM_SRCEEN", -1));
        // The order is passed on as its JSON string, so it is compared with toString of the same
        // object.
        assertEquals(post.toString(), welcome.getStringExtra("orderInfo"));
        assertEquals(ProductType.TSHIRT, welcome.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        // Opening the upsell also records the current order and the flow type in the session
        // singleton.
        assertEquals("pcu_tshirt", UpsellSession.getInstance().getCurrentOrder().getId());
        assertEquals(UpsellSource.NORMAL_POST_PCU, UpsellSession.getInstance().getFlowType());

        MDFullScreenImageActivity page = Robolectric.buildActivity(MDFullScreenImageActivity.class, welcome).setup().get();
        pressContinue(page);
        Intent product = next(page);
        // The welcome page finishes itself once it has started the product page.
        assertTrue(page.isFinishing());
        MDUpsellActivity sized = Robolectric.buildActivity(MDUpsellActivity.class, product).setup().get();
        assertEquals(ProductType.TSHIRT, sized.getProductType());
        assertTrue(sized.getSupportFragmentManager().getFragments().get(0) instanceof TShirtFragment);
        assertEquals(post.toString(), sized.getOrderInfo());
        // A flow that starts at checkout is not marked as coming from My Deals.
        assertFalse(sized.isFromMyDeals());
    }

    @Test
    public void aMugUpsellIsDesignedOnItsTemplatePageWhichHandsTheCheckoutBack() throws Exception {
        // The list records the callbacks in the order they arrive, so the final assertion also
        // checks their order.
        final List<String> heard = new ArrayList<>();
        // Both listeners are registered on singletons and stay in place after this test ends.
        MyDealsStatus.setMyDealsStatusListener(new MyDealsStatus.StatusListener() {
            @Override
            public void onCheckout(boolean isPurchased) {
                heard.add("checkout " + isPurchased);
            }
        });
        UpsellSession.getInstance().setUpsellListener(new UpsellSession.UpsellListener() {
            public void onUpsellResult(boolean success) { }
            public void onUpsellFinished() { heard.add("finished"); }
        });
        AppCompatActivity checkout = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyDealsFacade.getInstance().openUpsellWithData(checkout, postUpsell("pcu_mug", "mug", "mug_11oz"));
        Intent welcome = next(checkout);
        assertEquals(10, welcome.getIntExtra("INTENT_PARAM_SRCEEN", -1));

        MDFullScreenImageActivity page = Robolectric.buildActivity(MDFullScreenImageActivity.class, welcome).setup().get();
        pressContinue(page);
        MDUpsellTemplateActivity designer = Robolectric.buildActivity(MDUpsellTemplateActivity.class, next(page)).setup().get();
        assertEquals(ProductType.MUG, designer.getProductType());
        assertTrue(designer.getSupportFragmentManager().getFragments().get(0) instanceof MugViewPagerFragment);

        // continueToCart sets RESULT_OK and finishes the page. It reports a purchased checkout and
        // then the end of the upsell, giving ["checkout true", "finished"].
        designer.continueToCart();
        assertEquals(Activity.RESULT_OK, shadowOf(designer).getResultCode());
        assertTrue(designer.isFinishing());
        assertEquals(java.util.Arrays.asList("checkout true", "finished"), heard);
    }

    @Test
    public void theHolidayCardWelcomeIsShownOnceThenTheCardOpensDirectly() throws Exception {
        // The card cache keeps a flag saying whether the welcome page has been shown; it is reset
        // here so that the first open goes through the welcome page.
        MDCardCacheManager.getInstance().setPCUShown(false);
        AppCompatActivity checkout = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JSONObject post = postUpsell("pcu_card", "holidaycard", "holidaycard_5x7");
        MyDealsFacade.getInstance().openUpsellWithData(checkout, post);
        Intent welcome = next(checkout);
        assertEquals(0, welcome.getIntExtra("INTENT_PARAM_SRCEEN", -1));

        MDFullScreenImageActivity page = Robolectric.buildActivity(MDFullScreenImageActivity.class, welcome).setup().get();
        pressContinue(page);
        Intent card = next(page);
        assertEquals(MDHolidayCardActivity.class.getName(), card.getComponent().getClassName());
        // The card page learns that it came from checkout and that screen 0 came before it.
        assertEquals(UpsellSource.CHECKOUT, card.getSerializableExtra("INTENT_PARAM_FROM"));
        assertTrue(card.getBooleanExtra("INTENT_PARAM_HAS_SCREEN_0", false));

        // The same post opened a second time goes straight to the card, because the first pass
        // left the welcome marked as shown.
        MyDealsFacade.getInstance().openUpsellWithData(checkout, post);
        assertEquals(MDHolidayCardActivity.class.getName(), next(checkout).getComponent().getClassName());
    }
}
