package com.zalrolix.screens.mydeals.upsell.product.mug.page;

import android.os.Bundle;

import com.zalrolix.screens.mydeals.upsell.product.ProductDesignFragment;

/**
 * The mug designer. It designs on the template it is given (setTemplateId, or the "templateId" argument).
 */
public class MugFragment extends ProductDesignFragment {
    protected String templateId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (templateId == null && getArguments() != null) {
            templateId = getArguments().getString("templateId");
        }
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
