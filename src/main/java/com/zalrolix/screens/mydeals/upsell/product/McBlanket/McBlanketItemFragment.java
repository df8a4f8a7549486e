package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrolix.screens.MDBaseFragment;

/**
 * The page of one blanket design, for the template it is given; it opens empty.
 */
public class McBlanketItemFragment extends MDBaseFragment {
    private String templateId;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
