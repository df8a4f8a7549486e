package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home's "add photos": the device's photos in the picker, picked into the print cart; its Google source. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {

    @Before
    public void emptyCart() {
        // other test classes may leave cart items behind
        Cart.getInstance().resetCart();
    }

    /** The device's media store, holding three photos; the oldest is 60 MB. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (projection.length != 8) {
                return cursor; // no thumbnails
            }
            cursor.addRow(new Object[]{11L, "beach.jpg", 1600, 1200, 2_000_000L, 1700000300000L, 1700000300L, 0});
            cursor.addRow(new Object[]{12L, "dog.jpg", 1200, 1600, 3_000_000L, 1700000200000L, 1700000200L, 90});
            cursor.addRow(new Object[]{13L, "huge.jpg", 8000, 6000, 60_000_000L, 1700000100000L, 1700000100L, 0});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        Cart.getInstance().resetCart();
        SelectPhotoConstants.removeSelectPhotoPickerListener();
        com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider.clearLatestSelectInfo();
    }

    private static SelectPhotoActivity openPickerFromHome(Activity home) throws InterruptedException {
        Robolectric.buildContentProvider(Media.class).create("media");
        HomeBaseFragment.startSelectPhoto(home);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), started.getComponent().getClassName());
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, started).setup().get();
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 500 && grid.getPhotos().isEmpty(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static void tap(SelectPhotoActivity picker, int position) {
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = (RecyclerView) grid.getView();
        RecyclerView.ViewHolder cell = list.findViewHolderForAdapterPosition(position);
        assertNotNull("cell " + position + " is laid out", cell);
        cell.itemView.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> cartPhotoIds() {
        List<String> ids = new ArrayList<>();
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            ids.add(item.getPhotoId());
        }
        return ids;
    }

    @Test
    public void pickedDevicePhotosGoIntoTheCartAndDoneOpensSizes() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SelectPhotoActivity picker = openPickerFromHome(home);
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        assertEquals(3, grid.getPhotos().size());
        assertEquals("content://media/external/images/media/11", grid.getPhotos().get(0).path);

        tap(picker, 0);
        tap(picker, 1);
        assertEquals(List.of("11", "12"), cartPhotoIds());
        Cart.CartItem dog = Cart.getInstance().findItemByPhotoId("12");
        assertEquals("content://media/external/images/media/12", dog.getUri());

        tap(picker, 0);
        assertEquals("a second tap takes the photo back out", List.of("12"), cartPhotoIds());

        Button done = findDone(picker);
        done.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        Intent next = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(SelectSizeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPhotoOver50MbIsRefusedWithADialog() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SelectPhotoActivity picker = openPickerFromHome(home);
        tap(picker, 2);
        assertTrue(cartPhotoIds().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The Google Drive source asks Google to sign in; the offline sign-in service refuses. */
    @Test
    public void theGoogleDriveSourceAsksGoogleWhichRefusesOffline() throws Exception {
        Robolectric.buildContentProvider(Media.class).create("media");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView()
                .findViewById(R.id.root_layout).performClick();
        Intent pick;
        do {
            pick = Shadows.shadowOf(home).getNextStartedActivity();
        } while (!SelectPhotoActivity.class.getName().equals(pick.getComponent().getClassName()));
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        Button google = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals("Google Drive", google.getText().toString());
        assertTrue(google.isShown() && google.getWidth() > 0 && google.getHeight() > 0);

        google.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        assertEquals(Source.GoogleDrive, grid.getSource());
        assertTrue(grid.getPhotos().isEmpty());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().contains("Google Play services"));
    }

    private static Button findDone(SelectPhotoActivity picker) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        return (Button) root.getChildAt(root.getChildCount() - 1);
    }
}
