package com.alnoro.jallator.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One entry of an item's "shippings" array, mapped by Gson. The screens only carry the list
 * along; no field of it is read.
 */
public class ShippingOption implements Serializable {
    private static final long serialVersionUID = 1L;
}
