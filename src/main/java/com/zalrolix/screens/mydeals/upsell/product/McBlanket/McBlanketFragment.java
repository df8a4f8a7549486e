package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;


/**
 * The blanket designer. It designs on the template it is given (setTemplateId, or the "templateId" argument).
 */
public class McBlanketFragment extends BaseDesignBlanketFragment {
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
