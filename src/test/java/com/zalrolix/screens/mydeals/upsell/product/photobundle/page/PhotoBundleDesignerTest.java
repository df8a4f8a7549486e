/*
 * Robolectric tests of the photo bundle designer page inside MDUpsellTemplateActivity. Two tests
 * build the page directly: openBundle sets a US country, parses a one-product bundle deal and
 * stores it in the UpsellSession singleton before it launches the activity, and that order must
 * hold. The other two run the whole deals journey through DealsJobSupport, from the drawer to the
 * cart or to a screen turn, and both call DealsJobSupport.stop in finally. PhotoBundleView is
 * reached as the first child of the page's photo_container. assertLabelled and texts read only a
 * control's direct TextView children.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.fpfr.R;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundlePhotoView;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoBundleDesignerTest {

    /**
     * Launches the designer for a fixed bundle deal and returns its first fragment cast to
     * PhotoBundleFragment; the cast fails if the activity puts any other fragment first.
     */
    private static PhotoBundleFragment openBundle() throws Exception {
        AppConfig.setCountry(new Country("US", Locale.US));
        // The slots map asks for one 8x10, two 5x7 and four 2.5x3.5 prints, seven in all, which
        // the first test counts.
        MyDealsUpsellManager.UpsellItem deal = MyDealsUpsellManager.getInstance().parseUpsellItem(new JSONObject(
                "{\"id\":\"pb\",\"type\":\"photobundle\",\"products\":[{\"sku\":\"photobundle_school\",\"product_id\":\"pb1\","
                        + "\"slots\":{\"8x10\":1,\"5x7\":2,\"2.5x3.5\":4}}]}"));
        // The session must hold the deal before the activity is built, since the intent below
        // carries only the product type and the from-My-Deals flag, not the deal.
        UpsellSession.getInstance().setProductAndOrder(ProductType.PHOTOBUNDLE, deal);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", ProductType.PHOTOBUNDLE);
        // setup drives create, start and resume, and idling the main looper then runs work posted
        // during them before the fragment list is read.
        MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (PhotoBundleFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Returns the first child of photo_container as the bundle view; it throws if the page has no
     * view yet and gives null while the container is still empty, which the journey tests poll
     * for.
     */
    private static PhotoBundleView bundleOf(PhotoBundleFragment page) {
        return (PhotoBundleView) ((ViewGroup) page.getView().findViewById(R.id.photo_container)).getChildAt(0);
    }

    @Test
    public void theBundleOpensOnTheDefaultTemplateWithSubmitHeldBack() throws Exception {
        PhotoBundleFragment page = openBundle();
        PhotoBundleView bundle = bundleOf(page);
        // The default bundle: the 8x10 first, whose photo the other prints follow.
        assertEquals(7, bundle.getPhotoSlotIds().size());
        assertEquals("slot_8x10", bundle.getPhotoSlotIds().get(0));
        // Nothing can be submitted before a photo is placed.
        assertFalse(page.getView().findViewById(R.id.md_submit).isEnabled());
    }

    @Test
    public void aPhotoPickedForTheBigPrintFillsEveryPrintOfTheBundle() throws Exception {
        PhotoBundleFragment page = openBundle();
        PhotoBundleView bundle = bundleOf(page);
        // The big print takes a tap once its photo view has loaded (a photo the design already
        // holds loads on the image loader's threads).
        DealsJobSupport.runUntil(() -> bundle.getPhotoView("slot_8x10").getImageTouchView().hasOnClickListeners());
        bundle.getPhotoView("slot_8x10").getImageTouchView().performClick();

        // A real 80 by 100 PNG on disk, with width and height matching it, gives the designer a
        // file it can decode.
        File picture = File.createTempFile("school", ".png");
        ImageIO.write(new BufferedImage(80, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
        Photo photo = new Photo();
        photo.id = "p1";
        photo.path = picture.getPath();
        photo.from = Source.Local;
        photo.width = 80;
        photo.height = 100;
        // The test skips the picker screen and calls the callback held by SelectPhotoConstants
        // itself: one photo picked, then the pick finished against the designer's activity.
        SelectPhotoConstants.SelectPhotoCallback picker = SelectPhotoConstants.getSelectPhotoCallback();
        picker.onPhotoSelected("local", photo, new Album(), null);
        picker.onSelectFinished(page.getActivity());
        // Runs what the pick posted to the main thread before the checks.
        ShadowLooper.idleMainLooper();

        // Every print's slot view (one the page can give a background colour) takes the photo.
        String preview = UpsellSession.getInstance().getCartItem().getPreview();
        // The cart item's preview path is the one image every slot must show, and the loop checks
        // each slot of the bundle against it.
        assertNotNull(preview);
        for (String slot : bundle.getPhotoSlotIds()) {
            assertTrue(bundle.getPhotoView(slot) instanceof PhotoBundlePhotoView);
            assertEquals(preview, bundle.getPhotoView(slot).getViewParams().imagePath);
        }
    }

    @Test
    public void aPhotoBundleFromMyDealsIsSubmittedOnceItsPrintsAreFilledIntoTheDealsCartAtTheStandInsPrice() throws Exception {
        // The finally block stops DealsJobSupport even when an assert fails.
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("bundle@example.com");
            MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                    DealsJobSupport.openDeal(list, "Photo Bundle")).setup().get();
            PhotoBundleFragment page = (PhotoBundleFragment) activity.getSupportFragmentManager().getFragments().get(0);
            // The bundle view appears some time after setup, so the test polls until
            // photo_container has a child.
            DealsJobSupport.runUntil(() -> bundleOf(page) != null);
            DealsJobSupport.tap(bundleOf(page).getPhotoView("slot_8x10").getImageTouchView());
            DealsJobSupport.pickPhoto(activity, "school");
            android.view.View submit = page.getView().findViewById(R.id.md_submit);
            // The photo fills the big print, which every other print follows.
            PhotoBundleView bundle = bundleOf(page);
            // Waits until every slot's image view has a drawable, which is when the big print's
            // photo has reached all the others.
            DealsJobSupport.runUntil(() -> {
                for (String slot : bundle.getPhotoSlotIds()) {
                    if (bundle.getPhotoView(slot).getImageTouchView().getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            });

            // Under the prints, each control says what it does: no bare shapes.
            assertLabelled(page, R.id.photo_edit_layout, "Edit photo");
            assertLabelled(page, R.id.photo_background_layout, "Background");
            assertLabelled(page, R.id.photo_first_option, "Matte finish");
            assertLabelled(page, R.id.photo_second_option, "Glossy finish");
            assertFalse(page.getView().findViewById(R.id.tab_icon).isShown());

            // Two of the bundle, picked on the quantity row's picker.
            DealsJobSupport.tap(page.getView().findViewById(R.id.photo_count_layout));
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            NumberPicker counts = picker.findViewById(com.zalrolix.mydeaslib.R.id.count_picker);
            assertTrue(counts.isShown());
            counts.setValue(2);
            // NumberPicker.setValue does not call the value change listener, so the test calls it
            // by hand with the move from 1 to 2, as a user's scroll would.
            shadowOf(counts).getOnValueChangeListener().onValueChange(counts, 1, 2);
            // The positive button commits the count; the short run that follows gives the page
            // time to update its quantity label.
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            DealsJobSupport.run(300);
            assertEquals("Quantity:2", ((TextView) page.getView().findViewById(R.id.photo_count_size)).getText().toString());

            DealsJobSupport.tap(submit);
            // Submitting finishes the designer; next, confirmAddress and openCart then walk on to
            // the cart.
            assertTrue(activity.isFinishing());
            UpsellShoppingCartActivity cart = DealsJobSupport.openCart(DealsJobSupport.confirmAddress(DealsJobSupport.next()));
            // Reads the direct texts of the cart's first row; the same text is the failure message
            // below, so a miss shows what the row held.
            String row = texts((ViewGroup) ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildAt(0));
            assertTrue(row, row.contains("School bundle") && row.contains("$25.98"));
        } finally {
            DealsJobSupport.stop();
        }
    }

    @Test
    public void theQuantityPickerClosesRatherThanDropTheChoiceWhenTheScreenTurnsWhileItIsOpen() throws Exception {
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("turn@example.com");
            ActivityController<MDUpsellTemplateActivity> designer = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                    DealsJobSupport.openDeal(list, "Photo Bundle")).setup();
            PhotoBundleFragment page = (PhotoBundleFragment) designer.get().getSupportFragmentManager().getFragments().get(0);
            DealsJobSupport.runUntil(() -> bundleOf(page) != null);
            DealsJobSupport.tap(bundleOf(page).getPhotoView("slot_8x10").getImageTouchView());
            DealsJobSupport.pickPhoto(designer.get(), "turn");
            // The quantity row takes a tap once the bundle has its photo.
            android.view.View countRow = page.getView().findViewById(R.id.photo_count_layout);
            DealsJobSupport.runUntil(countRow::isEnabled);
            DealsJobSupport.tap(countRow);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            // The screen turns while the picker is open. The picker could no longer hand on a
            // choice, so it is gone rather than left open to drop one.
            RuntimeEnvironment.setQualifiers("+land");
            designer.configurationChange();
            DealsJobSupport.run(300);
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            // Either no dialog at all or one that is no longer showing passes.
            assertTrue(shown == null || !shown.isShowing());
        } finally {
            DealsJobSupport.stop();
        }
    }

    /**
     * Checks that the control is shown with a real size and that one of its direct TextView texts
     * ends with the label: texts "Edit photo" and "x" give "Edit photo|x|", which contains "Edit
     * photo|".
     */
    private static void assertLabelled(PhotoBundleFragment page, int id, String label) {
        ViewGroup control = page.getView().findViewById(id);
        assertTrue(control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        assertTrue(texts(control), texts(control).contains(label + "|"));
    }

    /**
     * Joins the texts of the group's direct TextView children, each followed by '|', skipping
     * other views and anything nested deeper; a group with no TextView child gives an empty
     * string.
     */
    private static String texts(ViewGroup group) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof android.widget.TextView) {
                all.append(((android.widget.TextView) group.getChildAt(i)).getText()).append('|');
            }
        }
        return all.toString();
    }
}
