/*
 * Tests RewardItem.convertRewards, which builds a reward from one JSON object. String fields are
 * copied as given, status is matched to RewardStatus ignoring case with unknown or absent values
 * becoming LOCKED, and a null object gives null.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class RewardItemTest {

    @Test
    public void convertsARewardOfTheRewardsList() throws Exception {
        RewardItem item = RewardItem.convertRewards(new JSONObject(
                "{\"id\":\"7\",\"code\":\"free_mug\",\"title\":\"Free mug\",\"url\":\"https://example.com/r/7\",\"status\":\"earned\"}"));

        assertEquals("7", item.getId());
        assertEquals("free_mug", item.getCode());
        assertEquals("https://example.com/r/7", item.getUrl());
        assertEquals(RewardItem.RewardStatus.EARNED, item.getStatus());
    }

    @Test
    public void statusIsReadWithoutCaseAndDefaultsToLocked() throws Exception {
        // "Redeemed" with a capital still matches REDEEMED; "pending" names no status, so like an
        // absent key it falls back to LOCKED.
        assertEquals(RewardItem.RewardStatus.REDEEMED,
                RewardItem.convertRewards(new JSONObject("{\"status\":\"Redeemed\"}")).getStatus());
        assertEquals(RewardItem.RewardStatus.LOCKED,
                RewardItem.convertRewards(new JSONObject("{\"status\":\"pending\"}")).getStatus());
        assertEquals(RewardItem.RewardStatus.LOCKED,
                RewardItem.convertRewards(new JSONObject("{}")).getStatus());
    }

    @Test
    public void aMissingObjectGivesNoReward() {
        // A null object returns null instead of throwing.
        assertNull(RewardItem.convertRewards(null));
    }
}
