package com.zalrolix.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.MyDealsStatus;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

/**
 * Shows a spinner while the drawer deals are read for the flow given as PARAM_FROM, then opens
 * the My Deals list, which reports to the listener set before this screen starts.
 */
public class MDLoadingActivity extends AppCompatActivity {
    private static MyDealsStatus.StatusListener statusListener;

    public static void setMyDealsStatusListener(MyDealsStatus.StatusListener listener) {
        statusListener = listener;
    }

    public static MyDealsStatus.StatusListener getMyDealsStatusListener() {
        return statusListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        if (statusListener != null) {
            MyDealsStatus.setMyDealsStatusListener(statusListener);
        }
        Object from = getIntent().getSerializableExtra("PARAM_FROM");
        if (from instanceof UpsellSource) {
            UpsellSession.getInstance().setFlowType((UpsellSource) from);
        }
        UpsellSession.getInstance().loadDrawerDeals();
        Intent intent = new Intent(this, MyDealsListActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
