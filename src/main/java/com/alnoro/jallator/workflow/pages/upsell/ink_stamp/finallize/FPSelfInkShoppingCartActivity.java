package com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;

/**
 * The self-inking stamp cart screen: it shows the stamp cart page, handing it the extras it was
 * started with.
 */
public class FPSelfInkShoppingCartActivity extends AppCompatActivity {
    // One id for every instance, so the page restored after a rotation finds its container.
    private static final int CONTAINER_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleUtils.getString(R.string.shopping_cart));
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState == null) {
            FPSelfInkShoppingCartFragment fragment = new FPSelfInkShoppingCartFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
        }
    }
}
