/*
 * Hosts the order history screen. It sets the layout and an up button, then places a
 * MyOrdersFragment built from three intent extras into root_layout. Any exception during setup is
 * sent to ErrorReporter instead of crashing the activity. Each resume sends a view event, and the
 * home or navigate-home menu item finishes the activity.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.zalrolix.fpfr.R;

public class OrderHistoryActivity extends FBYActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.fbyorderhistory_activity);
            NavigationUtils.CommonSetActionbarIcon(this);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            setTitle(R.string.TITLE_MY_ORDERS);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Extras that are missing from the intent reach newInstance as null.
            ft.replace(R.id.root_layout, MyOrdersFragment.newInstance(getIntent().getStringExtra("notification_info"), getIntent().getStringExtra("from_where"), getIntent().getStringExtra("select_order_state")));
            // commitAllowingStateLoss() runs only when commit() throws IllegalStateException. Any other failure goes to
            // the outer catch.
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // After a failure the screen can be left without its fragment; the exception is only
            // reported.
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, including a return from another screen.
        TrackerHelper.sendTaplyticsView(this, "Account-OrderHistory");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no item is passed on to the superclass handler.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.string.navigate_home) {
            finish();
        }
        return true;
    }
}
