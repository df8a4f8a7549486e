/*
 * Robolectric tests for the journal page designer, reached from the upsell template activity.
 * openCentredPage seeds the template manager with two journal templates, sets the country, puts a
 * journal deal into the upsell session, starts the activity, waits for the page pager's adapter
 * and taps its action button so the designer opens for the centred page. The tests then check
 * which page and journal item the designer holds, and put a photo on the cover through the
 * select-photo callback before confirming into the cart. The last test runs the same flow from the
 * My Deals list through DealsJobSupport and ends at the shopping cart. The state they check lives
 * in singletons: BaseTemplateManager, JournalManager and UpsellSession.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
@RunWith(RobolectricTestRunner.class)
public class JournalDesignerTest {

    private static ActivityController<MDUpsellTemplateActivity> openCentredPage() throws Exception {
        File mask = File.createTempFile("mask", ".png");
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_ARGB), "png", mask);
        // Kraft sorts first (index 1) and is the only template with a mask and a photo slot. Its
        // slot fractions on a 600x800 page give x 0.15*600 = 90, y 0.125*800 = 100, width 0.7*600
        // = 420 and height 0.625*800 = 500.
        BaseTemplateManager.updateTemplates(new JSONObject("{\"templates\":{\"journal\":["
                + "{\"uid\":\"kraft\",\"name\":\"Kraft\",\"sort_index\":1,\"width\":600,\"height\":800,"
                + "\"sample_mask_url\":\"file://" + mask + "\",\"mask_urls\":[\"file://" + mask + "\"],"
                + "\"photo_slots\":[{\"x\":0.15,\"y\":0.125,\"width\":0.7,\"height\":0.625}]},"
                + "{\"uid\":\"linen\",\"name\":\"Linen\",\"sort_index\":2,\"width\":600,\"height\":800}]}}"));
        AppConfig.setCountry(new Country("US", Locale.US));
        // A deal without a banner: the pager is set up all the same.
        MyDealsUpsellManager.UpsellItem deal = MyDealsUpsellManager.getInstance().parseUpsellItem(
                new JSONObject().put("id", "dj").put("type", "journal")
                        .put("products", new JSONArray().put(new JSONObject().put("sku", "journal_a5").put("width", "6").put("height", "8"))));
        // The session must hold the journal deal before the activity is built, because setup()
        // runs its creation callbacks at once.
        UpsellSession.getInstance().setProductAndOrder(ProductType.JOURNAL, deal);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", ProductType.JOURNAL);
        ActivityController<MDUpsellTemplateActivity> controller = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup();
        MDUpsellTemplateActivity activity = controller.get();
        // Before the action button is tapped, the first fragment is the page pager.
        JournalViewPagerFragment pager = (JournalViewPagerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView pages = pager.getView().findViewById(R.id.journal_recycler_view);
        // The pager's adapter is set later, so the helper waits for it. Idling the main looper for
        // 400 ms then lets the pager settle on its centred page before the tap.
        BackendTestSupport.waitFor(() -> pages.getAdapter() != null);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        pager.getView().findViewById(R.id.action_button).performClick();
        // Running pending transactions and idling the looper puts the designer fragment in place
        // before the controller is returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        return controller;
    }

    @Test
    public void theCentredPageOfThePagerOpensItsDesigner() throws Exception {
        MDUpsellTemplateActivity activity = openCentredPage().get();
        Fragment shown = activity.getSupportFragmentManager().getFragments().get(0);
        // After the tap, the first fragment is the designer, which replaced the pager.
        assertTrue(shown instanceof JournalFragment);
        // Pages start at the first by sort index, which the snap centres.
        assertEquals("kraft", BaseTemplateManager.getInstance().getCurrentPageKey());

        // The page designer works on a journal item of that page.
        assertEquals("kraft", JournalManager.getInstance().getCurrentItem().getUid());
    }

    @Test
    public void aPhotoOnTheCoverLetsTheJournalGoToTheCart() throws Exception {
        ActivityController<MDUpsellTemplateActivity> controller = openCentredPage();
        MDUpsellTemplateActivity activity = controller.get();
        JournalFragment page = (JournalFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View continueButton = page.getView().findViewById(R.id.continue_button);
        // The cart button stays disabled while the cover holds no photo.
        assertFalse(continueButton.isEnabled());
        // The cover is the spread page tagged 0 (the pager adds each new page first).
        ViewPager spreads = page.getView().findViewById(R.id.view_pager);
        JournalView cover = spreads.findViewWithTag(0);
        // The cover's image view is created later than the cover itself, so the test waits for it
        // before tapping.
        BackendTestSupport.waitFor(() -> cover.getImageTouchView() != null);
        // Tapping the cover's image starts the photo pick. The picker is then driven through its
        // static callback: one local 80x100 photo is selected, and the selection is finished
        // against the activity.
        cover.getImageTouchView().performClick();

        File picture = File.createTempFile("trip", ".png");
        ImageIO.write(new BufferedImage(80, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
        Photo photo = new Photo();
        photo.id = "p1";
        photo.path = picture.getPath();
        photo.from = Source.Local;
        photo.width = 80;
        photo.height = 100;
        SelectPhotoConstants.SelectPhotoCallback picker = SelectPhotoConstants.getSelectPhotoCallback();
        picker.onPhotoSelected("local", photo, new Album(), null);
        picker.onSelectFinished(activity);
        // Pausing and resuming stands in for coming back from the picker, so the page shows the
        // picked photo.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        // The cover holds a photo in the cart: the page asks before adding the journal.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the confirmation adds the journal.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first journal item is the kraft page, and its cover (index 0) holds a cart item.
        JournalItem journal = JournalManager.getInstance().getJournalItems().get(0);
        assertEquals("kraft", journal.getUid());
        assertTrue(journal.hasCartItem(0));
        // The deal's product has no description: the journal ends the upsell.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aJournalDesignedFromMyDealsIsInTheDealsCartWhenTheCustomerLeavesTheDeals() throws Exception {
        // The try/finally makes DealsJobSupport.stop run even when an assertion fails part way.
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("journal@example.com");
            ActivityController<MDUpsellTemplateActivity> controller = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                    DealsJobSupport.openDeal(list, "Photo Journal")).setup();
            MDUpsellTemplateActivity activity = controller.get();
            // The pager shows each cover (built on the page's placeholder) under the deal's banner.
            RecyclerView pages = activity.findViewById(R.id.journal_recycler_view);
            // The test waits until the pager shows and its first page's container holds a
            // JournalView, built on the page's placeholder.
            DealsJobSupport.runUntil(() -> pages.isShown() && pages.getChildCount() > 0
                    && ((ViewGroup) pages.getChildAt(0).findViewById(R.id.journal_container)).getChildAt(0) instanceof JournalView);
            activity.findViewById(R.id.action_button).performClick();
            // run(1000) lets the designer open after the action button.
            DealsJobSupport.run(1000);

            JournalFragment page = (JournalFragment) activity.getSupportFragmentManager().getFragments().get(0);
            ViewPager spreads = page.getView().findViewById(R.id.view_pager);
            JournalView front = spreads.findViewWithTag(0);
            // The customer taps the cover once it is shown and loaded (its spinner gone): a photo
            // the cover already holds loads on the image loader's threads before a tap picks one.
            DealsJobSupport.runUntil(() -> front.isShown() && front.getImageTouchView() != null
                    && front.getImageTouchView().hasOnClickListeners() && !loading(front));
            front.getImageTouchView().performClick();
            DealsJobSupport.pickPhoto(activity, "trip");
            controller.pause().resume();
            // The test waits until the cover's spinner is gone and the picked photo is drawn on
            // it.
            DealsJobSupport.runUntil(() -> !loading(front) && front.getImageTouchView().getDrawable() != null);
            // The photo and the template's caption are laid out on the cover.
            assertOnTheCover(front, front.getImageTouchView());
            assertTrue(front.getImageTouchView().getDrawable() != null);
            // The caption shows the template's text and is laid out on the cover as well.
            assertEquals("Our year", front.getCaptionView().getText().toString());
            assertOnTheCover(front, front.getCaptionView());
            page.getView().findViewById(R.id.continue_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // run(500) lets the confirmed journal reach the cart before the activity is checked.
            DealsJobSupport.run(500);
            assertTrue(activity.isFinishing());

            // Back on the list, the customer leaves the deals: the checkout takes the journal.
            list.onBackPressed();
            // Exactly one journal is kept: leaving the deals did not add a second one.
            assertEquals(1, JournalManager.getInstance().getJournalItems().size());
            // After the address is confirmed, the next started screen is the upsell shopping cart.
            assertEquals(UpsellShoppingCartActivity.class.getName(),
                    DealsJobSupport.confirmAddress(DealsJobSupport.next()).getComponent().getClassName());
        } finally {
            DealsJobSupport.stop();
        }
    }

    /** The cover's spinner is up: its mask or photo is still loading. */
    private static boolean loading(ViewGroup cover) {
        // The loop checks only the cover's direct children. A visible child group whose first
        // child is a ProgressBar counts as loading; a spinner nested deeper, or a hidden one, does
        // not.
        for (int i = 0; i < cover.getChildCount(); i++) {
            View child = cover.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child instanceof ViewGroup
                    && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /** Shown with a size, its middle on the cover (a caption's box reaches past its slot by a padding). */
    private static void assertOnTheCover(View cover, View part) {
        // A part with zero width or height, or one not shown, fails at once.
        assertTrue(part.isShown() && part.getWidth() > 0 && part.getHeight() > 0);
        // The centre uses getLeft/getTop, which are relative to the part's parent. For example,
        // left 20 and width 100 give x = 70, which must lie strictly between 0 and the cover's
        // width.
        float x = part.getLeft() + part.getWidth() / 2f;
        float y = part.getTop() + part.getHeight() / 2f;
        assertTrue(x > 0 && x < cover.getWidth() && y > 0 && y < cover.getHeight());
    }
}
