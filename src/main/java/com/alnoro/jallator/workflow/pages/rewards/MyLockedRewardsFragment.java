package com.alnoro.jallator.workflow.pages.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Tab of the rewards screen with the rewards still locked. A tap opens the reward's detail page.
 * The list is filled again each time the rewards manager reports fresh rewards.
 */
public class MyLockedRewardsFragment extends Fragment {

    /** Request code of the rewards screens started for a result. */
    public static final int REQUEST_CODE_REWARDS = 1101;
    /** Request code of the reward detail page. */
    public static final int REWARD_DETAIL_REQUEST_CODE = 1102;
    /** Result of a rewards screen that asks its caller to go back to the home screen. */
    public static final int RESULT_BACK_TO_HOME = 1103;

    private final ArrayList<RewardItem> rewards = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRewards();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetail(rewards.get(position));
            }
        });
        LocalBroadcastManager.getInstance(inflater.getContext())
                .registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.ACTION_PREFIX + "_do_refresh"));
        showRewards();
        return listView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    /**
     * The rewards of this tab, from the manager's last fetch.
     */
    protected ArrayList<RewardItem> loadRewards() {
        ArrayList<RewardItem> locked = new ArrayList<>();
        for (RewardItem item : RewardsManager.getInstance().getAvailableRewards()) {
            if (item.getStatus() == RewardItem.RewardStatus.LOCKED) {
                locked.add(item);
            }
        }
        return locked;
    }

    private void showRewards() {
        rewards.clear();
        rewards.addAll(loadRewards());
        adapter.clear();
        for (RewardItem item : rewards) {
            adapter.add(item.getTitle());
        }
        adapter.notifyDataSetChanged();
    }

    private void openDetail(RewardItem item) {
        Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("rewardItem", item);
        intent.putExtras(bundle);
        requireActivity().startActivityForResult(intent, REWARD_DETAIL_REQUEST_CODE);
    }
}
