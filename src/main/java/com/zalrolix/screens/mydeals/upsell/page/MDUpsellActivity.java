package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

/**
 * The upsell screen of a sized product: it holds the product it is started for
 * (INTENT_PARAM_PRODUCT), the deal's order and shipping method, and the size the page picks.
 */
public class MDUpsellActivity extends AppCompatActivity {
    private ProductType productType;
    private String orderInfo;
    private String shippingMethod;
    private boolean fromMyDeals;
    private SizeF selectedSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        productType = (ProductType) intent.getSerializableExtra("INTENT_PARAM_PRODUCT");
        if (productType == null) {
            productType = UpsellSession.getInstance().getProductType();
        }
        orderInfo = intent.getStringExtra("orderInfo");
        shippingMethod = intent.getStringExtra("ShippingMethod");
        fromMyDeals = intent.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        setContentView(new FrameLayout(this));
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }

    public SizeF getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(SizeF size) {
        this.selectedSize = size;
    }
}
