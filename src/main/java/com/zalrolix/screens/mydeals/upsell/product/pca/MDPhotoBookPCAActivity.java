package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.fpfr.R;

import org.json.JSONObject;

/**
 * Post-checkout offer of a photo book for the order just placed. It reads the order (orderInfo,
 * the order's JSON), its shipping method and the product type it is opened for, and shows the
 * offer; Close leaves the screen.
 */
public class MDPhotoBookPCAActivity extends AppCompatActivity {
    private JSONObject orderInfo;
    private String shippingMethod;
    private Object productType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md_pca);
        shippingMethod = getIntent().getStringExtra("ShippingMethod");
        productType = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
        try {
            orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));
        } catch (Exception e) {
            orderInfo = new JSONObject();
        }
        ((TextView) findViewById(R.id.md_pca_message)).setText(R.string.md_pca_offer);
        findViewById(R.id.md_pca_close).setOnClickListener(v -> finish());
    }
}
