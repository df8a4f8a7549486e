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
     * Fills the summary from the payment response's "orderInfo": order id, cart id, total and
     * quantity.
     */
    public static void convertPayResponseToOrderInfo(JSONObject response, InkStampOrderInfo info) {
        if (response == null || info == null || response.optJSONObject("orderInfo") == null) {
            return;
        }
        JSONObject order = response.optJSONObject("orderInfo");
        info.orderId = order.optString("orderID", null);
        info.cartId = order.optString("cart_id", null);
        info.total = (float) order.optDouble("total", 0);
        info.quantity = order.optInt("quantity", 0);
    }
}
