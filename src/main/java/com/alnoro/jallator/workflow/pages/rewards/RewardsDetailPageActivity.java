/*
 * Shows the title and description of the reward passed in the "rewardItem" extra, with a single
 * button. The button finishes the page with RESULT_BACK_TO_HOME, and MyRewardsActivity answers
 * that result by finishing with it too.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;

/**
 * Detail page of the reward in the "rewardItem" extra. Its button goes back to the home screen:
 * the page finishes with RESULT_BACK_TO_HOME.
 */
public class RewardsDetailPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RewardItem item = (RewardItem) getIntent().getSerializableExtra("rewardItem");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Turns 16dp into pixels, so a density of 2.0 gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleText = new TextView(this);
        TextView descriptionText = new TextView(this);
        // If the extra is absent, both texts stay empty and the activity keeps its default title.
        if (item != null) {
            setTitle(item.getTitle());
            titleText.setText(item.getTitle());
            descriptionText.setText(item.getDescription());
        }
        layout.addView(titleText);
        layout.addView(descriptionText);
        Button homeButton = new Button(this);
        homeButton.setText(LocaleUtils.getString(R.string.navigate_home));
        homeButton.setOnClickListener(v -> {
            // Any result other than this one is ignored by MyRewardsActivity, so only this button
            // closes the rewards screen as well.
            setResult(MyLockedRewardsFragment.RESULT_BACK_TO_HOME);
            finish();
        });
        layout.addView(homeButton);
        setContentView(layout);
    }
}
