package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

/**
 * One size a template is offered in, read from the template JSON with Gson ("size": "8x10").
 */
public class DynamicTemplateSize {
    private String size;

    public String getSize() {
        return size;
    }
}
