/*
 * Prepares the session from the launching intent (status listener, flow type and cart ID), then
 * makes sure drawer deals are available before handing off to the list screen. If stored drawer
 * deals exist, the list opens at once. Otherwise a server fetch runs, and the list opens whether
 * the fetch succeeds or fails. openList copies every extra of this intent to the list and
 * finishes, so this screen leaves the back stack.
 */
package com.zalrolix.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

/**
 * Shows a spinner while the drawer deals are read for the flow given as PARAM_FROM (fetched from
 * the server when none are stored yet), then opens the My Deals list, which reports to the
 * listener set before this screen starts. PARAM_NORMAL_CART_ID is the cart the deals follow.
 */
public class MDLoadingActivity extends AppCompatActivity {
    /**
     * Static, so it outlives the activity and must be set before it starts. It is only passed on
     * when non-null; otherwise whatever listener MyDealsStatus already holds stays in place.
     */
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
        // A bare progress bar is the whole content; no layout file is inflated.
        setContentView(new ProgressBar(this));
        if (statusListener != null) {
            MyDealsStatus.setMyDealsStatusListener(statusListener);
        }
        Object from = getIntent().getSerializableExtra("PARAM_FROM");
        // An extra of any other type, or no extra at all, leaves the session's flow type
        // unchanged.
        if (from instanceof UpsellSource) {
            UpsellSession.getInstance().setFlowType((UpsellSource) from);
        }
        // The cart ID is set even when the extra is absent, in which case null is passed.
        MyDealsFacade.getInstance().setCartId(getIntent().getStringExtra("PARAM_NORMAL_CART_ID"));
        // Stored deals make the server call unnecessary; the early return keeps the fetch from
        // also running.
        if (MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo() != null) {
            openList();
            return;
        }
        MyDealsRepository.getInstance().getMyDealsListFromService(new ApiCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject data) {
                openList();
            }

            // A failed fetch still opens the list, which then shows whatever drawer deals are
            // stored.
            @Override
            public void onFailure(String msg) {
                openList();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void openList() {
        // The drawer deals are reloaded into the session first, so the list sees anything the
        // fetch just stored.
        UpsellSession.getInstance().loadDrawerDeals();
        Intent intent = new Intent(this, MyDealsListActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing removes the spinner, so Back from the list does not return to it.
        finish();
    }
}
