/*
 * Checks two routes of MyDealsUpsellManager by starting from a bare Robolectric activity and
 * reading the intent it starts, without opening the next screen. Deals and the signed-in account
 * live in singletons shared by every test class in the process, so the setup clears both before
 * each test.
 */
package com.alnoro.jallator.workflow.pages.upsell.mydeals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDealsUpsellManagerTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts from a fresh activity
     * with an empty queue of starts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void noDealsLoadedAndSignedOut() {
        // test classes run before this one leave deals and a signed-in account in the singletons
        UpsellSession.getInstance().clearUpsellData();
        // logoutByUser is called only when an account is signed in.
        if (AccountManager.hasLogin()) {
            AccountManager.logoutByUser();
        }
    }

    private Intent next() {
        // Consumes the queued intent, so a second call returns the start after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theDrawerWaitsOnTheLoadingScreenWhileNoDealsAreLoaded() {
        // With no deals loaded, the drawer route must go to the loading screen rather than the
        // list.
        MyDealsUpsellManager.getInstance().openMyDealsFromDrawer(activity, null);

        Intent loading = next();
        assertEquals(MDLoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(UpsellSource.DEALS_FROM_DRAWER, loading.getSerializableExtra("PARAM_FROM"));
        // The normal cart's id is passed along so the deals flow can refer back to it.
        assertEquals(Cart.getInstance().getCartId(), loading.getStringExtra("PARAM_NORMAL_CART_ID"));
    }

    @Test
    public void aBoughtDealOfANewOrderAsksForSignInWhenItHasNoAddress() {
        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DEEPLINK);
        // Confirms the precondition that a deep-linked post-checkout deal counts as a new order.
        assertEquals(UpsellOrderType.NEW_ORDER, UpsellManager.getInstance().getOrderType());

        MyDealsUpsellManager.getInstance().proceedAfterCheckout(activity, true);

        Intent signIn = next();
        assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
        // The ForwardPage extra names the holiday-card cart class path as the page to reach after
        // sign-in.
        assertEquals("workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity", signIn.getStringExtra("ForwardPage"));
    }
}
