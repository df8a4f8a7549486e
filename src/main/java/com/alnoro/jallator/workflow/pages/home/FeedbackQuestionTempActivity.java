/*
 * Hosts FeedbackQuestionTempFragment in a FrameLayout made in code and titled from the "title"
 * extra.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The contact-us options (FeedbackQuestionTempFragment) as a screen of their own.
 */
public class FeedbackQuestionTempActivity extends AppCompatActivity {

    private static final String STATE_CONTAINER_ID = "container_id";

    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        FrameLayout container = new FrameLayout(this);
        // The id is generated once and kept in the saved state, so a recreated container gets the
        // same id and the restored fragment finds its container again.
        containerId = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_CONTAINER_ID) : View.generateViewId();
        container.setId(containerId);
        setContentView(container);
        // Only a first launch adds the fragment; after recreation the restored one is kept and not
        // swapped for a new copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), new FeedbackQuestionTempFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, containerId);
    }
}
