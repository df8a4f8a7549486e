package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SizesViewBar;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.repository.FPABTestRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import server.BackendServer;

/**
 * A print order from the launcher against the backend stand-in: three gallery photos (one too
 * small for its print), sizes, the upload, the first shipping address and the cart, then a card
 * payment (refused) or a free order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class PrintOrderJobTest {
    private static final File GALLERY = new File(System.getProperty("java.io.tmpdir"), "gallery" + System.nanoTime());
    /** Each test a new customer: the app keeps the addresses it saw by the customer's e-mail. */
    private static int customers;
    private BackendServer backend;

    /** The device's media store: three photos the test made, the newest 240x160 pixels. */
    public static class Media extends ContentProvider {
        static final Object[][] PHOTOS = {
                {21L, "small.jpg", 240, 160}, {22L, "beach.jpg", 1800, 1200}, {23L, "dog.jpg", 1200, 1800}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (projection.length != 9) {
                return cursor; // no thumbnails
            }
            for (int i = 0; i < PHOTOS.length; i++) {
                File file = new File(GALLERY, (String) PHOTOS[i][1]);
                long modified = 1700000300L - i * 100;
                cursor.addRow(new Object[]{PHOTOS[i][0], PHOTOS[i][1], PHOTOS[i][2], PHOTOS[i][3], file.length(),
                        modified * 1000, modified, 0, file.getPath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            for (Object[] photo : PHOTOS) {
                if (uri.getLastPathSegment().equals(String.valueOf(photo[0]))) {
                    return ParcelFileDescriptor.open(new File(GALLERY, (String) photo[1]), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            throw new FileNotFoundException(uri.toString());
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        GALLERY.mkdirs();
        for (Object[] photo : Media.PHOTOS) {
            BufferedImage image = new BufferedImage((Integer) photo[2], (Integer) photo[3], BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, ((Long) photo[0]).intValue());
            ImageIO.write(image, "jpg", new File(GALLERY, (String) photo[1]));
        }
        // The host's part: the media store, mounted storage and the photo permission.
        Robolectric.buildContentProvider(Media.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        backend = SignedInBackend.start("ann" + ++customers + "@example.com");
        PreferenceStore.instance().putBoolean("welcome_done", true);
        Cart.getInstance().resetCart();
    }

    @After
    public void tearDown() throws Exception {
        SignedInBackend.stop(backend);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A user's tap: only on a view that is shown and has a size. */
    private static void tap(View view) throws InterruptedException {
        assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
        idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The upload list's rows that show their photo's thumbnail. */
    private static int thumbnailsShown(FBYUploadingProgressActivity upload) {
        int shown = 0;
        ListView rows = upload.findViewById(R.id.listView_upload);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ImageView thumbnail = rows.getChildAt(i).findViewById(R.id.upload_list_item_thumbnail);
            if (thumbnail.isShown() && thumbnail.getWidth() > 0 && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null) {
                shown++;
            }
        }
        return shown;
    }

    /** The edit text inside an address form field (an input layout). */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * From the home page to the priced cart: the three photos picked, a 5x7 print added to the
     * second, the small photo's warning accepted, the upload, and the first shipping address.
     */
    private ShoppingCartActivity cartFromTheLauncher() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start-up data (prices, experiments) comes in on the launcher's timers.
        for (int i = 0; i < 200 && !(Price.isReady() && FPABTestRepository.getAbTestJsonObject() != null); i++) {
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The home page's way to the photos: a campaign's picture, else a tap anywhere on the page.
        View page = home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView();
        tap(page.findViewById(R.id.mcrib_home) != null ? page.findViewById(R.id.mcrib_home) : page.findViewById(R.id.root_layout));
        SelectPhotoActivity picker = follow(home, SelectPhotoActivity.class);
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> grid.getPhotos().size() == 3);
        idle();
        for (int i = 0; i < 3; i++) {
            tap(((RecyclerView) grid.requireView()).findViewHolderForAdapterPosition(i).itemView);
        }
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        tap(pickerRoot.getChildAt(pickerRoot.getChildCount() - 1));

        SelectSizeActivity sizes = follow(picker, SelectSizeActivity.class);
        idle();
        tap(sizes.findViewById(R.id.selectsize_next));
        SizesViewBar bar = (SizesViewBar) ((ViewGroup) sizes.findViewById(R.id.selectsize_bar_container)).getChildAt(0);
        tap(PrintSizeJobsTest.sizeTab(bar, "5x7", bar));
        tap(dialog(sizes, "QuantityPickerDialog").getButton(DialogInterface.BUTTON_POSITIVE));
        tap(sizes.findViewById(R.id.selectsize_continue));
        // 240x160 pixels are too few for a 4x6 print (400x600 at its 100 dpi): the warning first.
        assertEquals(null, shadowOf(sizes).peekNextStartedActivity());
        tap(dialog(sizes, "LowResolutionAlertDialog").getButton(DialogInterface.BUTTON_POSITIVE));

        // The upload list while photos are going up, each row with its photo's thumbnail; the cart
        // at once when the background upload (started at home) sent them all during the sizes.
        Activity beforeCart = sizes;
        if (FBYUploadingProgressActivity.class.getName().equals(shadowOf(sizes).peekNextStartedActivity().getComponent().getClassName())) {
            FBYUploadingProgressActivity upload = follow(sizes, FBYUploadingProgressActivity.class);
            waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
            for (int i = 0; i < 50 && thumbnailsShown(upload) < 3; i++) {
                idle();
            }
            assertEquals(3, thumbnailsShown(upload));
            beforeCart = upload;
        }
        // No address yet: the cart opens the address form, whose saved address reopens the cart.
        ShoppingCartActivity empty = follow(beforeCart, ShoppingCartActivity.class);
        ShippingAddressActivity address = follow(empty, ShippingAddressActivity.class);
        editText(address.findViewById(R.id.address1_field)).setText("12 Main St");
        editText(address.findViewById(R.id.city_field)).setText("Springfield");
        editText(address.findViewById(R.id.zip_code)).setText("62701");
        Spinner states = address.findViewById(R.id.state_spinner);
        for (int i = 0; i < states.getCount(); i++) {
            if ("IL".equals(((State) states.getItemAtPosition(i)).code)) {
                states.setSelection(i);
            }
        }
        tap(address.findViewById(R.id.save_button));
        waitFor(() -> shadowOf(address).peekNextStartedActivity() != null);
        ShoppingCartActivity cart = follow(address, ShoppingCartActivity.class);
        waitFor(() -> !text(cart, R.id.lblGrandtotal).isEmpty());
        idle();
        return cart;
    }

    @Test
    public void galleryPhotosWithSizesUploadAndAFreeOrderIsPlacedWithThemAndTheNewAddress() throws Exception {
        ShoppingCartActivity cart = cartFromTheLauncher();
        ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(rows.getChildAt(i).isShown() && rows.getChildAt(i).getHeight() > 0);
        }
        assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.lbCommonCount)).getText().toString());
        assertEquals("$0.99", ((TextView) rows.getChildAt(1).findViewById(R.id.lblCommonAmount)).getText().toString());
        assertEquals("$3.55", text(cart, R.id.lblGrandtotal));

        tap(cart.findViewById(R.id.text_promo_code));
        PromoCodeDialog promo = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        ((EditText) promo.requireView().findViewById(R.id.text_promo_code)).setText("FREEPRINTS");
        tap(promo.requireView().findViewById(R.id.btnEnterPromoCode));
        waitFor(() -> "$0.00".equals(text(cart, R.id.lblGrandtotal)));
        idle();
        tap(cart.findViewById(R.id.btnContinue));
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        OrderConfirmActivity confirm = follow(cart, OrderConfirmActivity.class);
        String orderId = text(confirm, R.id.lblOrderID);
        assertEquals("$0.00", text(confirm, R.id.orderconfirm_lblGrandtotal));

        // The stand-in holds the order, sent to the address the form saved, with the photos' bytes.
        String session = "_sessionKey=" + AccountManager.getSessionKey();
        JsonObject order = post(backend, "customer.get_order", session + "&orderID=" + orderId).getAsJsonObject("order");
        JsonObject saved = post(backend, "customer.get_address_list", session).getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("12 Main St", saved.get("addr1").getAsString());
        assertEquals(saved.get("id").getAsString(), order.get("address_id").getAsString());
        List<String> sent = new ArrayList<>();
        for (JsonElement photo : post(backend, "albums.album", session + "&album_id=" + order.get("album_id").getAsString())
                .getAsJsonArray("photos")) {
            sent.add(Arrays.toString(new URL(photo.getAsJsonObject().get("url").getAsString()).openStream().readAllBytes()));
        }
        List<String> picked = new ArrayList<>();
        for (Object[] photo : Media.PHOTOS) {
            picked.add(Arrays.toString(Files.readAllBytes(new File(GALLERY, (String) photo[1]).toPath())));
        }
        assertTrue(sent.containsAll(picked) && picked.containsAll(sent));

        tap(confirm.findViewById(R.id.orderconfirm_continue));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void aCardPaymentIsRefusedOnThePaymentPageAndNoOrderIsPlaced() throws Exception {
        ShoppingCartActivity cart = cartFromTheLauncher();
        tap(cart.findViewById(R.id.btnContinue));
        PaymentActivity payment = follow(cart, PaymentActivity.class);
        idle();
        ((EditText) payment.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        tap(payment.findViewById(R.id.payment_btnShowDatePicker));
        DialogFragment expiry = null;
        for (Fragment fragment : payment.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                expiry = (DialogFragment) fragment;
            }
        }
        NumberPicker year = expiry.requireDialog().findViewById(R.id.year_datepicker);
        year.setValue(year.getValue() + 1);
        tap(((AlertDialog) expiry.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        tap(payment.findViewById(R.id.btnCreditCardPay));

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("Card payment is not available.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(payment.isFinishing());
        assertEquals(0, post(backend, "customer.get_orders", "_sessionKey=" + AccountManager.getSessionKey())
                .getAsJsonArray("orders").size());
    }
}
