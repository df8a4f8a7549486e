package com.alnoro.jallator.workflow.pages.shoppingcart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One priced line of an order summary (OrderSummary.cartItems), keyed by its size key. quantity
 * excludes the free units, which get an entry of their own with isFree set. price and
 * discountPrice are unit prices, amount and discountAmount the line totals.
 */
public class CartItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public int quantity = 0;
    public boolean isFree = false;
    public boolean cancelled = false;
    public String sizeKey;
    public float price = 0f;
    public float discountPrice = 0f;
    public float amount = 0f;
    public float discountAmount = 0f;
    public float voucher = 0f;
    public boolean upsold = false;
    public String caption;
    public String size;
    public String depth;
    public int sortIndex = 0;
    public int productTypeId = -1;
    public String group;
    public List<ShippingOption> shippings = new ArrayList<>();
}
