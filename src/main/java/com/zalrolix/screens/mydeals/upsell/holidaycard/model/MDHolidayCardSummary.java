package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import org.json.JSONObject;

/**
 * The summary of a placed holiday card order, from the payment response.
 */
public class MDHolidayCardSummary implements java.io.Serializable {
    public String orderID;
    public String cartID;
    public float total;
    public int quantity;

    /**
     * Fills the summary from the payment response: order id, cart id, total and quantity.
     */
    public static void convertPayResponseToOrderInfo(JSONObject response, MDHolidayCardSummary summary) {
        if (response == null || summary == null) {
            return;
        }
        summary.orderID = response.optString("order_id", null);
        summary.cartID = response.optString("cart_id", null);
        summary.total = (float) response.optDouble("total", 0);
        summary.quantity = response.optInt("quantity", 0);
    }
}
