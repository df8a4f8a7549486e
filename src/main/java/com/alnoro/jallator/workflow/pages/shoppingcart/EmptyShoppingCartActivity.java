/*
 * Shows a screen with the empty-cart text and an up arrow in the action bar, and goes back when
 * that arrow is tapped. Setup failures in onCreate are reported rather than thrown. Each resume
 * sends one screen-entry tracking event.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.zalrolix.fpfr.R;

public class EmptyShoppingCartActivity extends FBYActivity {

    protected TextView emptyCartText;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception in this setup is reported and the screen keeps whatever was set up before
        // it, for example when getSupportActionBar returns null and setDisplayHomeAsUpEnabled then
        // throws.
        try {
            setContentView(R.layout.activity_emptyshoppingcart);
            NavigationUtils.CommonSetActionbarIcon(this);


            emptyCartText = findViewById(R.id.no_products_subtotal);
            emptyCartText.setVisibility(View.VISIBLE);
            emptyCartText.setText(getResources().getText(R.string.empty_shopping_cart));
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onResume() {
        // Sent on every resume, so returning to this screen counts as a new entry with value 1.
        TrackerHelper.sendEvent(EmptyShoppingCartActivity.this,
                EmptyShoppingCartActivity.class.getName(), "Android-Screen-EmptyShoppingCart",
                "enter", 1L);

        super.onResume();
    }

    @Override
    protected void onPause() {
        cancelPendingRequests();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled; returning false for every other item lets the default
        // menu handling run.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else
            return false;
    }
}
