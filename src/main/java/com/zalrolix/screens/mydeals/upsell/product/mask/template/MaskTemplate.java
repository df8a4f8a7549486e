package com.zalrolix.screens.mydeals.upsell.product.mask.template;

/**
 * A mask template as the server sends it, named by its id.
 */
public class MaskTemplate {
    private final String name;

    public MaskTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
