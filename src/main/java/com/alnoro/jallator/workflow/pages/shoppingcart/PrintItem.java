package com.alnoro.jallator.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One entry of the response's "print_items": a caption and the shipping time shown for it.
 */
public class PrintItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String caption;
    public String shippingTime;
}
