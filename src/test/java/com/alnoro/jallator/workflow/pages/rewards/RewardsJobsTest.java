/*
 * Robolectric tests of the rewards screens and RewardsManager against a local backend server with
 * a signed-in account that has an order. RewardsManager is a singleton shared across tests, so its
 * cache is cleared before each one. Rewards are fetched or redeemed through callbacks whose
 * failure and finish calls are recorded, and the tests wait on those records before reading state.
 * Screen tests read list rows through the tab fragments inside MyRewardsActivity and hand activity
 * results back and forth themselves.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.zalrolix.fpfr.R;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * The rewards screen (MyRewardsActivity as RewardsManager.openRewards starts it) against the backend
 * stand-in: locked and earned rewards listed, a reward's detail page, redeeming.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Starts the backend with this account signed in, then adds an order for it.
        backend = SignedInBackend.start("ann@example.com");
        backend.addOrder("ann@example.com", "", 10, 0);
        // Without this, rewards cached by an earlier test in the same process would be listed
        // here.
        RewardsManager.getInstance().clearCache();
    }

    @After
    public void tearDown() throws Exception {
        SignedInBackend.stop(backend);
    }

    /**
     * Reads row items straight from the adapter rather than from drawn rows; each tab's root view
     * must be the ListView and every item a String.
     */
    private static List<String> titles(Fragment tab) {
        ListAdapter adapter = ((ListView) tab.requireView()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    /**
     * The activity's first fragment is the rewards screen and the tabs are its child fragments,
     * matched by exact class, so a subclass would not match.
     */
    private static Fragment tab(MyRewardsActivity activity, Class<?> type) {
        Fragment screen = activity.getSupportFragmentManager().getFragments().get(0);
        for (Fragment tab : screen.getChildFragmentManager().getFragments()) {
            if (tab.getClass() == type) {
                return tab;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Only onFailure and onFinished record anything, as "failed" and "done", so the list's size
     * counts finished requests and its order shows whether a failure came first.
     */
    private static RewardsManager.RewardsCallback callback(List<String> finished) {
        return new RewardsManager.RewardsCallback() {
            public void onFailure(JSONObject err) { finished.add("failed"); }
            public void onStart() { }
            public void onSuccess(JSONObject obj) { }
            public void onFinished() { finished.add("done"); }
        };
    }

    @Test
    public void rewardsScreenListsLockedAndEarnedAndOpensADetailPageThatLeadsHome() throws Exception {
        // The rewards as the launcher fetches them at start; the screen lists the fetched ones.
        List<String> fetched = new ArrayList<>();
        // The rewards are fetched before the screen opens, since the screen lists what was
        // fetched; waitFor polls until the callback has recorded the end.
        RewardsManager.getInstance().fetchRewards(callback(fetched));
        waitFor(() -> !fetched.isEmpty());
        Intent open = new Intent().putExtra("from", RewardsManager.EntryPoint.DRAWER);
        ActivityController<MyRewardsActivity> controller = Robolectric.buildActivity(MyRewardsActivity.class, open).setup();
        MyRewardsActivity activity = controller.get();
        waitFor(() -> !titles(tab(activity, MyLockedRewardsFragment.class)).isEmpty());
        // With this backend data, one reward is locked and two are earned, in this order.
        assertEquals(List.of("Friend bonus"), titles(tab(activity, MyLockedRewardsFragment.class)));
        assertEquals(List.of("Welcome gift", "First order bonus"), titles(tab(activity, MyEarnedRewardsFragment.class)));

        ListView locked = (ListView) tab(activity, MyLockedRewardsFragment.class).requireView();
        // Clicking the first locked row starts the detail page for a result, with the RewardItem
        // passed as a serializable extra.
        locked.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RewardsDetailPageActivity.class.getName(), detail.getComponent().getClassName());
        RewardItem item = (RewardItem) detail.getSerializableExtra("rewardItem");
        assertEquals("FRIEND", item.getCode());

        RewardsDetailPageActivity page = Robolectric.buildActivity(RewardsDetailPageActivity.class, detail).setup().get();
        assertEquals("Friend bonus", page.getTitle().toString());
        android.view.ViewGroup layout = (android.view.ViewGroup) page.findViewById(android.R.id.content);
        android.view.ViewGroup column = (android.view.ViewGroup) layout.getChildAt(0);
        // The last child of the content's first column is the button that leads home; clicking it
        // sets RESULT_BACK_TO_HOME on the detail page.
        column.getChildAt(column.getChildCount() - 1).performClick();
        assertEquals(MyLockedRewardsFragment.RESULT_BACK_TO_HOME, shadowOf(page).getResultCode());

        // Passing that result back makes the rewards activity finish with the same code, so the
        // way home continues up to the caller.
        shadowOf(activity).receiveResult(detail, MyLockedRewardsFragment.RESULT_BACK_TO_HOME, null);
        assertTrue(activity.isFinishing());
        assertEquals(MyLockedRewardsFragment.RESULT_BACK_TO_HOME, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCustomerOfTheRewardsGroupOpensTheRewardsWelcomeAndPageFromTheDrawer() throws Exception {
        // The "reward" campaign places the customer in the rewards group, which makes the drawer
        // row appear once the start-up data is in.
        backend.setCampaigns("reward");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher asks for its start-up data once it stops waiting for install attribution (2 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View row = home.findViewById(R.id.menu_rewards_layout);
        waitFor(() -> row.getVisibility() == View.VISIBLE);
        SignedInBackend.tapDrawerRow(home, R.id.menu_rewards_layout);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Other activities may be started before the rewards welcome, so the started intents are
        // skipped until MyRewardsWelcomeActivity comes up.
        while (!MyRewardsWelcomeActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(RewardsManager.EntryPoint.DRAWER, started.getSerializableExtra("from"));
        MyRewardsWelcomeActivity welcome = Robolectric.buildActivity(MyRewardsWelcomeActivity.class, started).setup().get();
        ImageView picture = welcome.findViewById(R.id.image_full_screen);
        waitFor(() -> picture.getDrawable() != null);
        View seeMyRewards = welcome.findViewById(R.id.button_personalize);
        assertTrue(seeMyRewards.isShown() && seeMyRewards.getWidth() > 0 && seeMyRewards.getHeight() > 0);
        // The button finishes the welcome, and the home then shows MyRewardsFragment in its root
        // layout.
        seeMyRewards.performClick();
        assertTrue(welcome.isFinishing());

        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(page instanceof MyRewardsFragment);
        // The tab checked is the page shown first, the locked rewards.
        assertTrue(((RadioButton) page.requireView().findViewById(R.id.radio_locked)).isChecked());
    }

    @Test
    public void onlyAnEarnedRewardIsRedeemedAndThenListedAsRedeemed() throws Exception {
        List<String> finished = new ArrayList<>();
        RewardsManager.RewardsCallback callback = callback(finished);
        // A locked reward is refused: the caller hears the failure and the end of loading.
        RewardsManager.getInstance().redeemReward(3, callback);
        // The failure and the end arrive as separate callbacks, so the test waits for both
        // entries.
        waitFor(() -> finished.size() == 2);
        assertEquals(List.of("failed", "done"), finished);
        // Reward 1 is earned: it reports only "done" with no failure before it.
        RewardsManager.getInstance().redeemReward(1, callback);
        waitFor(() -> finished.size() == 3);
        assertEquals(List.of("failed", "done", "done"), finished);
        // After redeeming, the WELCOME reward heads the redeemed list as REDEEMED, two rewards
        // remain available, and getRewardById looks a reward up by its code, as FRIEND shows.
        assertEquals("WELCOME", RewardsManager.getInstance().getRedeemedRewards().get(0).getCode());
        assertEquals(RewardItem.RewardStatus.REDEEMED, RewardsManager.getInstance().getRedeemedRewards().get(0).getStatus());
        assertEquals(2, RewardsManager.getInstance().getAvailableRewards().size());
        assertEquals(RewardItem.RewardStatus.LOCKED, RewardsManager.getInstance().getRewardById("FRIEND").getStatus());
    }
}
