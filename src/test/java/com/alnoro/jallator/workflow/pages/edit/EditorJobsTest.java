/*
 * Runs one whole flow under Robolectric with native graphics. The home screen's tap area opens the
 * photo picker, the first photo goes to the size page, and the photo there opens EditorActivity.
 * servePhoto writes a real 1600x1200 JPEG behind media id 11, so the picker, size page and editor
 * all decode actual pixels. openEditor and drag drive the editor. The test checks that a turn and
 * a drag reach the cart item's "4x6" edit meta when saved, and that leaving without saving keeps
 * the earlier values.
 */
package com.alnoro.jallator.workflow.pages.edit;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.GalleryPickTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import server.BackendServer;

/** A print's photo edited from the size page: turned and cropped, kept in its cart item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class EditorJobsTest {

    /** The media store serves the first photo (id 11), a landscape picture, from its file. */
    public static void servePhoto() throws IOException {
        // Written under GalleryPickTest.Media.DIR; mkdirs creates the folder if it is missing.
        File picture = new File(GalleryPickTest.Media.DIR, "beach.jpg");
        picture.getParentFile().mkdirs();
        // Landscape 4:3, blue, with a yellow strip over its left quarter (x 0 to 400, full
        // height).
        Bitmap beach = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        beach.eraseColor(Color.BLUE);
        Paint sun = new Paint();
        sun.setColor(Color.YELLOW);
        new Canvas(beach).drawRect(0, 0, 400, 1200, sun);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            beach.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the media provider under the authority "media", the authority of the content
        // URI below.
        Robolectric.buildContentProvider(GalleryPickTest.Media.class).create("media");
        // Each open of that URI reads the file through a new stream, so every decode gets the
        // whole file; a read failure surfaces as an AssertionError.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/images/media/11"), () -> {
                    try {
                        return new FileInputStream(picture);
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                });
    }

    private static EditorActivity openEditor(SelectSizeActivity sizes) throws InterruptedException {
        View photo = sizes.findViewById(R.id.selectsize_photo);
        // The photo must be shown and laid out with a non-zero size before it is clicked; the
        // click starts EditorActivity, built from the started intent.
        assertTrue(photo.isShown() && photo.getWidth() > 0 && photo.getHeight() > 0);
        photo.performClick();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(sizes).getNextStartedActivity()).setup().get();
        // Returns only once the ImageTouchView reports a mask helper, polled with waitFor.
        waitFor(() -> ((ImageTouchView) editor.findViewById(R.id.image)).getMaskHelper() != null);
        return editor;
    }

    private static void drag(View view, float dy) {
        // Down at (200, 200), a move at 50 ms and an up at 100 ms to (200, 200 + dy): one vertical
        // drag of dy pixels, where a positive dy moves down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 200 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 200 + dy, 0));
    }

    @Test
    public void thePhotoOnTheSizePageOpensTheEditorWhoseTurnAndCropTheCartItemKeeps() throws Exception {
        // The Cart singleton is emptied first, so index 0 of the active items below is this test's
        // photo.
        Cart.getInstance().resetCart();
        servePhoto();
        BackendServer backend = BackendTestSupport.startBackend("eve@example.com");

        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advances the main looper by one second so the home screen's delayed work runs before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The home page's tap-anywhere area.
        home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView()
                .findViewById(R.id.root_layout).performClick();
        Intent pick;
        // Skips other activities the home starts until the picker's intent; if none matches, pick
        // becomes null and the loop throws.
        do {
            pick = shadowOf(home).getNextStartedActivity();
        } while (!SelectPhotoActivity.class.getName().equals(pick.getComponent().getClassName()));
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // Waits for the grid to list the served photo, then clicks its first cell.
        waitFor(() -> !grid.getPhotos().isEmpty());
        ((RecyclerView) grid.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the picker's root is clicked; after the looper idles, the next started
        // intent opens SelectSizeActivity.
        pickerRoot.getChildAt(pickerRoot.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectSizeActivity sizes = Robolectric.buildActivity(SelectSizeActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ImageView) sizes.findViewById(R.id.selectsize_photo)).getDrawable() != null);
        // The cart item holding the picked photo; its edit meta is checked after each editor
        // session.
        Cart.CartItem item = Cart.getInstance().getActiveItems().get(0);

        // A quarter turn, a drag down, saved: the cart item's 4x6 print keeps them.
        EditorActivity editor = openEditor(sizes);
        View rotate = editor.findViewById(R.id.menuRotate);
        assertTrue(rotate.isShown() && rotate.getWidth() > 0);
        rotate.performClick();
        drag(editor.findViewById(R.id.image), 60);
        editor.findViewById(R.id.editor_save_button).performClick();
        // Saving finishes the editor at once, with no wait needed.
        assertTrue(editor.isFinishing());
        PhotoEditHelper.ImageMeta kept = item.getEditMeta("4x6");
        // One rotate click gives 90 degrees, and the 60 px drag down gives a relative Y offset
        // above 0.1.
        assertEquals(90f, kept.rotate, 0.01f);
        assertTrue(kept.relativeOffsetY > 0.1f);
        float savedOffset = kept.relativeOffsetY;

        // Reopened, dragged, and left with "Don't save": the kept crop stays as it was.
        EditorActivity again = openEditor(sizes);
        drag(again.findViewById(R.id.image), -50);
        // Back with an unsaved drag asks whether to save; the negative button is the don't-save
        // answer.
        again.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertEquals(savedOffset, item.getEditMeta("4x6").relativeOffsetY, 0.0001f);
        backend.stop();
    }
}
