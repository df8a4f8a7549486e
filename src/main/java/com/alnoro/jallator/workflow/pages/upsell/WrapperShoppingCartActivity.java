/*
 * Base for upsell cart pages that show product options. It uses the options layout, hands the
 * options container to the subclass after the parent's onCreate, and calls refreshOptions on every
 * resume, which does nothing unless overridden. submitOrder returns false unless a subclass
 * overrides it.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrolix.fpfr.R;

/**
 * Wrapper class in upsell screen.
 */
public abstract class WrapperShoppingCartActivity extends UpsellShoppingCartActivity {

    public abstract void setOptionsContainer(ViewGroup container);
    public boolean submitOrder() {
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The container is looked up after super.onCreate, so it is found in the options layout
        // that getLayoutId returns.
        setOptionsContainer((ViewGroup)findViewById(R.id.LinearLayout_options_container));
    }
    @Override
    public int getLayoutId() {
        return R.layout.layout_shoppingcard_product_options;
    }

    public void refreshOptions() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Options are refreshed after the parent's resume work, each time the page comes back to
        // the front.
        refreshOptions();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        super.onLoadingChanged(isLoading);
    }

    @Override
    protected void bindCartItemRow(LinearLayout layout, int index, String itemId, String imagePath, String title, String description) {
        super.bindCartItemRow(layout, index, itemId, imagePath, title, description);
    }
}
