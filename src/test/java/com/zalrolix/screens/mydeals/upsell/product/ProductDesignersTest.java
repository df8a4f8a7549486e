/*
 * Checks that the upsell template hosts show the right designer fragment for each ProductType and
 * that back returns to the fragment shown before. Unit-level tests prepare the session singleton
 * with deal(), build the host from an intent, and read the visible fragment with shown(). The
 * later tests run whole My Deals flows through DealsJobSupport: open the deals list from the
 * drawer, open a deal, place a photo, add to cart, confirm the address when asked, and read the
 * cart row. Each of these stops DealsJobSupport in a finally block. In the cart rows, texts()
 * joins the labels with '|', which lets the test match whole labels.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketItemFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.page.PopSocketFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProductDesignersTest {

    /**
     * Sets the US English locale and puts a parsed one-product deal into the session. The order id
     * is o1 and the type equals the sku. It runs before a host is built, so the deal is in place
     * when the activity is created.
     */
    private static void deal(ProductType type, String sku) throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        UpsellSession.getInstance().setProductAndOrder(type, MyDealsUpsellManager.getInstance().parseUpsellItem(
                new JSONObject("{\"id\":\"o1\",\"type\":\"" + sku + "\",\"products\":[{\"sku\":\"" + sku + "\"}]}")));
    }

    private static FPUpsellTemplateActivity open(ProductType type, String sku) throws Exception {
        deal(type, sku);
        // The host is told the deal comes from My Deals and which product it is for; the order
        // info is a minimal JSON string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FPUpsellTemplateActivity.class)
                .putExtra("orderInfo", "{\"orderInfo\":{\"orderID\":\"A-9\"}}")
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", type);
        FPUpsellTemplateActivity activity = Robolectric.buildActivity(FPUpsellTemplateActivity.class, intent).setup().get();
        // Idling the main looper runs the fragment work the activity posted while starting.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Pending transactions are run first so that the latest change counts. The first visible
     * fragment in the manager's list is returned, or null when none is visible.
     */
    private static Fragment shown(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void aPickedTemplateOpensItsProductsDesignerAndBackLeavesIt() throws Exception {
        // Each case lists the product type, its sku, and the designer class expected for it.
        Object[][] cases = {{ProductType.MUG, "mug_11oz", MugFragment.class}, {ProductType.PILLOW, "pillow_16", PillowFragment.class},
                {ProductType.MASK, "mask_adult", MaskFragment.class}};
        for (Object[] c : cases) {
            FPUpsellTemplateActivity activity = open((ProductType) c[0], (String) c[1]);
            Fragment picker = shown(activity);
            // Opening template "t1" replaces the picker with that product's designer.
            activity.showUpsellFragment("t1");
            Fragment designer = shown(activity);

            assertTrue(((Class<?>) c[2]).isInstance(designer));
            activity.onBackPressed();
            // Back must show the same picker instance again, because Fragment equality is
            // identity.
            assertEquals(picker, shown(activity));
        }

        // A blanket's designer goes back to the design's item page rather than the picker.
        FPUpsellTemplateActivity activity = open(ProductType.BLANKET, "blanket_50x60");
        activity.showUpsellFragment("t1");
        // The blanket's designer is McBlanketFragment, and back from it shows
        // McBlanketItemFragment.
        assertTrue(shown(activity) instanceof McBlanketFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof McBlanketItemFragment);
    }

    /**
     * Clicks position 0 using a view taken from the adapter rather than an on-screen child, so it
     * works before the list has laid out its rows, then idles so the resulting transaction runs.
     */
    private static void pickFirst(FragmentActivity activity) {
        ListView list = activity.findViewById(R.id.template_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTemplateListOpensThePickedTemplatesDesignerInEitherHost() throws Exception {
        // My Deals' host, opened for a mug as the loading page does.
        PreferencesRepository.getInstance().getMugTemplates().put("m7", new MugTemplate(new JSONObject("{}")));
        // The mug template "m7" was registered just above, so the template list has an entry for
        // pickFirst to click.
        deal(ProductType.MUG, "mug_11oz");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_PRODUCT", ProductType.MUG).putExtra("INTENT_PARAM_FROM_MYDEALS", true);
        MDUpsellTemplateActivity md = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment picker = shown(md);
        pickFirst(md);
        Fragment designer = shown(md);
        assertTrue(designer instanceof MugFragment);
        // The designer receives the picked template's id in its "templateId" argument.
        assertEquals("m7", designer.getArguments().getString("templateId"));
        md.onBackPressed();
        assertEquals(picker, shown(md));

        // The upsell host: the picked template is the one its back paths reopen.
        MaskTemplateParser.parseMaskJSON(new JSONObject("{\"mask\":{\"k1\":{}}}"));
        // The mask template "k1" was parsed just above, so the mask list offers it.
        FPUpsellTemplateActivity fp = open(ProductType.MASK, "mask_adult");
        pickFirst(fp);
        assertTrue(shown(fp) instanceof MaskFragment);
        // The upsell host keeps the picked id, and its back paths reopen that template.
        assertEquals("k1", fp.getTemplateId());
    }

    @Test
    public void thePopSocketCampaignOpensThePopSocketDesigner() throws Exception {
        // The loading page's campaign route for a pop socket.
        deal(ProductType.POPSOCKET, "popsocket");
        // A pop socket opens in MDUpsellActivity rather than in a template host.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", ProductType.POPSOCKET);
        MDUpsellActivity activity = Robolectric.buildActivity(MDUpsellActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof PopSocketFragment);
    }

    @Test
    public void aPosterDesignedFromMyDealsIsInTheDealsCartAtTheStandInsPrice() throws Exception {
        // DealsJobSupport.stop in finally tears down the flow's environment even when an assertion
        // fails.
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("poster@example.com");
            MDUpsellActivity designer = Robolectric.buildActivity(MDUpsellActivity.class,
                    DealsJobSupport.openDeal(list, "Poster")).setup().get();
            DealsJobSupport.run(500);
            assertEquals("Poster", designer.getTitle().toString());
            // Add to cart is the second child of the designer's root view, and it stays disabled
            // until a photo has been placed.
            View addToCart = ((ViewGroup) shown(designer).getView()).getChildAt(1);
            assertFalse(addToCart.isEnabled());

            // Tapping the photo area opens the photo picker, and pickPhoto selects the named photo
            // in it.
            DealsJobSupport.tap(designer.findViewById(R.id.touch_image_view));
            DealsJobSupport.pickPhoto(designer, "beach");
            assertTrue(addToCart.isShown() && addToCart.isEnabled());
            addToCart.performClick();
            // Adding to cart finishes the designer. The next started intent then goes through
            // address confirmation to the cart.
            assertTrue(designer.isFinishing());

            UpsellShoppingCartActivity cart = DealsJobSupport.openCart(DealsJobSupport.confirmAddress(DealsJobSupport.next()));
            ViewGroup row = (ViewGroup) ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildAt(0);
            // The row's labels are joined with '|', so these checks look for substrings, such as
            // "Poster 16x20" inside "Poster 16x20|$12.99|".
            assertTrue(texts(row).contains("Poster 16x20"));
            assertTrue(texts(row).contains("$12.99"));
        } finally {
            DealsJobSupport.stop();
        }
    }

    @Test
    public void aMugFromMyDealsIsDesignedOnAPickedTemplateAndGoesOnToCheckout() throws Exception {
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("mug@example.com");
            MDUpsellTemplateActivity host = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                    DealsJobSupport.openDeal(list, "Photo Mug")).setup().get();
            DealsJobSupport.run(500);
            assertEquals("Photo Mug", host.getTitle().toString());
            // The screen shows the designers' own buttons only.
            assertFalse(host.getActionButton().isShown());
            ListView templates = host.findViewById(R.id.template_list);
            // Walks the adapter to the position of the item equal to "classic"; getItem must
            // return that plain string for equals to match.
            int classic = 0;
            while (!"classic".equals(templates.getAdapter().getItem(classic))) {
                classic++;
            }
            // A ListView child index equals the adapter position only while the first visible
            // position is 0, so this relies on the list being scrolled to the top.
            assertTrue(templates.getChildAt(classic).isShown());
            templates.performItemClick(templates.getChildAt(classic), classic, 0);
            DealsJobSupport.run(500);
            Fragment designer = shown(host);
            assertTrue(designer instanceof MugFragment);

            DealsJobSupport.tap(designer.getView().findViewById(R.id.touch_image_view));
            DealsJobSupport.pickPhoto(host, "dog");
            ((ViewGroup) designer.getView()).getChildAt(1).performClick();
            assertTrue(host.isFinishing());
            // For a mug, finishing the designer leads next to ShippingAddressActivity.
            assertEquals(com.jallator.shippingaddress.view.ShippingAddressActivity.class.getName(),
                    DealsJobSupport.next().getComponent().getClassName());
        } finally {
            DealsJobSupport.stop();
        }
    }

    @Test
    public void aPillowAMaskAndABlanketFromMyDealsAreEachInTheDealsCartAtTheStandInsPrice() throws Exception {
        // Each row holds the deal's title in My Deals, the product name the cart shows, and its
        // price.
        String[][] deals = {{"Photo Pillow", "Pillow 16x16", "$19.99"}, {"Face Mask", "Adult mask", "$7.99"},
                {"Photo Blanket", "Blanket 50x60", "$39.99"}};
        for (String[] deal : deals) {
            // The try sits inside the loop so that each deal gets its own stop before the next one
            // starts.
            try {
                MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("deals@example.com");
                MDUpsellTemplateActivity host = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                        DealsJobSupport.openDeal(list, deal[0])).setup().get();
                DealsJobSupport.run(500);
                ListView templates = host.findViewById(R.id.template_list);
                templates.performItemClick(templates.getChildAt(0), 0, 0);
                DealsJobSupport.run(500);
                ViewGroup designer = (ViewGroup) shown(host).getView();

                // The frame of the page on screen (a pillow's pager also holds its back page).
                ViewGroup pages = (ViewGroup) designer.getChildAt(0);
                // The page whose left edge equals the pager's scroll offset is the one on screen.
                // For example, at scroll 0 with child 0 at left 0, child 0 is used; otherwise
                // child 1 is.
                View page = pages.getChildAt(0).getLeft() == pages.getScrollX() ? pages.getChildAt(0) : pages.getChildAt(1);
                DealsJobSupport.tap(page.findViewById(R.id.touch_image_view));
                DealsJobSupport.pickPhoto(host, "cat");
                designer.getChildAt(1).performClick();
                assertTrue(host.isFinishing());

                // The address is reviewed unless the app already holds the one the customer confirmed.
                Intent next = DealsJobSupport.next();
                // The address screen appears only when a review is needed, so the cart is opened
                // either after confirming the address or straight from the intent.
                boolean review = ShippingAddressActivity.class.getName().equals(next.getComponent().getClassName());
                UpsellShoppingCartActivity cart = DealsJobSupport.openCart(review ? DealsJobSupport.confirmAddress(next) : next);
                String row = texts((ViewGroup) ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildAt(0));
                // Adding "|" ties each value to the end of a label. On failure the whole row is
                // printed as the assertion message.
                assertTrue(row, row.contains(deal[1] + "|") && row.contains(deal[2] + "|"));
            } finally {
                DealsJobSupport.stop();
            }
        }
    }

    /**
     * Reads only direct TextView children, not nested ones, and puts '|' after each label. For
     * example, two labels give "Poster 16x20|$12.99|".
     */
    private static String texts(ViewGroup group) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                all.append(((TextView) group.getChildAt(i)).getText()).append('|');
            }
        }
        return all.toString();
    }
}
