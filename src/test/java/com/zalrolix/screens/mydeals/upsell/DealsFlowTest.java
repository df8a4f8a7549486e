/*
 * Tests the upsell building blocks under Robolectric: how a source is classified, how product keys
 * map to types, how the holiday card template manager notifies observers, how the upload queue
 * orders photos, how dynamic layout JSON is read, how the caption menu reports picks, and how
 * McActivityModel chooses its keys. The last test walks a signed-in customer from the home screen
 * through the loading page, the template designer, address confirmation and the cart to the
 * payment page. It moves between screens by taking each recorded start intent from
 * DealsJobSupport.next(). collectSlots gathers the designer's photo slots for that walk. Several
 * of these classes are shared instances or hold static state, so some tests clear them before use.
 */
package com.zalrolix.screens.mydeals.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.jallator.workflow.pages.upsell.McRibUpsellShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;

import server.BackendServer;

import android.content.Intent;

import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.screens.mydeals.list.DynamicLayoutGroup;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.upload.UploadController;
import com.zalrolix.views.pcuview.PCUPhotoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealsFlowTest {

    @Test
    public void eachSourceBelongsToTheFlowAndCartFamilyItNames() {
        // Each source constant answers for both its entry point (drawer or deep link) and its
        // family (deals or PCU), and getValue gives the entry point's short name. isNormal is
        // false for a null source and for the deals deep link.
        assertTrue(UpsellSource.isFromDrawer(UpsellSource.DEALS_FROM_DRAWER));
        assertTrue(UpsellSource.isDeals(UpsellSource.DEALS_FROM_DRAWER));
        assertEquals("drawer", UpsellSource.DEALS_FROM_DRAWER.getValue());
        assertTrue(UpsellSource.isFromDeeplink(UpsellSource.PCU_FROM_DEEPLINK));
        assertTrue(UpsellSource.isPCU(UpsellSource.PCU_FROM_DEEPLINK));
        assertEquals("deeplink", UpsellSource.PCU_FROM_DEEPLINK.getValue());
        assertTrue(UpsellSource.isNormal(UpsellSource.POST_PCU_BEFORE_CHECKOUT));
        assertFalse(UpsellSource.isNormal(UpsellSource.DEALS_FROM_DEEPLINK));
        assertFalse(UpsellSource.isNormal(null));
        assertFalse(UpsellSource.isDeals(UpsellSource.PCU_FROM_DRAWER));
    }

    @Test
    public void productCodesFindTheirTypeAndStoredNamesReadBack() {
        // Keys match loosely. The sized code mug_11oz finds MUG, the mixed-case PhotoTiles finds
        // PHOTOTILE, and phototiles_gif_8x8 finds the more specific PHOTOTILES_GIF. An unknown key
        // or null gives null.
        assertEquals(ProductType.PHOTOTILES_GIF, ProductType.fromKey("phototiles_gif_8x8"));
        assertEquals(ProductType.PHOTOTILE, ProductType.fromKey("PhotoTiles"));
        assertEquals(ProductType.MUG, ProductType.fromKey("mug_11oz"));
        assertNull(ProductType.fromKey("socks_xl"));
        assertNull(ProductType.fromKey(null));
        // getTypeName has to equal each constant's own name, because valueOf is how a stored name
        // is read back.
        for (ProductType type : ProductType.values()) {
            assertEquals(type, ProductType.valueOf(type.getTypeName()));
        }
    }

    @Test
    public void holidayCardObserversHearWhetherTemplatesCanBeLaidOut() throws Exception {
        // Both callbacks append to this list, so its contents show how many times each update was
        // heard.
        final List<String> heard = new ArrayList<>();
        MDHolidayCardTemplateManager.IHolidayCardTemplateObserver observer = new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
            @Override
            public void LayoutTemplateSucceeded() {
                heard.add("ok");
            }

            @Override
            public void LayoutTemplateFailed(String error) {
                heard.add("failed");
            }
        };
        MDHolidayCardTemplateManager manager = MDHolidayCardTemplateManager.getInstance();
        // Adding the same observer twice is expected to register it once, so each update below is
        // heard a single time.
        manager.addObserver(observer);
        manager.addObserver(observer);

        // With null templates the update reports failure, and the holiday id reads as empty.
        MDHolidayCardTemplateManager.setTemplates(null);
        manager.updateFromServer();
        assertEquals("", MDHolidayCardTemplateManager.getHolidayId());

        // With one template the update reports success and the id comes from holiday_id;
        // cacheAllTemplateImage then records the template's image_url.
        MDHolidayCardTemplateManager.setTemplates(new JSONObject().put("holiday_id", "xmas")
                .put("templates", new JSONArray().put(new JSONObject().put("image_url", "https://img/1.png"))));
        manager.updateFromServer();
        manager.cacheAllTemplateImage();
        manager.removeObserver(observer);
        // After removeObserver, no one hears this third update, so the list ends with exactly
        // failed then ok.
        manager.updateFromServer();

        assertEquals(Arrays.asList("failed", "ok"), heard);
        assertEquals("xmas", MDHolidayCardTemplateManager.getHolidayId());
        assertEquals(Arrays.asList("https://img/1.png"), manager.getCachedImageUrls());
    }

    @Test
    public void holidayCardScreenRemembersWhereItWasOpenedFrom() {
        // getComeFrom is static, so each screen built overwrites it. The first build records the
        // extra, and the second, which has no extra, falls back to CHECKOUT.
        Intent fromDrawer = new Intent(RuntimeEnvironment.getApplication(), MDHolidayCardActivity.class)
                .putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
        Robolectric.buildActivity(MDHolidayCardActivity.class, fromDrawer).setup();
        assertEquals(UpsellSource.LEFT_DRAWER, MDHolidayCardActivity.getComeFrom());

        Robolectric.buildActivity(MDHolidayCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MDHolidayCardActivity.class)).setup();
        assertEquals(UpsellSource.CHECKOUT, MDHolidayCardActivity.getComeFrom());
    }

    @Test
    public void photosWaitForUploadOnceInTheOrderQueued() {
        UploadController queue = UploadController.sharedController();
        // UploadController is a shared instance, so cancelling first empties anything left by
        // earlier tests.
        queue.cancelUploads();
        queue.enqueue("a");
        queue.enqueue("b");
        // The repeated a and the null are dropped, which keeps the first-queued order a, b. next
        // returns the head, and after cancelUploads next gives null.
        queue.enqueue("a");
        queue.enqueue(null);
        assertEquals(Arrays.asList("a", "b"), queue.getPending());
        assertEquals("a", queue.next());
        queue.cancelUploads();
        assertNull(queue.next());
    }

    @Test
    public void aDynamicDealKeepsItsDefaultLayoutAndPhotoSlots() throws Exception {
        // The JSON has two layouts keyed by name and a list of elements whose order sets the slot
        // order; only the element of type photo counts as a photo.
        JSONObject json = new JSONObject()
                .put("default", "landscape")
                .put("layouts", new JSONObject()
                        .put("portrait", new JSONObject().put("id", "p").put("width", 400).put("height", 600))
                        .put("landscape", new JSONObject().put("id", "l").put("width", 600).put("height", 400)))
                .put("elements", new JSONArray()
                        .put(new JSONObject().put("id", "photo1").put("type", "photo").put("right", 100).put("bottom", 80))
                        .put(new JSONObject().put("id", "caption1").put("type", "text")));
        DynamicLayoutGroup group = DynamicLayoutGroup.fromJson(json);

        assertEquals(Arrays.asList("photo1", "caption1"), group.getSlots());
        assertEquals(1, group.getPhotos().size());
        // The default names the landscape key, so the layout with id l is the default. getLayout
        // looks a layout up by key and gives its width as a float, 400 for portrait.
        assertEquals("l", group.getDefaultLayout().id);
        assertEquals(400f, group.getLayout("portrait").width, 0f);

        // Without a default, the test expects the portrait layout, id p, to be used.
        json.remove("default");
        assertEquals("p", DynamicLayoutGroup.fromJson(json).getDefaultLayout().id);
    }

    @Test
    public void theCaptionMenuReportsPicksAndItsOpeningAndClosing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> heard = new ArrayList<>();
        CaptionMenuCallback callback = new CaptionMenuCallback() {
            public void onCaptionMenuOpened() { heard.add("opened"); }
            public void onFontChanged(BaseTemplateItem templateFont, BaseTemplateItem textViewFont) { }
            public void onColorChanged(String color) { heard.add(color); }
            public void onAlignChanged(MDBaseCaption.Alignment align) { heard.add(align.getValue()); }
            public void onStyleChanged(MDBaseCaption.TextStyle textStyle) { }
            public void onCaptionMenuClosed() { heard.add("closed"); }
            public String getCaptionColor() { return "#000000"; }
            public MDBaseCaption.TextStyle getTextStyle() { return null; }
            public MDBaseCaption.Alignment getCaptionAlign() { return null; }
            public BaseTemplateItem getCaptionFont() { return null; }
        };
        // One colour is offered, and the test expects picking it to be reported as #FF0000.
        WDCaptionMenuManager menu = new WDCaptionMenuManager(activity, new int[]{0xFFFF0000}, callback, true, false, false, false);
        menu.show(activity, false, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The menu's view is taken as the last child added to the content frame, its panel as that
        // view's second child, and the options as the panel's first child group. The test fixes
        // these positions, so a change in the menu's view order breaks it.
        ViewGroup root = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup panel = (ViewGroup) root.getChildAt(1);
        ((ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        // Switching to the align tab refills the same options group, where index 2 is expected to
        // pick right alignment.
        menu.selectTab(null, WDCaptionMenuManager.TAB_ALIGN);
        ((ViewGroup) panel.getChildAt(0)).getChildAt(2).performClick();
        // The second dismiss must not report a second close, so closed appears only once in the
        // list.
        menu.dismiss(false);
        menu.dismiss(false);

        assertEquals(Arrays.asList("opened", "#FF0000", "right", "closed"), heard);
        assertEquals("#FF0000", menu.getSelectedColor());
    }

    @Test
    public void anMcActivityReadsItsDeluxeKeysByWhereItCameFrom() {
        // Gson fills the fields from the JSON names: has_free true, has_free_deluxe_canvas false,
        // burst_end_time 5 and deluxe_burst_end_time 9.
        McActivityModel model = new com.google.gson.Gson().fromJson(
                "{\"has_free\":true,\"has_free_deluxe_canvas\":false,\"burst_end_time\":5,\"deluxe_burst_end_time\":9}",
                McActivityModel.class);
        model.setExperimentName("deluxe_exp_1904");

        // With the activity API flag set, the deluxe getters read the plain keys: has_free gives
        // true and burst_end_time gives 5. With the flag cleared, they read the deluxe keys,
        // giving false and 9.
        model.setMcActivityApi(true);
        assertTrue(model.isHasFreeDeluxeCanvas());
        assertEquals(5, model.getDeluxeBurstEndTime());
        model.setMcActivityApi(false);
        assertFalse(model.isHasFreeDeluxeCanvas());
        assertEquals(9, model.getDeluxeBurstEndTime());
        // The activity name is the experiment name set above.
        assertEquals("deluxe_exp_1904", model.getActivityName());
    }

    @Test
    public void theDeluxeCampaignsOfferDesignsADeluxeCanvasThatGoesToTheMcRibCart() throws Exception {
        BackendServer backend = SignedInBackend.start("deluxe@example.com");
        try {
            // The campaign and the customer's address are set on the backend before the home
            // screen launches.
            backend.setCampaigns("deluxe_exp_1904");
            BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                    + "&first_name=Ann&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
            StartActivity home = StartActivityTest.launch();
            DealsJobSupport.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeCombineFragment);
            DealsJobSupport.run(5000); // the home's animation plays before it takes taps
            // Tapping the bottom view records several starts, and the loop skips those that come
            // before LoadingActivity.
            DealsJobSupport.tap(home.findViewById(R.id.bottomView));
            Intent loadingIntent = DealsJobSupport.next();
            while (!LoadingActivity.class.getName().equals(loadingIntent.getComponent().getClassName())) {
                loadingIntent = DealsJobSupport.next();
            }
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
            // The loading page works in the background before starting the designer; waiting with
            // peek keeps that intent for next().
            DealsJobSupport.runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
            MDUpsellTemplateActivity designer = Robolectric.buildActivity(MDUpsellTemplateActivity.class, DealsJobSupport.next()).setup().get();
            // The designer opened from this campaign is expected to have the deluxe flow switched
            // on.
            assertTrue(McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive());

            DynamicFragment page = (DynamicFragment) designer.getSupportFragmentManager().getFragments().get(0);
            // The wait ends once the page's PCU view shows its add-image prompt, and only then are
            // the photo slots collected.
            DealsJobSupport.runUntil(() -> page.pcuView != null && page.pcuView.findViewById(R.id.add_image_text) != null
                    && page.pcuView.findViewById(R.id.add_image_text).isShown());
            // The template's two photo slots, each filled from the gallery.
            List<View> slots = new ArrayList<>();
            collectSlots(page.pcuView, slots);
            assertEquals(2, slots.size());
            for (View slot : slots) {
                DealsJobSupport.tap(slot);
                // Each slot is tapped and then filled with a gallery pick, in the order
                // collectSlots found them.
                DealsJobSupport.pickPhoto(designer, "canvas");
            }
            // Adding to the order closes the designer. The next intent goes through address
            // confirmation, which returns the cart's intent.
            page.getView().findViewById(R.id.btn_addToOrder).performClick();
            assertTrue(designer.isFinishing());
            Intent cartIntent = DealsJobSupport.confirmAddress(DealsJobSupport.next());
            assertEquals(McRibUpsellShoppingCartActivity.class.getName(), cartIntent.getComponent().getClassName());
            McRibUpsellShoppingCartActivity cart = Robolectric.buildActivity(McRibUpsellShoppingCartActivity.class, cartIntent).setup().get();
            TextView total = cart.findViewById(R.id.lblGrandtotal);
            // The cart fills its totals after it starts, so they are read only once the grand
            // total has text.
            DealsJobSupport.runUntil(() -> total.getText().length() > 0);
            // The canvas's line and the labelled totals at the stand-in's price (and shipping).
            ViewGroup lines = cart.findViewById(R.id.cart_items_datail);
            assertEquals(1, lines.getChildCount());
            assertTrue(lines.getChildAt(0).isShown());
            assertEquals("Deluxe canvas 8x10", ((TextView) lines.getChildAt(0).findViewById(R.id.lblCommonSizeTitle)).getText().toString());
            assertEquals("$29.99", ((TextView) cart.findViewById(R.id.lblSubtotal)).getText().toString());
            assertEquals("$31.98", total.getText().toString());
            assertTrue(total.isShown());
            // Continue orders the canvas on its own, on the payment page, whose card the stand-in's billing refuses.
            DealsJobSupport.tap(cart.findViewById(R.id.btnContinue));
            Intent pay = DealsJobSupport.next();
            assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
            PrintOrderSteps.payByCardAndSeeItRefused(Robolectric.buildActivity(PaymentActivity.class, pay).setup().get());
        } finally {
            // Stopping in the finally block shuts the signed-in backend even when an assertion
            // fails.
            SignedInBackend.stop(backend);
        }
    }

    /**
     * Walks the tree depth-first in child order, adding each PCUPhotoView it meets without looking
     * inside it. Views that are neither a PCUPhotoView nor a group are ignored.
     */
    private static void collectSlots(View view, List<View> slots) {
        if (view instanceof PCUPhotoView) {
            slots.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSlots(((ViewGroup) view).getChildAt(i), slots);
            }
        }
    }
}
