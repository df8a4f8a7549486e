/*
 * Checks the manager singleton's referral matching: a referral applied before any user is set is
 * held back, then reported once user info arrives.
 */
package com.jallator.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShippingAddressManagerTest {
    @Test
    public void referralIsMatchedByNameWithPlusForSpaceAndReportedOnceUserInfoIsSet() throws Exception {
        ShippingAddressManager manager = ShippingAddressManager.getInstance();
        manager.setKnownFromList(new JSONArray("[{\"id\":\"3\",\"name\":\"TV\"},{\"id\":\"7\",\"name\":\"Friend Referral\"}]"));
        // Clears any user a previous test left on the singleton, so the referral starts out
        // pending.
        manager.setUserInfo(null);

        // The id -1 is not in the list, so the name decides: plus reads as a space and case is
        // ignored, matching Friend Referral with id 7.
        manager.applyReferral("-1", "friend+referral");
        assertNull(manager.getReferral());

        manager.setUserInfo(new ShippingAddressUtils.ShippingAddressBuilder().setUserInfo("Ann", "Lee", "ann@example.com").build());
        assertEquals("7", manager.getReferral());

        // An unknown name keeps the saved referral.
        manager.applyReferral(null, "Radio");
        assertEquals("7", manager.getReferral());
    }
}
