package com.zalrolix.screens.mydeals.upsell.mc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class McActivityManagerTest {

    @Test
    public void theLaunchsMcActivityNamesTheMenuUntilALaunchWithoutOneDropsIt() throws Exception {
        McActivityManager mc = McActivityManager.getInstance();
        mc.setActiveModel(null);
        mc.setMenuModel(new JSONObject("{\"activity_name\":\"mcrib_new_1902\",\"deeplink_url\":\"jallator://mcrib\"}"));
        assertTrue(mc.getActivityModel("mcrib_new_1902").isMcActivityApi());
        assertNull(mc.getActivityModel("deluxe_exp_1904"));
        assertTrue(mc.matchesActivity("mcrib_new_1902"));
        assertTrue(mc.isDeeplinkMatch(UpsellSource.PCU_FROM_DEEPLINK, "JALLATOR://MCRIB"));
        assertFalse(mc.isDeeplinkMatch(UpsellSource.DEALS_FROM_DRAWER, "jallator://mcrib"));

        LocaleManager.sharedManager().setLocale("US", "en");
        BackendServer backend = BackendTestSupport.startBackend("mc@example.com");
        try {
            final boolean[] done = {false};
            MergeApiClient.getInstance().fetchMergedData(false, false, new ArrayList<>(Arrays.asList("activity")),
                    new JallaTorApi.ApiCallback() {
                        public void onSuccess(JSONObject data) { done[0] = true; }
                        public void onError(JSONObject data) { done[0] = true; }
                    });
            BackendTestSupport.waitFor(() -> done[0]);
        } finally {
            backend.stop();
        }
        assertFalse(mc.isMcActivity());
        assertNull(mc.getActivityModel("mcrib_new_1902"));
    }
}
