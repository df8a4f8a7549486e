package com.zalrolix.screens.mydeals.upsell.product.pcu;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.fpfr.R;

/**
 * Post-checkout offer to design a photo book, shown with an animation. It shows the offer for the
 * order it is opened for (INTENT_PARAM_ORDER_ID, absent when opened from My Deals); Close leaves
 * the screen.
 */
public class PhotoBookGifPCUActivity extends AppCompatActivity {
    private String orderId;
    private boolean fromMyDeals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md_pca);
        orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        String message = orderId == null || fromMyDeals ? getString(R.string.md_pca_offer) : getString(R.string.md_pca_offer_order, orderId);
        ((TextView) findViewById(R.id.md_pca_message)).setText(message);
        findViewById(R.id.md_pca_close).setOnClickListener(v -> finish());
    }
}
