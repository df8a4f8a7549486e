/*
 * Opens ShippingAddressActivity under Robolectric against a fresh backend and checks which page
 * its navigation host shows. The page depends on the intent and on the user's saved addresses. A
 * newAddress extra goes straight to the edit form. Otherwise the screen loads the list, then shows
 * the review page when an address exists and the form when the load fails. Tests that need a load
 * use a new email, so no list is already held for that user.
 */
package com.jallator.shippingaddress.view;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.view.fragment.EditAddressFragment;
import com.jallator.shippingaddress.view.fragment.ReviewAddressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShippingAddressActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendTestSupport.startBackend("ann@example.com");
        ShippingAddressManager.getInstance().setUserInfo(new ShippingAddressUtils.ShippingAddressBuilder()
                .setUserInfo("Ann", "Lee", "ann@example.com").build());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The nav host's child fragment manager marks the current destination as its primary
     * navigation fragment, so this returns the page on screen.
     */
    private Fragment shownPage(ShippingAddressActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void aNewAddressOpensTheFormAndASavedOneIsReviewed() throws Exception {
        Intent intent = new Intent().putExtra("contextTag", "caller").putExtra("newAddress", true);
        ActivityController<ShippingAddressActivity> controller = Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup();
        // No wait is needed, because with newAddress set the form is shown during setup.
        assertTrue(shownPage(controller.get()) instanceof EditAddressFragment);

        // The address is added straight through the API, so the next screen finds it only by
        // loading.
        BackendTestSupport.post(backend, "customer.update_address", "_sessionKey="
                + com.alnoro.wrenda.commonlibrary.data.AppConfig.getSessionKey()
                + "&first_name=Ann&last_name=Lee&addr1=12 Main St&city=Springfield&zip=62701&state=IL&country=US");
        ActivityController<ShippingAddressActivity> review = Robolectric.buildActivity(ShippingAddressActivity.class,
                new Intent().putExtra("contextTag", "caller")).setup();
        // The review page appears only once the list arrives, hence the wait.
        waitFor(() -> shownPage(review.get()) instanceof ReviewAddressFragment);
        TextView text = review.get().findViewById(R.id.address_text);
        assertTrue(text.getText().toString().contains("12 Main St"));
    }

    @Test
    public void backWhileTheSavedAddressesLoadClosesTheScreen() throws Exception {
        // A user whose addresses this run has not loaded yet, so the screen loads them first.
        ShippingAddressManager.getInstance().setUserInfo(new ShippingAddressUtils.ShippingAddressBuilder()
                .setUserInfo("Ann", "Lee", "ann.back@example.com").build());
        ActivityController<ShippingAddressActivity> controller;
        // The stand-in answers nothing while it is held, so back comes before the list.
        synchronized (backend) {
            controller = Robolectric.buildActivity(ShippingAddressActivity.class,
                    new Intent().putExtra("contextTag", "caller")).setup();
            controller.get().onBackPressed();
        }
        // Back during loading closes the activity instead of leaving a page on screen.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Once the screen is destroyed, the test waits for the repository's pending work to end so
        // that it does not run into the next test.
        waitFor(() -> !AddressRepository.getInstance().isRunning());
    }

    @Test
    public void aFailedAddressListLoadStillOpensTheForm() throws Exception {
        ShippingAddressManager.getInstance().setUserInfo(new ShippingAddressUtils.ShippingAddressBuilder()
                .setUserInfo("Ann", "Lee", "ann.offline@example.com").build());
        // With the backend stopped before the screen opens, the list request fails.
        backend.stop();
        ActivityController<ShippingAddressActivity> controller = Robolectric.buildActivity(ShippingAddressActivity.class,
                new Intent().putExtra("contextTag", "caller")).setup();
        waitFor(() -> shownPage(controller.get()) instanceof EditAddressFragment);
    }
}
