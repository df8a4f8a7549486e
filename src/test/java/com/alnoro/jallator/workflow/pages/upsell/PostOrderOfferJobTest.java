package com.alnoro.jallator.workflow.pages.upsell;

import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.cartFrom;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.follow;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.homePage;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.hostGallery;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.idle;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.payByCardAndSeeItRefused;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.submitFreeOrder;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.tap;
import static com.alnoro.jallator.workflow.pages.shoppingcart.PrintOrderSteps.text;
import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivityTest;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.alnoro.jallator.workflow.pages.selectsize.PrintSizeJobsTest;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.DealsJobSupport;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The deal offered after a free print order, taken: from the launcher's order (PrintOrderSteps)
 * to the offer's designer, the deal's cart and its payment. A class of its own: the app keeps the
 * taken deal in memory, which a next order in the same run would find.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSizeJobsTest.SystemConfiguration.class)
public class PostOrderOfferJobTest {

    @Test
    public void theOfferIsDesignedOnAPhotoPricedInItsCartAndPaidAsAnOrderOfItsOwnWhoseCardIsRefused() throws Exception {
        hostGallery();
        BackendServer backend = SignedInBackend.start("amy@example.com");
        Cart.getInstance().resetCart();
        StartActivity home = StartActivityTest.launch();
        FPUpsellTemplateActivity offer = submitFreeOrder(cartFrom(home, homePage(home)));

        // A template picked on the deal's offer page opens the mug's designer; a photo goes on the mug.
        assertEquals("Photo Mug", offer.getTitle().toString());
        ListView templates = offer.findViewById(R.id.template_list);
        assertTrue(templates.getChildAt(0).isShown());
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        idle();
        Fragment designer = offer.getSupportFragmentManager().getFragments().get(1);
        assertTrue(designer instanceof MugFragment && designer.isVisible());
        DealsJobSupport.tap(designer.requireView().findViewById(R.id.touch_image_view));
        DealsJobSupport.pickPhoto(offer, "dog");
        tap(((ViewGroup) designer.requireView()).getChildAt(1));

        // The deal's cart: the mug at the stand-in's offer, with shipping; no progress left up.
        UpsellShoppingCartActivity cart = follow(offer, UpsellShoppingCartActivity.class);
        ViewGroup rows = cart.findViewById(R.id.cart_items_datail);
        waitFor(() -> rows.getChildCount() > 0);
        idle();
        View row = rows.getChildAt(0);
        assertTrue(row.isShown() && row.getHeight() > 0);
        assertEquals("Mug 11 oz", ((TextView) row.findViewById(R.id.lblCommonSizeTitle)).getText().toString());
        assertEquals("$9.99", ((TextView) row.findViewById(R.id.lblCommonAmount)).getText().toString());
        assertEquals("$11.98", text(cart, R.id.lblGrandtotal));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        // The free order has nothing to charge the deal to: the deal is ordered on its own, and
        // its card payment is refused; the stand-in holds the print order only.
        tap(cart.findViewById(R.id.btnContinue));
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        payByCardAndSeeItRefused(follow(cart, PaymentActivity.class));
        assertEquals(1, post(backend, "customer.get_orders", "_sessionKey=" + AccountManager.getSessionKey())
                .getAsJsonArray("orders").size());
        SignedInBackend.stop(backend);
    }
}
