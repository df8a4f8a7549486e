/*
 * Drives DynamicFragment, the designer for configured dynamic products, inside
 * MDUpsellTemplateActivity. openDeal parses a small template and overlay config into
 * DynamicTemplateManager and puts a DYNAMIC deal for it into the session before building the host.
 * The tests place a photo through the selector callback, pick a background that applies only on
 * confirm, and run a full wall-clock order from My Deals to the cart. Native graphics mode makes
 * drawing produce real pixels, which onScreen reads back to check what the screen actually shows.
 * find and text walk the view tree to reach views by type or by label.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;

import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtySquare;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.SquareItemUnit;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * In native mode, drawing to a Bitmap produces real pixels, which the colour checks below depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicDesignerTest {

    /**
     * The config defines an overlay "mug_cells" with one full-size cell holding slot "front", and
     * a template "mug_tpl" whose entry t1 has default layout L with a single 100x100 photo slot
     * named front. Product dyn_mug ties the two together. Its "ui" value is itself JSON in a
     * string, so its quotes are escaped twice. layoutExtra is inserted into layout L and uiExtra
     * into the designer object, so each must begin with a comma or be empty.
     */
    private static MDUpsellTemplateActivity openDeal(String layoutExtra, String uiExtra) throws Exception {
        DynamicTemplateManager.getInstance().parseConfig(new JSONObject("{"
                + "\"templates\":{\"mug_cells\":{\"portrait\":{\"id\":\"portrait\",\"width\":100,\"height\":100,"
                + "\"shapes\":[{\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"slot_names\":[\"front\"]}]}},\"mug_tpl\":{\"t1\":{\"default_layout_id\":\"L\",\"width\":100,\"height\":100,"
                + "\"layouts\":[{\"layout_id\":\"L\"" + layoutExtra + ",\"photo_slot\":[{\"name\":\"front\",\"x\":0,\"y\":0,\"w\":100,\"h\":100}]}]}}},"
                + "\"dynamic_pcu\":{\"dyn_mug\":{\"template\":\"mug_tpl\",\"overlay\":\"mug_cells\",\"product_name_singular\":\"mug\",\"product_name_plural\":\"mugs\","
                + "\"ui\":\"{\\\"designer\\\":{\\\"banner\\\":{\\\"show\\\":false},\\\"cta_button\\\":{\\\"show\\\":true,\\\"text\\\":\\\"Add\\\"},\\\"no_thanks\\\":{\\\"show\\\":true,\\\"text\\\":\\\"No thanks\\\"}" + uiExtra + "}}\"}}}"));
        // The deal's sku dyn_mug matches the dynamic_pcu key, which links it to the config above.
        MyDealsUpsellManager.UpsellItem deal = MyDealsUpsellManager.getInstance().parseUpsellItem(
                new JSONObject("{\"id\":\"d1\",\"type\":\"dynamic\",\"products\":[{\"sku\":\"dyn_mug\"}]}"));
        UpsellSession.getInstance().setProductAndOrder(ProductType.DYNAMIC, deal);

        // This deal is not from My Deals, and it carries an empty order and a shipping method.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("orderInfo", "{}").putExtra("ShippingMethod", "standard")
                .putExtra("INTENT_PARAM_FROM_MYDEALS", false).putExtra("INTENT_PARAM_PRODUCT", ProductType.DYNAMIC);
        MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theDesignerOpensOnTheFirstTemplateAndSavesAFilledItem() throws Exception {
        MDUpsellTemplateActivity activity = openDeal("", "");
        // The host's first fragment must be the dynamic designer, otherwise the cast fails.
        DynamicFragment page = (DynamicFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("t1", page.getItemKey());
        assertTrue(page.getView() != null);
        // Opening the designer creates a repository item for template t1 using its default layout
        // L.
        DynamicItem item = DynamicItemRepository.getInstance().getItem("t1");
        assertEquals("L", item.getLayoutId());
        assertTrue(page.pcuView != null);

        // Opening the selector registers the callback that the test then takes from
        // SelectPhotoConstants and feeds a local 800x600 photo.
        page.openPhotoSelector(null);
        Photo photo = new Photo();
        photo.id = "p1";
        photo.path = "/sdcard/p1.jpg";
        photo.from = Source.Local;
        photo.width = 800;
        photo.height = 600;
        SelectPhotoConstants.SelectPhotoCallback picker = SelectPhotoConstants.getSelectPhotoCallback();
        picker.onPhotoSelected("local", photo, new Album(), null);
        picker.onSelectFinished(activity);
        ShadowLooper.idleMainLooper();

        // The one slot is now filled, so adding to cart succeeds, stores one designed item, and
        // enables the host's action button.
        assertEquals(1, item.countFilledPhotos());
        assertTrue(page.addToCart());
        assertEquals(1, UpsellSession.getInstance().getDesignedItems().size());
        assertTrue(activity.getActionButton().isEnabled());
    }

    @Test
    public void theBackgroundPickerChangesTheItemsBackgroundOnConfirmOnly() throws Exception {
        // Two backgrounds are added, "plain" marked as the default and "stars" with a foreground
        // image. The ui extra turns on the sentiment edit text layout.
        MDUpsellTemplateActivity activity = openDeal(",\"background_list\":[{\"background_id\":\"plain\",\"title\":\"Plain\",\"is_default\":true},"
                + "{\"background_id\":\"stars\",\"title\":\"Stars\",\"foreground\":\"stars.png\"}]",
                ",\\\"sentiment_edit_text_layout\\\":{\\\"show\\\":true}");
        DynamicFragment page = (DynamicFragment) activity.getSupportFragmentManager().getFragments().get(0);
        DynamicItem item = DynamicItemRepository.getInstance().getItem("t1");
        assertEquals("plain", item.getBackgroundId());

        ViewGroup controls = page.getView().findViewById(R.id.titleLayout);
        // The background picker is the first TextView in the first child of titleLayout.
        TextView picker = (TextView) ((ViewGroup) controls.getChildAt(0)).getChildAt(0);
        picker.performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.rv);
        // The sheet's RecyclerView is measured with unspecified specs and laid out at 320x400 so
        // that a view holder exists for position 1.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 400);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a row only marks it. The item keeps "plain" until Confirm applies "stars" and
        // closes the sheet.
        assertEquals("plain", item.getBackgroundId());
        sheet.findViewById(R.id.tv_confirm).performClick();
        assertEquals("stars", item.getBackgroundId());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void twoClocksOfTheSecondSizeFromMyDealsWithTwoPhotosAndACaptionAreInTheDealsCartAtThatSizesPrice() throws Exception {
        try {
            MyDealsListActivity list = DealsJobSupport.openMyDealsFromTheDrawer("clock@example.com");
            MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class,
                    DealsJobSupport.openDeal(list, "Wall Clock")).setup().get();
            DynamicFragment page = (DynamicFragment) activity.getSupportFragmentManager().getFragments().get(0);
            // The template's two photo slots, placed in the product's frame ("overlay" cells).
            DealsJobSupport.runUntil(() -> page.pcuView != null && find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).size() == 2);
            // An empty slot's prompt is whole, inside its slot; Add to cart is held back (and looks it) until a photo is in.
            TextView prompt = text(find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).get(0), "Tap to add a photo");
            // The prompt fits its slot: its text is no taller than the view, the view is at least
            // as wide as the word "photo", and it is no wider than its parent.
            assertTrue(prompt.isShown() && prompt.getLayout().getHeight() <= prompt.getHeight()
                    && prompt.getWidth() >= prompt.getPaint().measureText("photo") && prompt.getWidth() <= ((View) prompt.getParent()).getWidth());
            View addToCart = page.getView().findViewById(R.id.btn_addToOrder);
            assertFalse(addToCart.isEnabled());
            // Records the button's colour while disabled, sampled at a tenth of its width and half
            // its height; a 200x48 button is sampled at (20, 24).
            int heldBack = onScreen(addToCart, addToCart.getWidth() / 10, addToCart.getHeight() / 2);
            DealsJobSupport.tap(find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).get(0));
            DealsJobSupport.pickPhoto(activity, "garden");
            // The picked (black) photo is what the slot (laid out again with it) shows: no layer of the clock lies over it.
            DealsJobSupport.runUntil(() -> find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).stream().limit(1)
                    .anyMatch(slot -> centreOnScreen(slot) == Color.BLACK));
            // It fills its slot (a wide band) as the slot's helper places it, not a small picture in the middle.
            PCUPhotoView filled = find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).get(0);
            // Black at a sixth and at five sixths of the slot width, both at three quarters of its
            // height, shows the photo spans the slot. A 300x120 slot is sampled at (50, 90) and
            // (250, 90).
            assertTrue(onScreen(filled, filled.getWidth() / 6, filled.getHeight() * 3 / 4) == Color.BLACK
                    && onScreen(filled, filled.getWidth() * 5 / 6, filled.getHeight() * 3 / 4) == Color.BLACK);
            DealsJobSupport.tap(find(page.pcuView, PCUPhotoView.class, new ArrayList<>()).get(1));
            DealsJobSupport.pickPhoto(activity, "lake");
            assertEquals(2, DynamicItemRepository.getInstance().getItem(page.getItemKey()).countFilledPhotos());
            // With both slots filled, the button is enabled and its colour at the same point
            // differs from the disabled one.
            assertTrue(addToCart.isEnabled() && onScreen(addToCart, addToCart.getWidth() / 10, addToCart.getHeight() / 2) != heldBack);

            // The caption: Add text opens its editor, whose Done (the screen's action button) goes back.
            DealsJobSupport.tap(text(page.getView(), "Add text"));
            ViewGroup rows = activity.findViewById(R.id.caption_list);
            // Waits until the caption list holds a single row.
            DealsJobSupport.runUntil(() -> rows != null && rows.getChildCount() == 1);
            EditText caption = find(rows, EditText.class, new ArrayList<>()).get(0);
            assertTrue(caption.isShown());
            caption.setText("Our kitchen");
            // The action button serves as the caption editor's Done.
            DealsJobSupport.tap(activity.getActionButton());
            // The designer again, its caption on the clock.
            DealsJobSupport.runUntil(() -> page.isVisible() && find(page.pcuView, TextView.class, new ArrayList<>()).stream()
                    .anyMatch(view -> view.isShown() && "Our kitchen".contentEquals(view.getText())));
            // Back on the designer, the action button is hidden and the label "Add text" has
            // become "Edit text".
            assertFalse(activity.getActionButton().isShown());
            assertTrue(text(page.getView(), "Edit text").isShown());

            // The size row: its two sizes; 12 in picked (the design goes on to that size's template), then two
            // clocks on the quantity picker.
            assertTrue(text(page.getView(), "10 in").isShown());
            // The second size unit picks 12 in, and the first quantity square opens the count
            // dialog.
            DealsJobSupport.tap(find(page.getView(), SquareItemUnit.class, new ArrayList<>()).get(1));
            DealsJobSupport.tap(find(page.getView(), QtySquare.class, new ArrayList<>()).get(0));
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            NumberPicker counts = picker.findViewById(com.zalrolix.mydeaslib.R.id.count_picker);
            assertTrue(counts.isShown());
            counts.setValue(2);
            // setValue does not fire the listener, so it is called through the shadow with the old
            // value 1 and the new value 2.
            shadowOf(counts).getOnValueChangeListener().onValueChange(counts, 1, 2);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            DealsJobSupport.run(300);
            assertTrue(text(page.getView(), "2 wall clocks").isShown());

            DealsJobSupport.tap(page.getView().findViewById(R.id.btn_addToOrder));
            assertTrue(activity.isFinishing());
            // The first designed item's JSON carries the caption text.
            assertTrue(UpsellSession.getInstance().getDesignedItems().get(0).toString().contains("\"text\":\"Our kitchen\""));
            UpsellShoppingCartActivity cart = DealsJobSupport.openCart(DealsJobSupport.confirmAddress(DealsJobSupport.next()));
            ViewGroup row = (ViewGroup) ((ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildAt(0);
            // The row shows the unit price and the total for two, 2 x $29.99 = $59.98.
            assertTrue(text(row, "Wall clock").isShown() && text(row, "$29.99").isShown() && text(row, "$59.98").isShown());
        } finally {
            DealsJobSupport.stop();
        }
    }

    /** The colour the screen shows at the view's centre. */
    private static int centreOnScreen(android.view.View view) {
        // Integer division takes the centre, so a view 101 wide is sampled at x = 50.
        return onScreen(view, view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The colour the screen shows at a point of the view. */
    private static int onScreen(android.view.View view, int x, int y) {
        // Each call redraws the whole root view into a new bitmap of the root's size.
        android.view.View screen = view.getRootView();
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        // Offsets the point by the view's position in the window, so the root must start at the
        // window's origin for the pixel to match.
        view.getLocationInWindow(at);
        return drawn.getPixel(at[0] + x, at[1] + y);
    }

    /**
     * Returns the first TextView whose text equals the label; contentEquals also accepts styled
     * text.
     */
    private static TextView text(View root, String label) {
        for (TextView view : find(root, TextView.class, new ArrayList<>())) {
            if (label.contentEquals(view.getText())) {
                return view;
            }
        }
        StringBuilder shown = new StringBuilder();
        for (TextView view : find(root, TextView.class, new ArrayList<>())) {
            shown.append(view.getText()).append('|');
        }
        // When no label matches, the failure lists every label found, separated by '|'.
        throw new AssertionError(label + " not shown in " + shown);
    }

    /**
     * Collects matches in pre-order, the view itself before its children, into the list it was
     * given, and returns that list; callers pass a new list each time so earlier results do not
     * pile up.
     */
    private static <V> List<V> find(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
