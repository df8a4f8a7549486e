package com.alnoro.jallator.workflow.pages.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The rewards screen (MyRewardsFragment) on its own, for the "from" and "perk_name" extras. A
 * detail page that asks to go home closes this screen with the same result.
 */
public class MyRewardsActivity extends AppCompatActivity {
    // One id for every instance, so the page restored after a rotation finds its container.
    private static final int CONTAINER_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState == null) {
            RewardsManager.EntryPoint from = (RewardsManager.EntryPoint) getIntent().getSerializableExtra("from");
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), MyRewardsFragment.newInstance(from, getIntent().getStringExtra("perk_name")))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == MyLockedRewardsFragment.RESULT_BACK_TO_HOME) {
            setResult(MyLockedRewardsFragment.RESULT_BACK_TO_HOME);
            finish();
        }
    }
}
