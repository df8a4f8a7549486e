package com.zalrolix.screens.mydeals;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.jallator.shippingaddress.view.fragment.ReviewAddressFragment;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * A signed-in customer's way through My Deals against the backend stand-in: from the launcher's
 * drawer row to the list, a deal's designer, the photo picker (the host's part, a gallery pick,
 * is handed in) and on through the address review to the deal's cart. The test classes using it
 * instrument retrofit2 (see SignedInBackend).
 */
public final class DealsJobSupport {
    public static BackendServer backend;

    /**
     * Signs in a customer who has saved an address, starts the launcher and opens My Deals from
     * the drawer's row.
     */
    public static MyDealsListActivity openMyDealsFromTheDrawer(String email) throws Exception {
        backend = SignedInBackend.start(email);
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                + "&first_name=Ann&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        // The deals the sign-in fetched, which the drawer's row waits for.
        waitFor(() -> MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo() != null);
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launch's preferences (which carry the stand-in's mug templates).
        runUntil(() -> PreferencesRepository.getInstance().getMugTemplates().containsKey("classic"));
        run(2000);
        while (next() != null) {
            // the launch's own pages (the welcome pages) are left aside
        }
        home.findViewById(R.id.welcome_drawer_button).performClick();
        drawFrames(home);
        View row = home.findViewById(R.id.menu_mydeals_layout);
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        row.performClick();
        run(1000);
        Intent opened = next();
        // The loading page comes first unless the deals are already at hand.
        if (MDLoadingActivity.class.getName().equals(opened.getComponent().getClassName())) {
            MDLoadingActivity loader = Robolectric.buildActivity(MDLoadingActivity.class, opened).setup().get();
            waitFor(loader::isFinishing);
            opened = next();
        }
        MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, opened).setup().get();
        run(500);
        return list;
    }

    public static void stop() throws Exception {
        SignedInBackend.stop(backend);
    }

    /** The list's rows, all laid out (as scrolling shows them). */
    public static RecyclerView rows(MyDealsListActivity list) {
        RecyclerView rows = list.findViewById(com.zalrolix.mydeaslib.R.id.md_mydeals_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, rows.getWidth(), 4000);
        return rows;
    }

    /** Taps the deal with that title; the designer it opens (after its templates load). */
    public static Intent openDeal(MyDealsListActivity list, String title) throws Exception {
        RecyclerView rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(com.zalrolix.mydeaslib.R.id.md_mydeals_item_title);
            if (title.contentEquals(text.getText())) {
                rows.getChildAt(i).performClick();
                waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
                return next();
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** A finger's tap on the view (down and up at its centre). */
    public static void tap(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        run(300);
    }

    /** The photo picker the designer opened; the gallery's pick of a photo of the device. */
    public static void pickPhoto(Activity designer, String name) throws Exception {
        assertEquals(SelectPhotoActivity.class.getName(), next().getComponent().getClassName());
        File picture = File.createTempFile(name, ".png");
        ImageIO.write(new BufferedImage(800, 1000, BufferedImage.TYPE_INT_RGB), "png", picture);
        Photo photo = new Photo();
        photo.id = name;
        photo.path = picture.getPath();
        photo.from = Source.Local;
        photo.width = 800;
        photo.height = 1000;
        SelectPhotoConstants.SelectPhotoCallback picker = SelectPhotoConstants.getSelectPhotoCallback();
        picker.onPhotoSelected("local", photo, new Album(), null);
        picker.onSelectFinished(designer);
        run(1500);
    }

    /** The customer confirms the saved address the checkout shows; the cart it opens next. */
    public static Intent confirmAddress(Intent review) throws Exception {
        assertEquals(ShippingAddressActivity.class.getName(), review.getComponent().getClassName());
        ShippingAddressActivity address = Robolectric.buildActivity(ShippingAddressActivity.class, review).setup().get();
        waitFor(() -> address.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment() instanceof ReviewAddressFragment);
        shadowOf(address).clickMenuItem(R.id.action_next);
        run(300);
        return next();
    }

    /** The deal's cart, once the stand-in has priced it. */
    public static UpsellShoppingCartActivity openCart(Intent cartIntent) throws Exception {
        assertEquals(UpsellShoppingCartActivity.class.getName(), cartIntent.getComponent().getClassName());
        UpsellShoppingCartActivity cart = Robolectric.buildActivity(UpsellShoppingCartActivity.class, cartIntent).setup().get();
        runUntil(() -> ((android.view.ViewGroup) cart.findViewById(R.id.cart_items_datail)).getChildCount() > 0);
        return cart;
    }

    /** The screen draws its frames for a while (the drawer slides open as they are drawn). */
    public static void drawFrames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            run(16);
            screen.draw(new Canvas(frame));
        }
    }

    /** The next screen the app started. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the app's timers and the stand-in's replies run for that long. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass (the app's timers, the stand-in's replies and uploads) until the condition
     * holds, for at most 30 s of the app's time and 10 s of the machine's.
     */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(300);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private DealsJobSupport() {
    }
}
