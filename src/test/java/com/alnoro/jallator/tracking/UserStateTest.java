/*
 * Exercises three pieces of tracking state. UserAttributes counts events and sends a local
 * broadcast when its attributes are pushed. UserPreferences is a key-value store that also builds
 * a JSON log of request attempts and the last promo overlay decision. UpsellHandler's
 * handlePromoError answers RELOAD or STOP, depending on whether anything was submitted and whether
 * the one reload is already spent. The attributes and preferences are reached through static
 * methods and getInstance, so results depend on what earlier calls left behind.
 */
package com.alnoro.jallator.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.utilities.networking.UpsellHandler;
import com.alnoro.jallator.utilities.networking.UserPreferences;
import com.alnoro.wrenda.commonlibrary.CommonTestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** User attributes, the promo overlay log, and how a price run handles promo errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class UserStateTest {

    @Test
    public void attributesCountEventsAndAnnounceUpdates() {
        // A one-element array lets the anonymous receiver increment a count that the method reads
        // afterwards, because captured locals must be effectively final.
        final int[] heard = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0]++;
            }
        }, new IntentFilter(UserAttributes.ACTION_UPDATED));

        UserAttributes.trackSignPageDisplayed();
        UserAttributes.trackSignPageDisplayed();
        UserAttributes.setUserToggleShown(true);
        UserAttributes.setUserAttributes();
        // Local broadcasts are delivered through the main looper, so it is drained before
        // counting; two track calls and a toggle change are expected to yield exactly one
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserAttributes.getInstance().getBoolean("user_toggle_shown"));
        assertTrue(UserAttributes.getInstance().getUpsellType().isEmpty());
        assertEquals(1, heard[0]);
    }

    @Test
    public void theOverlayLogKeepsTheLastDecision() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance();
        assertNull(prefs.get("TrackedShoppingCart"));
        prefs.put("TrackedShoppingCart", "true");
        assertEquals("true", prefs.get("TrackedShoppingCart"));

        prefs.logRequestAttempt(1);
        prefs.logRequestResult(1, "success");
        // Of the trailing arguments, only the promo JSON is set; the nulls leave their entries out
        // of the log built below.
        prefs.logPromoOverlay(true, 1700000000L, 3600L, 24, "SAVE20", UserPreferences.UserType.NEW_CUSTOMER,
                UserPreferences.OriginScreen.SHOPPING_CART, null, new JSONObject("{\"promo\":\"SAVE20\"}"),
                null, null, null, null, null);
        JSONObject log = prefs.getOverlayLoggingInfo();
        assertEquals("success", log.getString("request_result_1"));
        assertEquals("NEW_CUSTOMER", log.getString("user_type"));
        assertEquals("SHOPPING_CART", log.getString("origin_screen"));
        // The test expects should_show to be among the keys left out because their argument was
        // null, rather than present with a null value.
        assertTrue("unset checks are left out", !log.has("should_show"));
    }

    @Test
    public void aPriceRunReloadsOnItsFirstPromoErrorOnly() {
        UpsellHandler run = new UpsellHandler();
        // A fresh handler has had no onSubmit, so even its first promo error gives STOP.
        assertEquals("nothing sent yet, nothing to reload", UpsellHandler.STOP, run.handlePromoError(5, "auto"));

        run = new UpsellHandler();
        run.onSubmit();
        assertEquals(UpsellHandler.RELOAD, run.handlePromoError(5, "auto"));
        // After onSubmit the first error returns RELOAD and spends the single reload, so the same
        // call a second time gives STOP.
        assertEquals(UpsellHandler.STOP, run.handlePromoError(5, "auto"));

        UpsellHandler userRun = new UpsellHandler();
        userRun.onSubmit();
        userRun.onUserPromoError();
        // onUserPromoError uses up the reload as well, so a later automatic error also stops.
        assertEquals("the user's refused code spent the reload", UpsellHandler.STOP, userRun.handlePromoError(7, "auto"));
    }
}
