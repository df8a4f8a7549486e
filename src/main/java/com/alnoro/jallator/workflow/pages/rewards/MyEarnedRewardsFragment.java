package com.alnoro.jallator.workflow.pages.rewards;

import java.util.ArrayList;

/**
 * Tab of the rewards screen with the rewards earned: the available ones first, then those already
 * redeemed.
 */
public class MyEarnedRewardsFragment extends MyLockedRewardsFragment {

    @Override
    protected ArrayList<RewardItem> loadRewards() {
        ArrayList<RewardItem> earned = new ArrayList<>();
        for (RewardItem item : RewardsManager.getInstance().getAvailableRewards()) {
            if (item.getStatus() == RewardItem.RewardStatus.EARNED) {
                earned.add(item);
            }
        }
        earned.addAll(RewardsManager.getInstance().getRedeemedRewards());
        return earned;
    }
}
