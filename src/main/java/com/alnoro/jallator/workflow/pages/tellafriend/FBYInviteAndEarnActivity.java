/*
 * Hosts the invite-and-earn fragment full screen. It hands the fragment's factory the
 * RewardsManager.EntryPoint taken from the intent's "from" extra.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;

/**
 * The invite-and-earn page (FBYInviteAndEarnFragmentB) on its own, for the "from" extra.
 */
public class FBYInviteAndEarnActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction places the fragment by view id, so the plain container needs a
        // generated one.
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            // A start without the extra passes a null entry point on to the fragment as is.
            RewardsManager.EntryPoint from = (RewardsManager.EntryPoint) getIntent().getSerializableExtra("from");
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), FBYInviteAndEarnFragmentB.newInstacne(from))
                    .commit();
        }
    }
}
