package com.alnoro.jallator.workflow.pages.upsell.ink_stamp;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.edit.EditorJobsTest;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfInkStampFlowTest {

    /**
     * The launcher's home; the customer signs in on it and their account holds an address that the
     * address book has already brought to the device. A photo of the device to design with.
     */
    public static StartActivity homeSignedInWithAnAddress(BackendServer backend, String email) throws Exception {
        EditorJobsTest.servePhoto();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> "US".equals(LocaleManager.sharedManager().getCountry()));
        AccountManager.tryLogin(email, "secret1", null);
        waitFor(AccountManager::hasLogin);
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey=" + AppConfig.getSessionKey()
                + "&first_name=Sam&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        AccountManager.setAddressUserInfo();
        AddressRepository.getInstance().loadAddresses(email);
        waitFor(() -> ShippingAddressManager.getInstance().hasAddress(email));
        return home;
    }

    /** The designer's photo button, the picker's first photo; the designer shows it. */
    public static void designWithAPhoto(Activity designer) throws Exception {
        designer.findViewById(R.id.md_card_choose_photo).performClick();
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(designer).getNextStartedActivity()).setup().get();
        SelectPhotoMainFragment grid = (SelectPhotoMainFragment) picker.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> !grid.getPhotos().isEmpty());
        ((RecyclerView) grid.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        View add = designer.findViewById(R.id.md_card_add_to_cart);
        waitFor(add::isEnabled);
        assertTrue(add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
        add.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aStampDesignedWithAPhotoIsInItsCartWhichShipsToTheAccountsAddressAndPaysAsAStamp() throws Exception {
        // The platform creates the manifest's providers; Robolectric leaves this one out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        BackendServer backend = BackendTestSupport.startBackend("sam@example.com");
        StartActivity home = homeSignedInWithAnAddress(backend, "sam@example.com");

        // The stamp offer after an order opens the stamp screen.
        MyDealsUpsellManager.gotoFPUpsell(home, ProductType.STAMP, MyDealsSource.pcu, false, UpsellSource.CHECKOUT);
        MDSelfInkStampActivity designer = Robolectric.buildActivity(MDSelfInkStampActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        designWithAPhoto(designer);
        assertTrue(MDSelfInkStampCart.getInstance().getFilePath().endsWith(".jpg"));

        Intent cartIntent = shadowOf(designer).getNextStartedActivity();
        assertEquals(FPSelfInkShoppingCartActivity.class.getName(), cartIntent.getComponent().getClassName());
        FPSelfInkShoppingCartActivity cart = Robolectric.buildActivity(FPSelfInkShoppingCartActivity.class, cartIntent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Custom stamp x 1", text(cart, R.id.md_cart_item_name));

        // Shipping: the address book, whose reviewed address the stamp goes to.
        cart.findViewById(R.id.md_cart_shipping).performClick();
        Intent addressIntent = shadowOf(cart).getNextStartedActivity();
        ActivityController<ShippingAddressActivity> addresses = Robolectric.buildActivity(ShippingAddressActivity.class, addressIntent).setup();
        waitFor(() -> addresses.get().findViewById(R.id.ship_to_button) != null);
        View shipTo = addresses.get().findViewById(R.id.ship_to_button);
        assertTrue(shipTo.isShown() && shipTo.getWidth() > 0 && shipTo.getHeight() > 0);
        shipTo.performClick();
        waitFor(addresses.get()::isFinishing);
        assertTrue(text(cart, R.id.md_cart_address).contains("12 Main St"));
        assertEquals("12 Main St", MDSelfInkStampCart.getInstance().getShippingAddress().get(0).address1);

        cart.findViewById(R.id.md_cart_payment).performClick();
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(ProductType.STAMP, pay.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals(CheckoutFactory.CheckoutType.SELF_INK_STAMP, pay.getSerializableExtra("INTENT_PARAM_CHECKOUT_WAY"));

        // Payment is never approved here: a paid order's confirmation is started as payment does.
        JSONObject paid = new JSONObject().put("result", true)
                .put("orderInfo", new JSONObject().put("orderID", "S-9").put("total", 12.99).put("quantity", 1));
        FPSelfInkOrderConfirmActivity.actionStart(home, paid.toString());
        ActivityController<FPSelfInkOrderConfirmActivity> confirm = Robolectric.buildActivity(FPSelfInkOrderConfirmActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        TextView shown = (TextView) ((android.view.ViewGroup) confirm.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("S-9", shown.getText().toString());
        shadowOf(confirm.get()).clickMenuItem(R.id.navigate_next);
        assertEquals(StartActivity.class.getName(), shadowOf(confirm.get()).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }
}
