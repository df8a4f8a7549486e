/*
 * Caches rewards in a process-wide singleton, fetched from JallaTorApi and split into an
 * "available" and a "redeemed" list. It also keeps flags, keyed by account email in preferences,
 * that decide whether the new badge, the welcome screen and the drawer's new icon appear.
 * fetchRewards is the hub: registerCallback and a successful redeemReward both run it. On success
 * it replaces the cached lists, updates the first-earn and screen flags, broadcasts the badge
 * state and, 200 ms later, a refresh request. Screens read the cache through the getters and clear
 * pending markers with markAllEarnedSeen, and openRewards and openInviteAndEarn choose which
 * activity to start from the entry point and variation checks.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsManager implements Serializable {
    /**
     * Created eagerly when the class loads; the private constructor stops other code from creating
     * one with new, so callers share one cache.
     */
    private static RewardsManager instance = new RewardsManager();
    /**
     * Serves as the prefix of the local broadcast action names, such as "d_new_badge", and as the
     * log tag in redeemReward.
     */
    public static final String ACTION_PREFIX = "d";
    /**
     * Keys are "available" and "redeemed". Each successful fetch clears the map and puts both
     * lists, so it is empty only before the first success or after clearCache.
     */
    private HashMap<String, ArrayList<RewardItem>> rewardsByStatus = new HashMap();

    /**
     * In fetchRewards the order is onStart, then either onSuccess or onFailure, each followed by
     * onFinished.
     */
    public interface RewardsCallback {
        void onFailure(JSONObject json);

        void onStart();

        void onSuccess(JSONObject json);

        void onFinished();
    }

    public enum EntryPoint {
        DEEP_LINK,
        ORDER_SUMMARY,
        DRAWER
    }

    public static RewardsManager getInstance() {
        return instance;
    }

    private EntryPoint entryPoint;

    /**
     * Registering fetches the rewards again; the callback gets the result.
     */
    public void registerCallback(RewardsCallback callback) {
        fetchRewards(callback);
    }

    /**
     * Keeps where the rewards screen was opened from and reports it to the server.
     */
    public void setEntryPoint(EntryPoint entryPoint) {
        this.entryPoint = entryPoint;
        trackEntryPoint(entryPoint);
    }

    /**
     * The same rule as broadcastBadgeCount: the new icon, or an earned reward not seen yet, with
     * at least one available reward.
     */
    public boolean hasNewBadge() {
        ArrayList<RewardItem> availableRewards = this.rewardsByStatus.get("available");
        if (availableRewards == null || availableRewards.isEmpty()) {
            return false;
        }
        if (shouldShowNewIcon()) {
            return true;
        }
        for (RewardItem item : availableRewards) {
            if (item.getStatus() == RewardItem.RewardStatus.EARNED && isEarnedPending(item.getCode())) {
                return true;
            }
        }
        return false;
    }

    private RewardsManager() {
    }

    /**
     * Returns a new list on each call holding the cached redeemed items, so callers may add or
     * remove entries without touching the cache; the items themselves are shared.
     */
    public ArrayList<RewardItem> getRedeemedRewards() {
        if (this.rewardsByStatus == null || this.rewardsByStatus.size() <= 0) {
            return new ArrayList();
        }
        ArrayList<RewardItem> redeemedRewards = new ArrayList();
        ArrayList<RewardItem> items = this.rewardsByStatus.get("redeemed");
        if (items == null) {
            items = new ArrayList();
        }
        redeemedRewards.addAll(items);
        return redeemedRewards;
    }

    /**
     * Same copy rule as getRedeemedRewards, applied to the "available" list; empty before the
     * first successful fetch.
     */
    public ArrayList<RewardItem> getAvailableRewards() {
        if (this.rewardsByStatus == null || this.rewardsByStatus.size() <= 0) {
            return new ArrayList();
        }
        ArrayList<RewardItem> availableRewards = new ArrayList();
        ArrayList<RewardItem> items = this.rewardsByStatus.get("available");
        if (items == null) {
            items = new ArrayList();
        }
        availableRewards.addAll(items);
        return availableRewards;
    }

    /**
     * Searches available and redeemed together and returns the first item whose code equals id, or
     * null. TextUtils.equals treats two nulls as equal, so a null id matches an item with a null
     * code.
     */
    public RewardItem getRewardById(String id) {
        ArrayList<RewardItem> allRewards = new ArrayList();
        for (Map.Entry<String, ArrayList<RewardItem>> entry : this.rewardsByStatus.entrySet()) {
            allRewards.addAll(entry.getValue());
        }
        Iterator it = allRewards.iterator();
        while (it.hasNext()) {
            RewardItem reward = (RewardItem) it.next();
            if (TextUtils.equals(reward.getCode(), id)) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Until the next successful fetch, the getters return empty lists and the badge checks see no
     * available rewards.
     */
    public void clearCache() {
        if (this.rewardsByStatus != null) {
            this.rewardsByStatus.clear();
        }
    }

    public void fetchRewards(final RewardsCallback callback) {
        if (callback != null) {
            // Called before the request is sent, so onStart always precedes onSuccess or
            // onFailure.
            callback.onStart();
        }
        JallaTorApi.getsInstance().getLockedAndEarned(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                ArrayList<RewardItem> availableRewards = new ArrayList();
                ArrayList<RewardItem> redeemedRewards = new ArrayList();
                // earned rewards already seen
                int seenEarnedCount = 0;
                // earned rewards not yet seen
                int newEarnedCount = 0;
                JSONArray availableItems = obj.optJSONArray("available");
                if (availableItems != null) {
                    for (int i = 0; i < availableItems.length(); i++) {
                        RewardItem reward = RewardItem.convertRewards(availableItems.optJSONObject(i));
                        // Only EARNED items are counted. Each is new while its per-account pending
                        // flag is still set, which is the default for a code never marked seen.
                        if (reward.getStatus() == RewardItem.RewardStatus.EARNED) {
                            if (RewardsManager.this.isEarnedPending(reward.getCode())) {
                                newEarnedCount++;
                            } else {
                                seenEarnedCount++;
                            }
                        }
                        availableRewards.add(reward);
                    }
                }
                JSONArray redeemedItems = obj.optJSONArray("redeemed");
                if (redeemedItems != null) {
                    for (int i = 0; i < redeemedItems.length(); i++) {
                        redeemedRewards.add(RewardItem.convertRewards(redeemedItems.optJSONObject(i)));
                    }
                }
                // A missing array in the response yields an empty list here rather than keeping
                // stale entries.
                RewardsManager.this.rewardsByStatus.clear();
                RewardsManager.this.rewardsByStatus.put("available", availableRewards);
                RewardsManager.this.rewardsByStatus.put("redeemed", redeemedRewards);
                // Example: the fetch returns two new earned rewards and none already seen. The
                // drawer state is reset so the new icon shows again. If the first-earn key was
                // never stored, isPending is true and both the first-earn flag and the welcome
                // screen turn on. With the key already stored, or with any seen earned reward,
                // both are set false.
                if (newEarnedCount > 0) {
                    RewardsManager.this.resetDrawerState();
                    boolean isPending;
                    if (seenEarnedCount == 0) {
                        isPending = !RewardsManager.this.hasFirstEarnFlag();
                    } else {
                        isPending = false;
                    }
                    RewardsManager.this.setFirstEarnFlag(isPending);
                    RewardsManager.this.setRewardsScreenEnabled(isPending);
                }
                // Unlike broadcastBadgeCount, this also counts redeemed items. With the new icon
                // on, zero available and one redeemed reward, the badge is 1 here but -1 there.
                if ((RewardsManager.this.shouldShowNewIcon() || newEarnedCount > 0) && availableRewards.size() + redeemedRewards.size() > 0) {
                    RewardsManager.this.broadcastNewBadge(1);
                } else {
                    RewardsManager.this.broadcastNewBadge(-1);
                }
                // The caller gets onSuccess only after the cache and flags are updated, so it can
                // read the getters at once.
                if (callback != null) {
                    callback.onSuccess(obj);
                    callback.onFinished();
                }
                // new Handler() binds to the looper of the thread running this callback, so the
                // refresh broadcast comes 200 ms after the caller's callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RewardsManager.this.broadcastRefresh();
                    }
                }, 200);
            }

            @Override
            public void onError(JSONObject err) {
                // On error the cached lists and flags stay as they were.
                if (callback != null) {
                    callback.onFailure(err);
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Clears the pending flag of every earned item in the cached available list, so
     * isEarnedPending returns false for each afterwards. It sends nothing itself; the badge
     * changes only when broadcastBadgeCount or a fetch runs.
     */
    public void markAllEarnedSeen() {
        if (this.rewardsByStatus == null) {
            return;
        }
        ArrayList<RewardItem> availableRewards = this.rewardsByStatus.get("available");
        if (availableRewards != null) {
            for (int i = 0; i < availableRewards.size(); i++) {
                RewardItem item = availableRewards.get(i);
                if (item.getStatus() == RewardItem.RewardStatus.EARNED && isEarnedPending(item.getCode())) {
                    clearEarnedPending(item.getCode());
                }
            }
        }
    }

    /**
     * Recomputes the badge from the cache without a network call: 1 when the new icon is on or any
     * earned available reward is pending, and the available list is non-empty; otherwise -1. Sends
     * nothing when no fetch has stored an available list.
     */
    public void broadcastBadgeCount() {
        if (this.rewardsByStatus == null) {
            return;
        }
        ArrayList<RewardItem> availableRewards = this.rewardsByStatus.get("available");
        if (availableRewards != null) {
            int toBeShownCount = 0;
            for (int i = 0; i < availableRewards.size(); i++) {
                RewardItem item = availableRewards.get(i);
                if (item.getStatus() == RewardItem.RewardStatus.EARNED && isEarnedPending(item.getCode())) {
                    toBeShownCount++;
                }
            }
            if ((shouldShowNewIcon() || toBeShownCount > 0) && availableRewards.size() > 0) {
                broadcastNewBadge(1);
            } else {
                broadcastNewBadge(-1);
            }
        }
    }

    /**
     * On success the full fetch reruns and the caller receives its onStart and onSuccess calls. On
     * error the message is logged and the callback gets onFailure and onFinished.
     */
    public void redeemReward(int rewardID, final RewardsCallback callback) {
        JallaTorApi.getsInstance().redeemReward(rewardID, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                RewardsManager.this.fetchRewards(callback);
            }

            @Override
            public void onError(JSONObject err) {
                Logger.e(RewardsManager.ACTION_PREFIX, String.valueOf(err));
                if (callback != null) {
                    callback.onFailure(err);
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * The server result is ignored; a null entry point is sent as a null module name.
     */
    public void trackEntryPoint(EntryPoint entryPoint) {
        JallaTorApi.getsInstance().registerModule(entryPoint == null ? null : entryPoint.toString(), new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
            }

            @Override
            public void onError(JSONObject err) {
            }
        });
    }

    /**
     * Reports the reward through trackCustomerViewed; nothing local changes and the result is
     * ignored.
     */
    public void dismissReward(int rewardID) {
        JallaTorApi.getsInstance().trackCustomerViewed(rewardID, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
            }

            @Override
            public void onError(JSONObject err) {
            }
        });
    }

    /**
     * Sends source to trackInviteAndEarnViewed; nothing is stored and the result is ignored.
     */
    public void claimRewardCode(String source) {
        JallaTorApi.getsInstance().trackInviteAndEarnViewed(source, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
            }

            @Override
            public void onError(JSONObject err) {
            }
        });
    }

    /**
     * Sends referralCode to trackCustomerTypeInviteAndEarn; nothing is stored and the result is
     * ignored.
     */
    public void applyRewardCode(String referralCode) {
        JallaTorApi.getsInstance().trackCustomerTypeInviteAndEarn(referralCode, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
            }

            @Override
            public void onError(JSONObject err) {
            }
        });
    }

    /**
     * On success the image's parent directory, not the file itself, is passed to
     * HomeState.recursionDeleteFile; on error nothing is deleted.
     */
    public void uploadRewardImage(String referralId, String type, final File imageFile) {
        JallaTorApi.getsInstance().uploadAvatar(referralId, type, imageFile, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                HomeState.recursionDeleteFile(imageFile.getParentFile());
            }

            @Override
            public void onError(JSONObject err) {
            }
        });
    }

    /**
     * Sent as a local broadcast inside this app's process. Callers here pass 1 to show the badge
     * and -1 to hide it, in the new_earned_count extra.
     */
    public void broadcastNewBadge(int count) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "_new_badge");
        i.putExtra("new_earned_count", count);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(i);
    }

    /**
     * Action "d_do_refresh", which fetchRewards sends 200 ms after a successful fetch.
     */
    public void broadcastRefresh() {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "_do_refresh");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(i);
    }

    public void broadcastShowHome() {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "_show_home");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(i);
    }

    /**
     * true paints the status bar and toolbar in the reward colours; false sets a transparent
     * status bar and the primary toolbar colour.
     */
    public void applyRewardsTheme(FBYActivity activity, boolean apply) {
        if (apply) {
            JsonUtils.setWindowStatusBarColor(activity, R.color.reward_color_status_bar);
            activity.getToolbar().setBackgroundResource(R.color.reward_color_primary);
            return;
        }
        JsonUtils.setWindowStatusBarColor(activity, android.R.color.transparent);
        activity.getToolbar().setBackgroundResource(R.color.primary_color);
    }

    /**
     * Keys join the account email, "#$#" and the code, so each flag is per account; an unset flag
     * reads as true.
     */
    @Deprecated
    public void clearLegacyRewardFlag(String referralCode) {
        PurpleRainApp.getLastInstance().getPreferences("AccountInfo").putBoolean(AccountManager.getEmail() + "#$#" + referralCode, false);
    }

    @Deprecated
    public boolean isLegacyRewardFlagged(String referralCode) {
        return PurpleRainApp.getLastInstance().getPreferences("AccountInfo").getBoolean(AccountManager.getEmail() + "#$#" + referralCode, true);
    }

    /**
     * Marks one earned code as seen for the current account. The extra "Earn#" keeps the key apart
     * from the legacy flag for the same code.
     */
    public void clearEarnedPending(String rewardCode) {
        PurpleRainApp.getLastInstance().getPreferences("AccountInfo").putBoolean(AccountManager.getEmail() + "#$#" + "Earn#" + rewardCode, false);
    }

    /**
     * Defaults to true, so any earned code never passed to clearEarnedPending counts as new.
     */
    public boolean isEarnedPending(String rewardCode) {
        return PurpleRainApp.getLastInstance().getPreferences("AccountInfo").getBoolean(AccountManager.getEmail() + "#$#" + "Earn#" + rewardCode, true);
    }

    /**
     * Kept in PreferenceStore rather than the "AccountInfo" preferences. It defaults to true, so
     * openRewards shows the welcome screen until a caller stores false; fetchRewards does that
     * when new earned rewards arrive on a later earn.
     */
    public boolean isRewardsScreenEnabled() {
        return PreferenceStore.instance().getBoolean(AccountManager.getEmail() + "#$#" + "enableShowRewardsScreen0", true);
    }

    public void setRewardsScreenEnabled(boolean enabled) {
        PreferenceStore.instance().putBoolean(AccountManager.getEmail() + "#$#" + "enableShowRewardsScreen0", enabled);
    }

    /**
     * Active unless the account is in the baseline of the "reward" variation. Gates
     * shouldShowNewIcon, setShowNewIcon and the deep-link and drawer branches of openRewards.
     */
    public boolean isRewardsVariationActive() {
        return !AccountManager.isVariationBaseline("reward");
    }

    /**
     * Unlike the earn flags, this key has no account email in it, so all accounts on the device
     * share it.
     */
    public boolean isSeenInDrawer() {
        return PreferenceStore.instance().getBoolean("key_seen_in_drawer_reward", false);
    }

    public void setSeenInDrawer(boolean seenInDrawer) {
        PreferenceStore.instance().putBoolean("key_seen_in_drawer_reward", seenInDrawer);
    }

    /**
     * Gates only the ORDER_SUMMARY branch of openRewards.
     */
    public boolean isRewardsPopUpEnabled() {
        return !AccountManager.isPopUpVariationBaseline("reward_popup");
    }

    /**
     * All three entry points start the same activity with the same transition and differ only in
     * the from extra; a null from starts nothing.
     */
    public void openInviteAndEarn(Activity activity, EntryPoint from) {
        Intent i;
        if (from == EntryPoint.DEEP_LINK) {
            i = new Intent(activity, FBYInviteAndEarnActivity.class);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.DEEP_LINK);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (from == EntryPoint.DRAWER) {
            i = new Intent(activity, FBYInviteAndEarnActivity.class);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.DRAWER);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (from == EntryPoint.ORDER_SUMMARY) {
            i = new Intent(activity, FBYInviteAndEarnActivity.class);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.ORDER_SUMMARY);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * With the relevant variation active, shows the welcome screen while isRewardsScreenEnabled is
     * true, otherwise the rewards list; without it, invite-and-earn. ORDER_SUMMARY checks the
     * pop-up variation instead, and a null from starts nothing.
     */
    public void openRewards(Activity activity, EntryPoint from, String perkName) {
        Intent i;
        if (from == EntryPoint.DEEP_LINK) {
            if (getInstance().isRewardsVariationActive()) {
                if (getInstance().isRewardsScreenEnabled()) {
                    i = new Intent(activity, MyRewardsWelcomeActivity.class);
                    // NO_HISTORY keeps the welcome screen out of the back stack once the user
                    // leaves it.
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    i = new Intent(activity, MyRewardsActivity.class);
                }
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("from", EntryPoint.DEEP_LINK);
                i.putExtra("perk_name", perkName);
                // Only the deep-link path starts for a result, under
                // MyLockedRewardsFragment.REQUEST_CODE_REWARDS; the other paths use plain
                // startActivity.
                activity.startActivityForResult(i, MyLockedRewardsFragment.REQUEST_CODE_REWARDS);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                return;
            }
            // This fallback sends no perk_name, unlike the drawer and order-summary fallbacks.
            i = new Intent(activity, FBYInviteAndEarnActivity.class);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.DEEP_LINK);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (from == EntryPoint.DRAWER) {
            if (getInstance().isRewardsVariationActive()) {
                if (getInstance().isRewardsScreenEnabled()) {
                    i = new Intent(activity, MyRewardsWelcomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    i = new Intent(activity, MyRewardsActivity.class);
                }
            } else {
                i = new Intent(activity, FBYInviteAndEarnActivity.class);
            }
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.DRAWER);
            i.putExtra("perk_name", perkName);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (from == EntryPoint.ORDER_SUMMARY) {
            if (getInstance().isRewardsPopUpEnabled()) {
                if (getInstance().isRewardsScreenEnabled()) {
                    i = new Intent(activity, MyRewardsWelcomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    i = new Intent(activity, MyRewardsActivity.class);
                }
            } else {
                i = new Intent(activity, FBYInviteAndEarnActivity.class);
            }
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("from", EntryPoint.ORDER_SUMMARY);
            i.putExtra("perk_name", perkName);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * False whenever the rewards variation is inactive. Otherwise returns the stored flag, which
     * is true until setShowNewIcon(false) runs; the key is shared by all accounts.
     */
    public boolean shouldShowNewIcon() {
        if (!isRewardsVariationActive()) {
            return false;
        }
        return PurpleRainApp.getLastInstance().getPreferences("AccountInfo").getBoolean("enableShowNewIcon", true);
    }

    /**
     * Ignored while the variation is inactive, so a value set then never reaches storage.
     */
    public void setShowNewIcon(boolean showNewIcon) {
        if (isRewardsVariationActive()) {
            PurpleRainApp.getLastInstance().getPreferences("AccountInfo").putBoolean("enableShowNewIcon", showNewIcon);
        }
    }

    /**
     * Shows the new-style drawer icon until markDrawerRewardClicked runs; resetDrawerState brings
     * it back when new earned rewards arrive.
     */
    public void setDrawerIcon(ImageView imageView) {
        int resId;
        if (PreferenceStore.instance().getBoolean("is_drawer_reward_clicked", false)) {
            resId = R.drawable.ic_drawer_myrewards;
        } else {
            resId = R.drawable.mydeals_drawer_new_icon;
        }
        imageView.setImageResource(resId);
    }

    public void markDrawerRewardClicked() {
        PreferenceStore.instance().putBoolean("is_drawer_reward_clicked", true);
    }

    /**
     * Reads the stored value, false when absent. hasFirstEarnFlag checks only whether the key
     * exists, which lets fetchRewards tell a first earn from a later one.
     */
    public boolean isFirstEarnPending() {
        return PurpleRainApp.getLastInstance().getPreferences("AccountInfo").getBoolean(AccountManager.getEmail() + "#$#" + "FirstEarn#", false);
    }

    private boolean hasFirstEarnFlag() {
        return PurpleRainApp.getLastInstance().getPreferences("AccountInfo").contains(AccountManager.getEmail() + "#$#" + "FirstEarn#");
    }

    public void setFirstEarnFlag(boolean hasFirstEarn) {
        PurpleRainApp.getLastInstance().getPreferences("AccountInfo").putBoolean(AccountManager.getEmail() + "#$#" + "FirstEarn#", hasFirstEarn);
    }

    /**
     * Run by fetchRewards when new earned rewards arrive. It sets both the seen and the clicked
     * drawer flags back to false.
     */
    private void resetDrawerState() {
        setSeenInDrawer(false);
        PreferenceStore.instance().putBoolean("is_drawer_reward_clicked", false);
    }
}
