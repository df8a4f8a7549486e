package com.zalrolix.screens.mydeals.upsell.product.mug.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrolix.screens.MDBaseFragment;

/**
 * The mug caption editor; back leaves it.
 */
public class MugTextEditFragment extends MDBaseFragment {
    /**
     * Leaves the editor, back to the screen under it.
     */
    public void handleBack() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
