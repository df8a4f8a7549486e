/*
 * Robolectric tests of the campaign shopping carts for mask, blanket, pillow and menu deals, each
 * run against a test backend started before the test and stopped after it. Some tests walk the
 * whole flow: sign-in and address, home offer, LoadingActivity, designer, and finally the
 * campaign's cart, whose rows, totals and button are checked. Others place a deal straight into
 * UpsellSession, set a product manager's Mc flag, open the cart through MyDealsUpsellManager, pick
 * a count, and check that the count lands in the cart model. The static deep link and product
 * managers are reset after each test so no test inherits another's state.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import android.widget.ListView;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps;
import com.jallator.shippingaddress.BackendTestSupport;
import com.alnoro.jallator.workflow.pages.upsell.McBlanket.McBlanketShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.McDreamy.McDreamyShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.mask.mc.McMaskShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCartModel;
import com.zalrolix.mydeaslib.MyDealsResources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpsellCartsTest {
    /**
     * Started in signIn before each test and stopped in stopBackend after it. The full-flow tests
     * set its campaigns and post the address to it.
     */
    private BackendServer backend;

    /** A US customer with a session: a picked count prices the cart again on the server. */
    @Before
    public void signIn() throws Exception {
        // The app is pointed at the stand-in before the locale's change sends its start-up requests
        // (an AB request that fails at the first load is not sent again in this process).
        backend = BackendTestSupport.startBackend("cal@example.com");
        LocaleManager.sharedManager().setLocale("US", "en");
    }

    @After
    public void stopBackend() {
        // The link and the campaigns' product managers are static: a campaign's link leaves its parameters.
        com.alnoro.jallator.DeepLinkManager.sharedController().clearAll();
        MaskMcProductHelper.getInstance().reset();
        BlanketProductManager.getInstance().reset();
        DreamyProductManager.getInstance().reset();
        backend.stop();
    }

    /**
     * Builds a product entry whose id, product_id and sku all equal the given id, with width and
     * height as strings and a fixed price of 39.99. For example, product("mask_s", "6", "4") gives
     * a 6x4 mask priced 39.99.
     */
    private static JSONObject product(String id, String width, String height) throws Exception {
        return new JSONObject().put("id", id).put("product_id", id).put("sku", id).put("width", width).put("height", height).put("price", "39.99");
    }

    /**
     * Wraps the products into a deal JSON with id deal-<enum name> and the type's type name,
     * parses it, and stores the result in UpsellSession under that type before any cart is opened.
     */
    private static void selectDeal(ProductType type, JSONObject... products) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject p : products) {
            list.put(p);
        }
        JSONObject deal = new JSONObject().put("id", "deal-" + type.name()).put("type", type.getTypeName()).put("products", list);
        // This fully qualified MyDealsUpsellManager is a different class from the imported one
        // that openCart uses.
        UpsellSession.getInstance().setProductAndOrder(type,
                com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.getInstance().parseUpsellItem(deal));
    }

    /**
     * Opens a cart the way the app does: a bare host activity asks MyDealsUpsellManager for the
     * type's cart with order id O-3 and card payment. The intent it started must name the expected
     * class, and that same intent then builds the real cart activity.
     */
    private static <T extends FragmentActivity> T openCart(Class<T> expected, ProductType type) {
        Activity deals = Robolectric.buildActivity(Activity.class).setup().get();
        MyDealsUpsellManager.getInstance().openUpsellCart(deals, type, "O-3", true, CheckoutFactory.PaymentMethod.CREDIT_CARD);
        Intent intent = shadowOf(deals).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T cart = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs the work posted during setup, so callers can read the cart's views right away.
        ShadowLooper.idleMainLooper();
        return cart;
    }

    /** Clicks the edit action of the options row, then picks the count in the picker it opens. */
    private static void pickQuantity(FragmentActivity cart, int row, int count) {
        ViewGroup options = cart.findViewById(R.id.LinearLayout_options_container);
        // The edit action of the given options row opens the picker; the callers use row 0, the
        // count row.
        options.getChildAt(row).findViewById(R.id.TextView_edit).performClick();
        // The picker is shown through a fragment transaction; executing pending transactions makes
        // it findable by its tag at once.
        cart.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("picker");
        NumberPicker numbers = find((ViewGroup) picker.requireView(), NumberPicker.class);
        // The old value is kept so the listener gets the same old/new pair that a real scroll
        // would report.
        int old = numbers.getValue();
        numbers.setValue(count);
        // NumberPicker.setValue does not notify the change listener, so the listener is called
        // through the shadow; this call is what passes the new count to the cart.
        shadowOf(numbers).getOnValueChangeListener().onValueChange(numbers, old, count);
        // The sheet is closed with its back button only after the count has been passed on.
        picker.requireView().findViewById(MyDealsResources.IdRes.bottom_sheet_back).performClick();
    }

    /**
     * Depth-first search of a view tree for the first view of the given type. Each child is tested
     * before the search descends into it, so the first match in pre-order wins. Returns null when
     * nothing matches.
     */
    private static <V extends View> V find(ViewGroup group, Class<V> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                V found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The customer, signed in with a saved address, starts the app with the campaign running,
     * follows the home's offer through the loading page to the deal's designer, designs the
     * offered product on its first template with a photo and adds it: the cart it goes on to is the
     * campaign's own.
     */
    private UpsellShoppingCartActivity campaignCart(String campaign, Class<? extends UpsellShoppingCartActivity> expected) throws Exception {
        // The campaign name is also what the home waits for in the AB test JSON below.
        backend.setCampaigns(campaign);
        AccountManager.tryLogin("cal@example.com", "secret1", null);
        // Login runs asynchronously; this waits until it is done so the session key used in the
        // address post is set.
        BackendTestSupport.waitFor(AccountManager::hasLogin);
        // A saved address is posted to the backend under the signed-in session. The flow may still
        // pass through the address page, which is handled further down.
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                + "&first_name=Cal&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        StartActivity home = StartActivityTest.launch();
        // Both conditions must hold: the AB data names the campaign and the root fragment is the
        // combined home, which holds the offer panel clicked below.
        DealsJobSupport.runUntil(() -> FPABTestRepository.getAbTestJsonObject().toString().contains(campaign)
                && home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeCombineFragment);
        // Lets the app's pending launch work go on before the started pages are drained.
        DealsJobSupport.run(5000);
        // Drains every page the launch started, so the next intent read after the click is the one
        // the offer starts.
        while (DealsJobSupport.next() != null) {
            // the launch's own pages
        }
        home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView().findViewById(R.id.bottomView).performClick();
        DealsJobSupport.run(500);
        // The loading page is built from the intent the offer click started. It then runs until it
        // starts its own next page, the designer.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, DealsJobSupport.next()).setup().get();
        DealsJobSupport.runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        MDUpsellTemplateActivity designer = Robolectric.buildActivity(MDUpsellTemplateActivity.class, DealsJobSupport.next()).setup().get();
        DealsJobSupport.run(500);
        ListView templates = designer.findViewById(R.id.template_list);
        // Clicking the first template opens its designer fragment, where the photo goes.
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        DealsJobSupport.run(500);
        DealsJobSupport.tap(designer.findViewById(R.id.touch_image_view));
        DealsJobSupport.pickPhoto(designer, "beach");
        // The add button is the second child of the first fragment's root view, and it must be
        // visible and enabled before it is clicked.
        View add = ((ViewGroup) designer.getSupportFragmentManager().getFragments().get(0).requireView()).getChildAt(1);
        assertTrue(add.isShown() && add.isEnabled());
        add.performClick();
        DealsJobSupport.run(500);
        Intent next = DealsJobSupport.next();
        // The add may stop at the shipping address page; in that case, confirmAddress returns the
        // intent that page starts next, so both paths end at the cart.
        if (com.jallator.shippingaddress.view.ShippingAddressActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = DealsJobSupport.confirmAddress(next);
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        UpsellShoppingCartActivity cart = (UpsellShoppingCartActivity) Robolectric.buildActivity(expected, next).setup().get();
        // The cart's item rows fill in after setup, so the caller reads them only once at least
        // one exists.
        DealsJobSupport.runUntil(() -> ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildCount() > 0);
        return cart;
    }

    @Test
    public void theMaskCampaignsDesignGoesOnToTheMaskCampaignsCart() throws Exception {
        UpsellShoppingCartActivity cart = campaignCart("mcmask_2107", McMaskShoppingCartActivity.class);
        // In every campaign cart the total is the price plus 1.99: here 7.99 + 1.99 = 9.98, and
        // likewise 39.99 → 41.98 for the blanket and 19.99 → 21.98 for the pillow.
        seeTheDesignedProduct(cart, "Adult mask", "$7.99", "$9.98");

        // The campaign's mask is an order of its own, paid by card, which the stand-in refuses.
        PrintOrderSteps.tap(cart.findViewById(R.id.btnContinue));
        PrintOrderSteps.payByCardAndSeeItRefused(PrintOrderSteps.follow(cart, PaymentActivity.class));
    }

    @Test
    public void theBlanketCampaignsDesignGoesOnToTheBlanketCampaignsCart() throws Exception {
        seeTheDesignedProduct(campaignCart("mcblanket_1907", McBlanketShoppingCartActivity.class), "Blanket 50x60", "$39.99", "$41.98");
    }

    @Test
    public void thePillowCampaignsDesignGoesOnToThePillowCampaignsCart() throws Exception {
        seeTheDesignedProduct(campaignCart("mcdreamy_1909", McDreamyShoppingCartActivity.class), "Pillow 16x16", "$19.99", "$21.98");
    }

    /**
     * The campaign's cart shows one of the designed product at the stand-in's price, its count
     * row, the total with shipping and its button.
     */
    private static void seeTheDesignedProduct(UpsellShoppingCartActivity cart, String product, String price, String total) {
        // The direct TextView texts of the first cart row, each followed by |. Because the row
        // string is also the assertion message, a failure shows every label.
        String row = texts((ViewGroup) ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildAt(0));
        assertTrue(row, row.contains(product + "|") && row.contains(price + "|"));
        ViewGroup options = cart.findViewById(R.id.LinearLayout_options_container);
        // Options row 0 is the count, which starts at 1 for one designed product.
        assertEquals("1", ((TextView) options.getChildAt(0).findViewById(R.id.TextView_item_content)).getText().toString());
        assertEquals(total, ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString());
        // Some carts show btnContinue and others btnSubmitOrder. Whichever is visible must also
        // have been laid out with a non-zero size.
        View button = cart.findViewById(R.id.btnContinue).isShown() ? cart.findViewById(R.id.btnContinue) : cart.findViewById(R.id.btnSubmitOrder);
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
    }

    /**
     * Reads only the group's direct children; TextViews nested deeper are skipped.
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

    @Test
    public void theBlanketCartShowsTheDesignedBlanketAndWritesThePickedCountToItsModel() throws Exception {
        selectDeal(ProductType.BLANKET, product("blanket_50x60", "50", "60"), product("blanket_60x80", "60", "80"));
        BlanketProductManager.getInstance().setMcEnabled(true);
        BlanketProductManager.getInstance().init();
        // Of the two offered sizes, the design keyed design1 gets the 60x80 one, which options row
        // 1 shows as the size.
        BlanketCartModel.getInstance().getItem("design1").setProductId("blanket_60x80");

        McBlanketShoppingCartActivity cart = openCart(McBlanketShoppingCartActivity.class, ProductType.BLANKET);
        ViewGroup options = cart.findViewById(R.id.LinearLayout_options_container);
        assertEquals("60x80", ((TextView) options.getChildAt(1).findViewById(R.id.TextView_item_content)).getText().toString());

        // Picking 4 on row 0 updates both the model's item quantity and the row's text.
        pickQuantity(cart, 0, 4);
        assertEquals(4, BlanketCartModel.getInstance().getItem().getQuantity());
        assertEquals("4", ((TextView) options.getChildAt(0).findViewById(R.id.TextView_item_content)).getText().toString());
    }

    @Test
    public void theDreamyCartWritesThePickedCountForEverySizeOfThePillow() throws Exception {
        selectDeal(ProductType.PILLOW, product("pillow_16x16", "16", "16"), product("pillow_20x20", "20", "20"));
        DreamyProductManager.getInstance().setMcEnabled(true);
        DreamyProductManager.getInstance().init();
        // Only the 16x16 size is set on the design, yet the picked count 2 is written for both
        // sizes, 16x16 and 20x20.
        DreamyCartModel.getInstance().getItem("t1").setProductId("pillow_16x16");

        McDreamyShoppingCartActivity cart = openCart(McDreamyShoppingCartActivity.class, ProductType.PILLOW);
        pickQuantity(cart, 0, 2);
        assertEquals(2, DreamyCartModel.getInstance().getItem().getQuantity("pillow_16x16"));
        assertEquals(2, DreamyCartModel.getInstance().getItem().getQuantity("pillow_20x20"));
    }

    @Test
    public void theMaskCampaignHasItsOwnCartWhichWritesThePickedCountToTheMaskModel() throws Exception {
        selectDeal(ProductType.MASK, product("mask_s", "6", "4"), product("mask_l", "8", "5"));
        MaskMcProductHelper.getInstance().setMcEnabled(true);
        MaskMcProductHelper.getInstance().init();
        MaskCartModel.getInstance().setSelectedProductId("mask_l");
        // mask_l starts selected with a count of 1. After 3 is picked, both mask_s and mask_l hold
        // 3.
        MaskCartModel.getInstance().setQuantity("mask_l", 1);

        McMaskShoppingCartActivity cart = openCart(McMaskShoppingCartActivity.class, ProductType.MASK);
        pickQuantity(cart, 0, 3);
        assertEquals(3, MaskCartModel.getInstance().getQuantity("mask_s"));
        assertEquals(3, MaskCartModel.getInstance().getQuantity("mask_l"));
    }
    /** The home shows the menu's banner picture and, under it, the offer panel with a size. */
    private static boolean menuOfferShown(StartActivity home) {
        // The caller has already waited for the combined home, so this is that fragment's view.
        View content = home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView();
        View offer = content.findViewById(R.id.bottomView);
        // The banner's drawable is non-null only once its picture is set, and the offer panel must
        // also be shown with a non-zero size.
        return ((android.widget.ImageView) content.findViewById(R.id.bannerView)).getDrawable() != null
                && offer.isShown() && offer.getWidth() > 0 && offer.getHeight() > 0;
    }

    /**
     * With the menu campaign running, the home's offer opens the menu's journal through the
     * loading page; a photo on its cover and Add to cart go on through the address to the menu's
     * cart, which the stand-in prices.
     */
    @Test
    public void theMenuCampaignsJournalGoesOnToTheMenuCartWithItsPrice() throws Exception {
        // Same sign-in and saved-address setup as campaignCart, but with the mcmenu campaign. The
        // flow then goes through the journal designer instead of a template list.
        backend.setCampaigns("mcmenu");
        AccountManager.tryLogin("cal@example.com", "secret1", null);
        BackendTestSupport.waitFor(AccountManager::hasLogin);
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                + "&first_name=Cal&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        StartActivity home = StartActivityTest.launch();
        // Unlike campaignCart, this waits for the combined home and then for the banner and offer
        // to show, not for the AB data.
        DealsJobSupport.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeCombineFragment);
        DealsJobSupport.run(5000);
        // The offer slides in under the menu's banner once the app's image threads have its picture.
        DealsJobSupport.runUntil(() -> menuOfferShown(home));
        while (DealsJobSupport.next() != null) {
            // the launch's own pages
        }
        DealsJobSupport.tap(home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView().findViewById(R.id.bottomView));
        DealsJobSupport.run(500);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, DealsJobSupport.next()).setup().get();
        DealsJobSupport.runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // The controller is kept so that the designer can be paused and resumed after the photo
        // pick.
        org.robolectric.android.controller.ActivityController<MDUpsellTemplateActivity> controller =
                Robolectric.buildActivity(MDUpsellTemplateActivity.class, DealsJobSupport.next()).setup();
        MDUpsellTemplateActivity designer = controller.get();
        androidx.recyclerview.widget.RecyclerView pages = designer.findViewById(R.id.journal_recycler_view);
        // The journal's pages must be shown in the RecyclerView before the action button is
        // pressed.
        DealsJobSupport.runUntil(() -> pages.isShown() && pages.getChildCount() > 0);
        designer.findViewById(R.id.action_button).performClick();
        DealsJobSupport.run(1000);
        JournalFragment page = (JournalFragment) designer.getSupportFragmentManager().getFragments().get(0);
        // The front of the journal is the ViewPager child tagged 0.
        JournalView front = ((androidx.viewpager.widget.ViewPager) page.requireView().findViewById(R.id.view_pager)).findViewWithTag(0);
        // The front's image touch view can still be null just after the page is built, so it is
        // polled.
        DealsJobSupport.runUntil(() -> front.getImageTouchView() != null);
        front.getImageTouchView().performClick();
        DealsJobSupport.pickPhoto(designer, "menu");
        // Passes the designer through pause and resume, as happens when the user leaves for
        // another screen and comes back.
        controller.pause().resume();
        // The menu's journal is one, its count row hidden: Add to cart, then the customer's yes to the design in the cart.
        DealsJobSupport.tap(page.requireView().findViewById(R.id.continue_button));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        DealsJobSupport.run(500);
        // Confirming the design in the dialog finishes the designer.
        assertTrue(designer.isFinishing());
        // Here the address page is always expected, whereas campaignCart treats it as optional.
        Intent next = DealsJobSupport.confirmAddress(DealsJobSupport.next());
        assertEquals(McShoppingCartActivity.class.getName(), next.getComponent().getClassName());
        McShoppingCartActivity cart = Robolectric.buildActivity(McShoppingCartActivity.class, next).setup().get();
        TextView total = cart.findViewById(R.id.lblGrandtotal);
        // The grand total stays empty until pricing completes, so it is polled before any amount
        // is read.
        DealsJobSupport.runUntil(() -> total.getText().length() > 0);
        // The journal's line and the labelled totals at the stand-in's price (and shipping).
        ViewGroup lines = cart.findViewById(R.id.cart_items_datail);
        // Exactly one line, the journal. Its subtotal 14.99 plus 1.99 gives the 16.98 total.
        assertEquals(1, lines.getChildCount());
        assertTrue(lines.getChildAt(0).isShown());
        assertEquals("Journal A5", ((TextView) lines.getChildAt(0).findViewById(R.id.lblCommonSizeTitle)).getText().toString());
        assertEquals("$14.99", ((TextView) cart.findViewById(R.id.lblSubtotal)).getText().toString());
        assertEquals("$16.98", total.getText().toString());
        assertTrue(total.isShown());
        // Continue orders it on the payment page, whose card the stand-in's billing refuses.
        DealsJobSupport.tap(cart.findViewById(R.id.btnContinue));
        // The intent started by Continue must be the payment page, whose card payment is then
        // refused.
        Intent pay = DealsJobSupport.next();
        assertEquals(com.alnoro.jallator.workflow.pages.payment.PaymentActivity.class.getName(), pay.getComponent().getClassName());
        com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.payByCardAndSeeItRefused(
                Robolectric.buildActivity(com.alnoro.jallator.workflow.pages.payment.PaymentActivity.class, pay).setup().get());
    }
}
