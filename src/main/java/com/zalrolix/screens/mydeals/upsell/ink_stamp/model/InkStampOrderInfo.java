package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import org.json.JSONObject;

/**
 * The summary of a placed self-inking stamp order, from the payment response.
 */
public class InkStampOrderInfo implements java.io.Serializable {
    public String orderId;
    public String cartId;
    public float total;
    public int quantity;

    /**
     * Fills the summary from the payment response: order id, cart id, total and quantity.
     */
    public static void convertPayResponseToOrderInfo(JSONObject response, InkStampOrderInfo info) {
        if (response == null || info == null) {
            return;
        }
        info.orderId = response.optString("order_id", null);
        info.cartId = response.optString("cart_id", null);
        info.total = (float) response.optDouble("total", 0);
        info.quantity = response.optInt("quantity", 0);
    }
}
