package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SizesViewBar;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * A user's print order from the launcher's home page against the backend stand-in: three gallery
 * photos picked (one too small for its print), sizes, the upload, the first shipping address on
 * the address form, the cart, and a free order with the FREEPRINTS code. Tests that need a placed
 * order place it this way (their class needs PrintSizeJobsTest.SystemConfiguration).
 */
public final class PrintOrderSteps {
    public static final File GALLERY = new File(System.getProperty("java.io.tmpdir"), "gallery" + System.nanoTime());

    /** The device's media store: three photos the test made, the newest 240x160 pixels. */
    public static class Media extends ContentProvider {
        public static final Object[][] PHOTOS = {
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

    /** The host's part: the media store with its photos, mounted storage and the photo permission. */
    public static void hostGallery() throws IOException {
        GALLERY.mkdirs();
        for (Object[] photo : Media.PHOTOS) {
            BufferedImage image = new BufferedImage((Integer) photo[2], (Integer) photo[3], BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, ((Long) photo[0]).intValue());
            ImageIO.write(image, "jpg", new File(GALLERY, (String) photo[1]));
        }
        Robolectric.buildContentProvider(Media.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A user's tap: only on a view that is shown and has a size, once the screen is laid out. */
    public static void tap(View view) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
        idle();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into an address form's field. */
    public static void type(Activity form, int fieldId, String text) {
        View field = form.findViewById(fieldId);
        if (field instanceof ZipCodeAutoCompleteTextView) {
            ((ZipCodeAutoCompleteTextView) field).setText(text);
        } else {
            ((AddressEditView) field).setText(text);
        }
    }

    /** Fills a new US address on the address form, its state picked from the list, and saves it. */
    public static void addUsAddress(ShippingAddressActivity form, String street, String zip, String state) throws InterruptedException {
        type(form, R.id.first_name_field, "Ann");
        type(form, R.id.last_name_field, "Lee");
        type(form, R.id.address1_field, street);
        type(form, R.id.city_field, "Springfield");
        type(form, R.id.zip_code, zip);
        type(form, R.id.phone_field, "2175550100");
        Spinner states = form.findViewById(R.id.state_spinner);
        for (int i = 0; i < states.getCount(); i++) {
            if (state.equals(((State) states.getItemAtPosition(i)).code)) {
                states.setSelection(i);
            }
        }
        tap(form.findViewById(R.id.save_button));
    }

    /** The upload list's rows that show their photo's thumbnail. */
    static int thumbnailsShown(FBYUploadingProgressActivity upload) {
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

    /** The home page's way to the photos: a campaign's picture, else a tap anywhere on the page. */
    public static View homePage(StartActivity home) {
        View page = home.getSupportFragmentManager().findFragmentById(R.id.root_layout).requireView();
        return page.findViewById(R.id.mcrib_home) != null ? page.findViewById(R.id.mcrib_home) : page.findViewById(R.id.root_layout);
    }

    /**
     * From a tap on the launcher's way to the photos to the priced cart: the three photos picked, a
     * 5x7 print added to the second, the small photo's warning accepted, the upload (its rows'
     * thumbnails shown), a visitor's sign-up when asked, and the first shipping address, 12 Main
     * St, Springfield IL.
     */
    public static ShoppingCartActivity cartFrom(StartActivity home, View photos) throws Exception {
        return cartFrom(home, photos, false);
    }

    /** As cartFrom; with uploaded, the user waits on the sizes until the background upload sent the photos. */
    public static ShoppingCartActivity cartFrom(StartActivity home, View photos, boolean uploaded) throws Exception {
        tap(photos);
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
        if (uploaded) {
            waitFor(Cart.getInstance()::isUpsellReady);
        }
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
        // A visitor is asked to sign in first: the sign-in page's sign-up goes on to the cart.
        if (SigninActivity.class.getName().equals(shadowOf(beforeCart).peekNextStartedActivity().getComponent().getClassName())) {
            beforeCart = signUp(follow(beforeCart, SigninActivity.class));
        }
        // No address yet: the cart opens the address form, whose saved address reopens the cart.
        ShoppingCartActivity empty = follow(beforeCart, ShoppingCartActivity.class);
        ShippingAddressActivity address = follow(empty, ShippingAddressActivity.class);
        addUsAddress(address, "12 Main St", "62701", "IL");
        waitFor(() -> shadowOf(address).peekNextStartedActivity() != null);
        ShoppingCartActivity cart = follow(address, ShoppingCartActivity.class);
        waitFor(() -> !text(cart, R.id.lblGrandtotal).isEmpty());
        idle();
        return cart;
    }

    /** A new customer's sign-up on the sign-in page it opens on; the page ends once signed in. */
    static SigninActivity signUp(SigninActivity signin) throws InterruptedException {
        ((EditText) signin.findViewById(R.id.edtFirstname)).setText("Bea");
        ((EditText) signin.findViewById(R.id.edtLastname)).setText("Stone");
        ((EditText) signin.findViewById(R.id.edtEmail)).setText("bea@example.com");
        ((EditText) signin.findViewById(R.id.edtPassword)).setText("secret2");
        tap(signin.findViewById(R.id.btnCreateAccount));
        waitFor(signin::isFinishing);
        return signin;
    }

    /** A free order placed, then the deal its reply offers declined: the order's confirmation. */
    public static OrderConfirmActivity placeFreeOrder(ShoppingCartActivity cart) throws Exception {
        return declineOffer(submitFreeOrder(cart));
    }

    /** Back on the offer page asks to cancel the offer; yes ends on the order's confirmation. */
    public static OrderConfirmActivity declineOffer(Activity offer) throws Exception {
        offer.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to cancel this offer?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);
        return follow(offer, OrderConfirmActivity.class);
    }

    /** The FREEPRINTS code entered on the cart's promo line, then Continue: the deal the order's reply offers. */
    public static FPUpsellTemplateActivity submitFreeOrder(ShoppingCartActivity cart) throws Exception {
        return submitFreeOrder(cart, FPUpsellTemplateActivity.class);
    }

    /** A free order whose reply offers a deal that opens on the given page. */
    public static <T extends Activity> T submitFreeOrder(ShoppingCartActivity cart, Class<T> offerPage) throws Exception {
        tap(cart.findViewById(R.id.text_promo_code));
        PromoCodeDialog promo = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        ((EditText) promo.requireView().findViewById(R.id.text_promo_code)).setText("FREEPRINTS");
        tap(promo.requireView().findViewById(R.id.btnEnterPromoCode));
        waitFor(() -> "$0.00".equals(text(cart, R.id.lblGrandtotal)));
        idle();
        tap(cart.findViewById(R.id.btnContinue));
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        T offer = follow(cart, offerPage);
        idle();
        return offer;
    }

    /** A new card typed in on the payment page with next year's expiry, then Pay: the stand-in's billing refuses it. */
    public static void payByCardAndSeeItRefused(PaymentActivity payment) throws Exception {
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
        assertEquals("Card payment is not available.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(payment.isFinishing());
    }

    private PrintOrderSteps() {
    }
}
