package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrderInfo;

/**
 * The confirmation page of a self-inking stamp order: it shows the order number of the order the
 * subclass sets up, and its menu item moves on.
 */
public abstract class MDSelfInkStampConfirmActivity extends AppCompatActivity {
    protected int pageIndex;
    protected InkStampOrderInfo currentOrderInfo;
    private TextView orderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderText = new TextView(this);
        setContentView(orderText);
        setupPage();
        if (currentOrderInfo != null && currentOrderInfo.orderId != null) {
            orderText.setText(currentOrderInfo.orderId);
        }
    }

    /**
     * Reads the intent and sets pageIndex and currentOrderInfo.
     */
    protected abstract void setupPage();

    protected abstract void createMenu(Menu menu);

    protected abstract void onNextClicked();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        onNextClicked();
        return true;
    }
}
