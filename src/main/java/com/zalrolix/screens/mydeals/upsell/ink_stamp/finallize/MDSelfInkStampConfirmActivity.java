package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrderInfo;

/**
 * The confirmation page of a self-inking stamp order: the print order's confirmation page, with
 * the order number and total of the order the subclass sets up; its menu item moves on (in place
 * of that page's Continue).
 */
public abstract class MDSelfInkStampConfirmActivity extends AppCompatActivity {
    protected int pageIndex;
    protected InkStampOrderInfo currentOrderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderconfirm);
        findViewById(R.id.orderconfirm_continue).setVisibility(View.GONE);
        setupPage();
        if (currentOrderInfo != null) {
            ((TextView) findViewById(R.id.lblOrderID)).setText(currentOrderInfo.orderId);
            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(LocaleUtils.getRegionPrice(currentOrderInfo.total));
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
