/*
 * Exercises AddressRepository and ShippingAddressManager against a fresh backend per test, started
 * in setUp with a signed-up user and stopped in tearDown. Repository calls are asynchronous, so
 * each result is captured in an AtomicReference through its callback and awaited with waitFor,
 * which runs the main looper meanwhile. Saved addresses end up both on the server and in the
 * manager's per-email list, and the tests check each side, the server side through direct post
 * calls.
 */
package com.jallator.shippingaddress.view;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.entity.AddressError;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;

import server.BackendServer;

/**
 * The address book against the backend stand-in: add, list, verify and delete, through the
 * module's repository as its screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendTestSupport.startBackend(EMAIL);
        // The manager keys addresses by this email, so it must match the account the backend
        // created.
        ShippingAddressManager.getInstance().setUserInfo(new ShippingAddressUtils.ShippingAddressBuilder()
                .setUserInfo("Ann", "Lee", EMAIL).build());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The street varies per test; the other fields fill in what the server requires, so blanking
     * one of them makes a save fail.
     */
    private ShippingAddress newAddress(String street) {
        ShippingAddress address = ShippingAddress.obtain();
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = street;
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "62701";
        return address;
    }

    /**
     * Returns "saved" on success or the failure message; waitFor blocks until one of the two
     * callbacks has set the outcome, and onFinish stays empty because it carries no result.
     */
    private String save(ShippingAddress address) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        AddressRepository.getInstance().updateAddress(address, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                outcome.set("saved");
            }

            @Override
            public void onFailure(String msg) {
                outcome.set(msg);
            }

            @Override
            public void onFinish() {
            }
        });
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void savedAddressesAreListedAndTheFirstIsTheDefault() throws Exception {
        // Errors nothing handles, which would reach the thread's handler (a crash on a device).
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors RxJava could not deliver to any subscriber; the list must stay empty.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        ShippingAddress first = newAddress("12 Main St");
        // Each save is awaited before the next starts, so the first address reaches the server
        // first.
        assertEquals("saved", save(first));
        assertEquals("saved", save(newAddress("40 Oak Ave")));

        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        // The runnable fires when loading completes, and waitFor lets the main looper deliver it.
        AddressRepository.getInstance().loadAddresses(() -> loaded.set(true));
        waitFor(loaded::get);

        // After the load the manager holds the list under the email, while the repository's
        // hasAddresses reports false.
        assertFalse(AddressRepository.getInstance().hasAddresses());
        assertTrue(ShippingAddressManager.getInstance().hasAddress(EMAIL));
        // The default is the first address saved, 12 Main St, not the later one.
        assertEquals("12 Main St", ShippingAddressManager.getInstance().findAddress(EMAIL).address1);
        // The new address took the id the server gave it.
        assertEquals(ShippingAddressManager.getInstance().findAddress(EMAIL).id, first.id);
        // Resetting before asserting restores RxJava's default handler even when the assertion
        // then fails.
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<>(), unhandled);
    }

    @Test
    public void anAddressMissingARequiredFieldIsRefused() throws Exception {
        ShippingAddress address = newAddress("12 Main St");
        address.city = "";
        // A blank city comes back as the server's 400 status text in the failure message.
        assertEquals("HTTP 400 Bad Request", save(address));
    }

    @Test
    public void verificationCorrectsTheAddressAndFlagsAStreetLineWithoutANumber() throws Exception {
        // The rules of the launch data's preferences, handed to the module as the app hands them.
        JSONObject preferences = new JSONObject(BackendTestSupport.post(backend, "app.launch",
                "multiple_data={\"preferences\":{}}").getAsJsonObject("preferences").toString());
        // The first setter returns an object that takes the DPV map next, so both rule maps are
        // set in one chain.
        ShippingAddressManager.getInstance().setAddressValidationMap(preferences.optJSONObject("address_validation_action"))
                .setAddressValidationDpvMap(preferences.optJSONObject("address_validation_dpv"));
        AtomicReference<ShippingAddress> checked = new AtomicReference<>();
        AtomicReference<Boolean> error = new AtomicReference<>();
        ShippingAddress address = newAddress("main st");
        address.city = "springfield";
        // Only onAddressChecked ends the wait; onMessage throws so that a message instead of a
        // result fails the test.
        AddressRepository.getInstance().validateAddress(address, new ShippingAddressStore.AddressCallback() {
            @Override
            public void onAddressChecked(ShippingAddress newAddress, boolean errors, boolean hasFootnote, boolean canSave, boolean hasOptions) {
                error.set(hasOptions);
                checked.set(newAddress);
            }

            @Override
            public void onMessage(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> checked.get() != null);

        // A street line with no number (D, footnote M1): the corrected address comes back and
        // the rules flag the street line, not the unit.
        assertTrue(error.get());
        assertEquals("Main St", checked.get().address1);
        assertEquals("Springfield", checked.get().city);
        // Exactly one option is flagged, the first street line.
        assertEquals(new HashSet<>(List.of(AddressError.ValidationOption.OPTION_INDEX_ADDRESS1)), ShippingAddressStore.getErrorOptionEnums());
    }

    @Test
    public void deletedAddressLeavesTheServerAndTheLocalList() throws Exception {
        // The save result is not checked here; the load below needs it to have succeeded.
        save(newAddress("12 Main St"));
        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        AddressRepository.getInstance().loadAddresses(() -> loaded.set(true));
        waitFor(loaded::get);
        ShippingAddress saved = ShippingAddressManager.getInstance().findAddress(EMAIL);

        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // onFinish marks completion whether or not the delete succeeded, and onFailure throws so a
        // failure cannot pass silently.
        AddressRepository.getInstance().deleteAddress(saved, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onFinish() {
                done.set(true);
            }
        });
        waitFor(done::get);

        // Both sides are checked: the manager no longer finds the id, and the server's own list
        // for this session is empty.
        assertNull(ShippingAddressManager.getInstance().getAddress(saved.id));
        assertEquals(0, BackendTestSupport.post(backend, "customer.get_address_list",
                "_sessionKey=" + com.alnoro.wrenda.commonlibrary.data.AppConfig.getSessionKey())
                .getAsJsonArray("addresses").size());
    }
}
