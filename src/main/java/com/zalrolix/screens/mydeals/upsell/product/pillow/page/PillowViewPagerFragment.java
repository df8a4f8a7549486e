package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrolix.screens.MDBaseFragment;

/**
 * The page that holds the pillow templates to pick from; it opens empty.
 */
public class PillowViewPagerFragment extends MDBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
