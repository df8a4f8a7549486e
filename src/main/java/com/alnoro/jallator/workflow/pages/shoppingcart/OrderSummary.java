/*
 * Fills an order summary from JSON price and payment responses, then lets callers look up its
 * upsell offers. Each of the three static converters writes into an OrderSummary that the caller
 * passes in and may reuse. Each one copies totals, promo and shipping fields, and builds cartItems
 * through a per-item helper. That helper splits each line's quantity into a free entry and a paid
 * entry. The map is then re-sorted by sortIndex before print items, upsellings and button flags
 * are read. Two converters also push subtotal and total into the shared Cart. Fields a response
 * leaves out often keep values from an earlier call, so the order of calls on one instance
 * matters.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable snapshot of one priced order. Its public fields are overwritten in place by the
 * converters below, and the nested upsell types are filled by parseUpsellings.
 */
public class OrderSummary implements Serializable {
    private static final long serialVersionUID = 8789459233169093191L;
    /**
     * Bit mask rebuilt for each parse. Bit 1 is set when any non-easel item is seen and bit 2 when
     * any easel item is seen, so a mixed cart ends at 3 and an empty one at 0.
     */
    public int itemFlags = 0;
    public String orderId;
    /**
     * Keyed by converted size key, or by a free-item key for free lines. After a parse the
     * insertion order is ascending sortIndex, so iterating it gives display order.
     */
    public LinkedHashMap<String, CartItem> cartItems = new LinkedHashMap<>();
    /**
     * Keyed by caption, so two print items with the same caption leave only the later one.
     */
    public LinkedHashMap<String, PrintItem> printItems = new LinkedHashMap<>();
    /**
     * Kept ordered by each offer's order value after parsing. The lookup methods below scan it
     * from the front.
     */
    public ArrayList<Upselling> upsellings = new ArrayList<>();
    public ArrayList<UpsellingGroup> upsellingGroups = new ArrayList<>();
    public float voucherAmount = 0f;
    /**
     * The "without code" amounts are the server's figures before a promo code; grossTotal and
     * getDisocunt combine them with the coded figures.
     */
    public float subtotalWithoutCode = 0f;
    public float subtotal = 0f;
    public float shipping = 0f;
    public float taxWithoutCode = 0f;
    public float shippingWithoutCode = 0f;
    public float tax = 0f;
    /**
     * Derived, not read: subtotalWithoutCode + shippingWithoutCode + tax. For example 30 + 5 + 2.5
     * gives 37.5.
     */
    public float grossTotal = 0f;
    public float total = 0f;
    /**
     * Set to 0 whenever the response has no non-null sss_discount, so it never carries over
     * between parses.
     */
    public float sssDiscount = 0f;
    /**
     * Reset to null when the response has no non-null discount_title, unlike promoCode which can
     * keep an old value.
     */
    public String discountTitle = null;
    public String shippingText;
    public String promoCode;
    /**
     * Only ever set to "overlay", "deeplink" or "user". A response with any other or no promoType
     * leaves the previous value untouched.
     */
    public String promoType;
    /**
     * Only the description matching the current promoType is filled; the other two are set to the
     * empty string by the full converters.
     */
    public String overlayPromoDescription;
    public String deeplinkPromoDescription;
    public String userPromoDescription;
    public float adjustmentAmount = 0f;
    public float adjustmentTax = 0f;
    /**
     * Read with optInt, so a missing freeExceeded key gives 0.
     */
    public int freeExceededCount = 0;
    /**
     * Its name, text and day range are overwritten by every converter. minDays and maxDays change
     * only when a shipping_time object is present.
     */
    public ShippingInfo shippingInfo = new ShippingInfo();
    public boolean pendingFlag = false;
    /**
     * Set only by convertResponseToOrderInfo, and only when refund_amount is non-null.
     */
    public float refundAmount = 0f;
    public String orderCompleteTitle;
    public String orderCompleteMessage;
    public boolean separateOrder = false;
    /**
     * Read with false as the fallback, so a missing key turns the banner off.
     */
    public boolean show5x7PromoBanner = false;
    /**
     * Holds the raw integer from isUsedNewCustomerPromo, or 0 when that key is missing or null.
     */
    public int newCustomerPromoUsed = 0;
    public boolean newUiTest1Enabled = false;
    public boolean newUiTest2Enabled = false;
    /**
     * The banner fields are cleared to false and null when the response has no
     * upgrade_exp_shipping object.
     */
    public boolean showUpgradeBanner = false;
    public String upgradeBannerText;
    public String upgradeBannerSubText;
    public String source;
    public String ptDownloadUrl;
    public String note = "";
    public Float extraAmount = 0f;
    public String remark;
    public String vatNumber;
    /**
     * The three button flags are rewritten on every parse by applyButtonFlags, falling back to
     * false.
     */
    public boolean showPaypalButton;
    public boolean showGooglePayButton;
    public boolean showContinueButton;

    /**
     * Parses a payment response into orderInfo and returns false if any exception escapes, true
     * otherwise. Unlike the other converters it reads totals with optDouble and a 0 fallback, so
     * missing amounts become 0 instead of keeping earlier values. It also reads upsellings and
     * button flags from the top-level response, not from the nested orderInfo object.
     */
    public static boolean convertPayResponseToOrderInfo(JSONObject response, OrderSummary orderInfo) {
        try {
            // The completion texts sit on the top-level response, beside orderInfo rather than
            // inside it.
            orderInfo.orderCompleteTitle = response.optString("order_complete_title");
            orderInfo.orderCompleteMessage = response.optString("order_complete_message");

            // getJSONObject throws when orderInfo is absent or not an object. The outer catch then
            // reports it and the method returns false with only the completion texts changed.
            JSONObject o = response.getJSONObject("orderInfo");
            String pt = "";
            // pt stays empty when promoType is missing or JSON null, so none of the promoType
            // branches below match.
            if (!o.isNull("promoType")) {
                pt = o.getString("promoType");
            }
            // add source
            orderInfo.source = o.optString("from");
            // add New user promo flag
            if (!o.isNull("isUsedNewCustomerPromo")) {
                // A present but non-numeric value makes optInt return 0, the same as a missing
                // key.
                orderInfo.newCustomerPromoUsed = o.optInt("isUsedNewCustomerPromo");
            } else {
                orderInfo.newCustomerPromoUsed = 0;
            }
            // The UI test flags are only assigned when their keys are present. Without them the
            // earlier true or false values remain.
            if (!o.isNull("newUiTest1")) {
                orderInfo.newUiTest1Enabled = o.optInt("newUiTest1") == 1;
            }
            if (!o.isNull("newUiTest2")) {
                orderInfo.newUiTest2Enabled = o.optInt("newUiTest2") == 1;
            }

            // The value is stored in lower case whatever its case in the response; for example
            // "Overlay" becomes "overlay".
            if (pt.equalsIgnoreCase("overlay")) {
                orderInfo.promoType = "overlay";
            }
            if (pt.equalsIgnoreCase("deeplink")) {
                orderInfo.promoType = "deeplink";
            }
            if (pt.equalsIgnoreCase("user")) {
                orderInfo.promoType = "user";
            }
            // shipping
            orderInfo.shippingInfo.name = o.optString("shipping_name");
            // A colon is appended only to a non-empty name, so a response without shipping_name
            // leaves an empty name with no colon.
            if (!TextUtils.isEmpty(orderInfo.shippingInfo.name)) {
                orderInfo.shippingInfo.name += ":";
            }
            orderInfo.shippingInfo.text = o.optString("shipping_text");
            // Without a shipping_time object the previous min and max days are kept.
            JSONObject shippingDays = o.optJSONObject("shipping_time");
            if (shippingDays != null) {
                orderInfo.shippingInfo.minDays = shippingDays.optInt("min");
                orderInfo.shippingInfo.maxDays = shippingDays.optInt("max");
            }

            // optString yields an empty string, not null, when orderID is missing.
            orderInfo.orderId = o.optString("orderID");
            // Each amount falls back to 0 here, so a response lacking a total resets total to 0.
            orderInfo.subtotal = (float) o.optDouble("subtotal", 0);
            orderInfo.tax = (float) o.optDouble("tax", 0);
            orderInfo.shipping = (float) o.optDouble("shipping", 0);
            orderInfo.voucherAmount = (float) o.optDouble("voucher", 0);
            orderInfo.total = (float) o.optDouble("total", 0);

            orderInfo.subtotalWithoutCode = (float) o.optDouble("subtotal_without_code", 0);

            orderInfo.taxWithoutCode = (float) o.optDouble("tax_without_code", 0);
            orderInfo.shippingWithoutCode = (float)o.optDouble("shipping_without_code", 0);
            // grossTotal adds the coded tax, not taxWithoutCode, to the two uncoded amounts.
            orderInfo.grossTotal = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;
            // optDouble without a fallback would give NaN for a missing key, so the isNull check
            // keeps the value at 0 instead.
            if (!o.isNull("sss_discount")) {
                orderInfo.sssDiscount = (float) o.optDouble("sss_discount");
            } else {
                orderInfo.sssDiscount = 0;
            }

            if (!o.isNull("discount_title")) {
                orderInfo.discountTitle = o.optString("discount_title");
            } else {
                orderInfo.discountTitle = null;
            }

            orderInfo.shippingText = o.optString("shipping_text");
            // itemFlags and cartItems are reset before items are added, because the helper only
            // ORs bits and puts entries.
            orderInfo.itemFlags = 0;
            orderInfo.cartItems.clear();
            // Any value other than the integer 1, including a missing key, makes this false.
            orderInfo.separateOrder = o.optInt("separate_order") == 1;

            // items may be an array or an object. Both lookups are tried, and when it is an array
            // optJSONObject returns null, so the array path is taken.
            JSONObject items = o.optJSONObject("items");
            JSONArray arrItems = o.optJSONArray("items");
            boolean isArray = arrItems != null ? true : false;

            if (isArray) {
                for (int i=0; i<arrItems.length(); i++) {
                    JSONObject itemObj = arrItems.optJSONObject(i);
                    // Array items get a key of their abbr plus position, for example abbr "A4" at
                    // index 2 gives "A4_2", so repeated sizes stay distinct.
                    String sizeKey = String.format(Locale.US, "%s_%d", itemObj.optString("abbr"), i);
                    addCartItem(orderInfo, sizeKey, itemObj, isArray, i);
                }
            } else if (items != null) {
                // In the object form the member names are the size keys. The loop guard covers
                // names() returning null for an empty object.
                JSONArray itemNames = items.names();
                for (int i = 0; itemNames != null && i < itemNames.length(); i++) {
                    String sizeKey = itemNames.optString(i);
                    addCartItem(orderInfo, sizeKey, items.optJSONObject(sizeKey), isArray, i);
                }
            }

            // sort items by their sort index
            sortCartSummaryItem(orderInfo.cartItems);

            //print_items:
            if (!o.isNull("print_items")) {
                // getJSONArray throws if print_items is present but not an array, which aborts the
                // whole parse through the outer catch.
                JSONArray printItems = o.getJSONArray("print_items");
                // The old print items are cleared only when the response has print_items, so a
                // response without them keeps the previous map.
                orderInfo.printItems.clear();
                if (printItems.length() > 0) {
                    for (int i=0; i<printItems.length(); i++) {
                        // The cast assumes each element is an object; a non-object entry throws
                        // ClassCastException, which the outer catch also takes.
                        JSONObject item = (JSONObject)printItems.get(i);
                        PrintItem pi = new PrintItem();
                        pi.caption = item.optString("caption");
                        pi.shippingTime = item.optString("shipping_time");

                        orderInfo.printItems.put(pi.caption, pi);
                    }
                }
            }
            // The download URL is replaced only when present, so an earlier value survives a
            // response without it.
            if (!response.isNull("pt_download_url")) {
                orderInfo.ptDownloadUrl = response.optString("pt_download_url");
            }
            // Upsellings and button flags are read from the top-level response here, while the
            // other converters read them from the nested object.
            orderInfo.parseUpsellings(response);
            orderInfo.applyButtonFlags(response);
        } catch (Exception e) {
            // Any failure, including ones from the item helpers, lands here. Fields set before the
            // failure stay set on orderInfo.
            e.printStackTrace();
            ErrorReporter.sendExceptionToGA(e);
            return false;
        }
        // True only means no exception was thrown; missing optional fields still fall back to
        // defaults.
        return true;
    }

    /**
     * Adds up to two entries for one response item: a free entry for its free count and a paid
     * entry for the rest. It also sets the easel or non-easel bit in itemFlags. index is only used
     * for sortIndex when the items came as an array.
     */
    private static void addCartItem(final OrderSummary orderInfo, final String sizeKey, JSONObject item, boolean isArray, int index) {
        // The response key is converted first. The converted key is used for the easel check and
        // map keys, while the raw key is what the upsell check below receives.
        String tempSizeKey = ProductController.convertFromResponseSizeKey(sizeKey);
        int free = item.optInt("free", 0);
        // qty in the response counts free units too, so the paid count is qty minus free; for
        // example qty 5 with free 2 gives 2 free and 3 paid.
        int qty = item.optInt("qty", 0) - free;

        // Every item sets exactly one bit, so itemFlags shows which kinds were present across all
        // items.
        boolean isEasel = ProductController.isEaselType(tempSizeKey);
        if (isEasel) {
            orderInfo.itemFlags |= 2;
        } else {
            orderInfo.itemFlags |= 1;
        }

        // The free entry is built before the paid entry; the paid branch then decides whether to
        // reuse an entry found under the same key.
        if (free > 0) {
            ProductController.SizeController sizeController = ProductController.sharedController().getSizeController();
            CartItem ci = new CartItem();
            ci.quantity = free;
            ci.isFree = true;
            // Removing "Free" from the key lets the free entry's sizeKey name the same size as its
            // paid counterpart.
            ci.sizeKey = tempSizeKey.replace("Free", "");
            ci.price = (float) item.optDouble("price");
            // When discount_price or discount_amount is missing, the regular price or amount is
            // used, so no discount shows as equal values.
            ci.discountPrice = (float) item.optDouble("discount_price", ci.price);
            ci.amount = (float) item.optDouble("amount");
            ci.discountAmount = (float) item.optDouble("discount_amount", ci.amount);
            ci.voucher = (float) item.optDouble("voucher");
            ci.upsold = item.optBoolean("upsold");
            ci.caption = item.optString("caption");
            ci.size = item.optString("size");
            ci.depth = item.optString("depth");
            // Array items sort by position; object items sort by item_sort_index, defaulting to 0,
            // so unindexed items come first in their original order.
            ci.sortIndex = isArray ? index : item.optInt("item_sort_index", 0);
            ci.productTypeId = item.optInt("product_type_id", -1);
            ci.group = item.optString("group");
            parseCSIShippings(item, ci);
            // Non-upsell free entries all share one key built from "Free" and the shared size
            // controller's size, so a later free item of this kind replaces an earlier one.
            if (!UpsellManager.getInstance().isUpsellProductType(sizeKey)) {
                orderInfo.cartItems.put("Free" + sizeController.size, ci);
            } else {
                orderInfo.cartItems.put(tempSizeKey, ci);
            }
        }

        if (qty > 0) {
            // An entry already stored under this key is updated in place instead of replaced; a free
            // upsell entry put there just above is replaced by a new paid entry.
            CartItem ci = orderInfo.cartItems.get(tempSizeKey);

            // A zero-price item flagged is_free gets a "_free" suffix and so is stored apart from
            // a paid entry of the same size. The lookup above used the key without the suffix. A
            // missing price gives NaN, which never equals 0.
            if (!tempSizeKey.contains("_free") && item.optDouble("price") == 0 && JsonSupport.optBoolean(item, "is_free", false)) {
                tempSizeKey += "_free";
            }

            // A free entry found under this key is not reused, because its isFree flag and free
            // quantity must not leak into the paid line.
            if (ci == null || ci.isFree) {
                ci = new CartItem();
            }
            ci.quantity = qty;
            ci.sizeKey = tempSizeKey;
            ci.price = (float) item.optDouble("price");
            ci.discountPrice = (float) item.optDouble("discount_price", ci.price);
            ci.amount = (float) item.optDouble("amount");
            ci.discountAmount = (float) item.optDouble("discount_amount", ci.amount);
            ci.voucher = (float) item.optDouble("voucher");
            ci.upsold = item.optBoolean("upsold");
            ci.caption = item.optString("caption");
            ci.size = item.optString("size");
            ci.depth = item.optString("depth");
            ci.sortIndex = isArray ? index : item.optInt("item_sort_index", 0);
            ci.productTypeId = item.optInt("product_type_id", -1);
            ci.group = item.optString("group");
            parseCSIShippings(item, ci);
            // Stored under the possibly suffixed key, so a reused entry is also re-put and keeps
            // its place in the map.
            orderInfo.cartItems.put(tempSizeKey, ci);
        }
    }
    /**
     * Reorders the map in place by ascending sortIndex. Collections.sort is stable, so entries
     * with equal indexes keep their current relative order.
     */
    public static void sortCartSummaryItem(LinkedHashMap<String, CartItem> cartItems)  {
        List<Map.Entry<String, CartItem>> sortCart = new ArrayList<Map.Entry<String, CartItem>>();
        for (Map.Entry<String, CartItem> entry : cartItems.entrySet()) {
            sortCart.add(entry);
        }
        // Integer.compare avoids overflow that a subtraction of two sort indexes could cause.
        Collections.sort(sortCart, new Comparator<Map.Entry<String, CartItem>>() {
            @Override
            public int compare(Map.Entry<String, CartItem> lhs, Map.Entry<String, CartItem> rhs) {
                return Integer.compare(lhs.getValue().sortIndex, rhs.getValue().sortIndex);
            }
        });

        // Keys and values are copied into a new map before the original is cleared, since the
        // sorted entries come from the map that is about to be emptied.
        LinkedHashMap<String, CartItem>  tempMap = new LinkedHashMap<String, CartItem>();
        for (Map.Entry<String, CartItem> entry:sortCart) {
            tempMap.put(entry.getKey(), entry.getValue());
        }

        // The caller's map object is kept and refilled rather than replaced, so any other
        // reference to cartItems sees the new order.
        cartItems.clear();
        cartItems.putAll(tempMap);
    }
    /**
     * Parses a self-service price response, nested under orderInfo or at the top level, and then
     * updates the shared Cart prices. Amounts, promoCode and the download fields keep earlier
     * values when missing. Items must be an object with numeric free, qty and price fields.
     * Exceptions are swallowed and nothing is returned, so callers cannot tell whether parsing
     * finished.
     */
    public static void selfServiceConvertResponseToOrderInfo(JSONObject response, OrderSummary orderInfo) {
        try {
            orderInfo.orderCompleteTitle = response.optString("order_complete_title");
            orderInfo.orderCompleteMessage = response.optString("order_complete_message");

            JSONObject o;
            // Responses come in two shapes, and the same field names are read from whichever
            // object holds them.
            if (response.has("orderInfo")) {
                o = response.getJSONObject("orderInfo");
            } else {
                o = response;
            }
            orderInfo.orderId = o.optString("orderID");

            String pt = "";

            if (!o.isNull("promoType")) {
                pt = o.getString("promoType");
            }

            // shipping
            orderInfo.shippingInfo.name = o.optString("shipping_name");
            if (!TextUtils.isEmpty(orderInfo.shippingInfo.name)) {
                orderInfo.shippingInfo.name += ":";
            }
            orderInfo.shippingInfo.text = o.optString("shipping_text");
            JSONObject shippingDays = o.optJSONObject("shipping_time");
            if (shippingDays != null) {
                orderInfo.shippingInfo.minDays = shippingDays.optInt("min");
                orderInfo.shippingInfo.maxDays = shippingDays.optInt("max");
            }

            if (pt.equalsIgnoreCase("overlay")) {
                orderInfo.promoType = "overlay";
            }
            if (pt.equalsIgnoreCase("deeplink")) {
                orderInfo.promoType = "deeplink";
            }
            if (pt.equalsIgnoreCase("user")) {
                orderInfo.promoType = "user";
            }

            // optInt gives 0 when freeExceeded is missing.
            orderInfo.freeExceededCount = o.optInt("freeExceeded");

            // The three description fields are exclusive: at most one holds text, chosen by
            // promoType, and the others are reset to empty strings.
            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("overlay")) {
                orderInfo.overlayPromoDescription = o.getString("promo_description");
                if (orderInfo.overlayPromoDescription != null) {
                    orderInfo.overlayPromoDescription = orderInfo.overlayPromoDescription.trim();
                }
            } else {
                orderInfo.overlayPromoDescription = "";
            }

            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("deeplink")) {
                orderInfo.deeplinkPromoDescription = o.getString("promo_description");
                if (orderInfo.deeplinkPromoDescription != null) {
                    orderInfo.deeplinkPromoDescription = orderInfo.deeplinkPromoDescription.trim();
                }
            } else {
                orderInfo.deeplinkPromoDescription = "";
            }

            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("user")) {
                orderInfo.userPromoDescription = o.getString("promo_description");
                if (orderInfo.userPromoDescription != null) {
                    orderInfo.userPromoDescription = orderInfo.userPromoDescription.trim();
                }
            } else {
                orderInfo.userPromoDescription = "";
            }

            // promoCode is only updated for promo types other than overlay and deeplink, and only
            // when non-null. Otherwise the previous code stays.
            if (!pt.equalsIgnoreCase("overlay") && !pt.equalsIgnoreCase("deeplink") ) {
                if (!o.isNull("promoCode")) {
                    orderInfo.promoCode = o.getString("promoCode");
                    if (orderInfo.promoCode != null) {
                        orderInfo.promoCode = orderInfo.promoCode.trim();
                    }
                }
            }
            orderInfo.source = o.optString("from");

            // Each amount is replaced only when present and non-null, so a partial response keeps
            // the earlier values for the rest.
            if (!o.isNull("voucher")) {
                orderInfo.voucherAmount = (float) o.getDouble("voucher");
            }

            if (!o.isNull("subtotal")) {
                orderInfo.subtotal = (float) o.getDouble("subtotal");
            }
            if (!o.isNull("subtotal_without_code")) {
                orderInfo.subtotalWithoutCode = (float) o.getDouble("subtotal_without_code");
            }
            if (!o.isNull("tax")) {
                orderInfo.tax = (float) o.getDouble("tax");
            }
            if (!o.isNull("tax_without_code")) {
                orderInfo.taxWithoutCode = (float) o.getDouble("tax_without_code");
            }
            if (!o.isNull("shipping")) {
                orderInfo.shipping = (float) o.getDouble("shipping");
            }
            if (!o.isNull("shipping_without_code")) {
                orderInfo.shippingWithoutCode = (float)o.getDouble("shipping_without_code");
            }
            if (!o.isNull("total")) {
                orderInfo.total = (float) o.getDouble("total");
            }

            // Computed from whatever values the fields now hold, which may include amounts left
            // over from an earlier parse.
            orderInfo.grossTotal = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;

            if (!o.isNull("sss_discount")) {
                orderInfo.sssDiscount = (float)o.optDouble("sss_discount");
            } else {
                orderInfo.sssDiscount = 0;
            }

            if (!o.isNull("discount_title")) {
                orderInfo.discountTitle = o.optString("discount_title");
            } else {
                orderInfo.discountTitle = null;
            }

            // Reset before item parsing, so a failed or missing items block leaves an empty cart
            // map.
            orderInfo.itemFlags = 0;
            orderInfo.cartItems.clear();

            // This inner try keeps an item failure from stopping the print items, upsellings and
            // Cart updates that follow.
            if (o.has("items")) {
                try {
                    // Only the object form is supported here; an items array makes getJSONObject
                    // throw, which the inner catch reports.
                    JSONObject items = o.getJSONObject("items");
                    if (items.length() > 0) {
                        JSONArray itemNames = items.names();
                        ProductController.SizeController sizeController = ProductController.sharedController().getSizeController();
                        for (int i=0; i<itemNames.length(); i++) {
                            String orgKey = itemNames.getString(i);
                            String sizeKey = ProductController.convertFromResponseSizeKey(orgKey);
                            JSONObject item = items.getJSONObject(orgKey);

                            // getInt throws when free or qty is missing. Entries added before that
                            // item stay in the map, and the sort below is skipped.
                            int free = item.getInt("free");
                            int qty = item.getInt("qty") - free;

                            // Only non-easel items are split into free and paid entries. An easel
                            // item always gets a single entry.
                            boolean isEasel = ProductController.isEaselType(sizeKey);
                            if (!isEasel) {
                                orderInfo.itemFlags |= 1;
                                if (free > 0) {
                                    CartItem ci = new CartItem();
                                    ci.quantity = free;
                                    ci.isFree = true;
                                    ci.sizeKey = sizeKey.replace("Free", "");
                                    ci.caption = item.optString("caption");
                                    // Prices and amounts here use getDouble, so every one of them
                                    // is required, unlike the opt reads in the other helpers.
                                    ci.price = (float) item.getDouble("price");
                                    ci.discountPrice = (float) item.getDouble("discount_price");
                                    ci.amount = (float) item.getDouble("amount");
                                    ci.discountAmount = (float) item.getDouble("discount_amount");
                                    ci.voucher = (float) item.getDouble("voucher");
                                    ci.upsold = item.optBoolean("upsold");
                                    ci.size = item.optString("size");
                                    ci.depth = item.optString("depth");
                                    // The self-service response is object-only, so sort order
                                    // always comes from item_sort_index, defaulting to 0.
                                    ci.sortIndex = item.optInt("item_sort_index", 0);
                                    ci.group = item.optString("group");
                                    parseCSIShippings(item, ci);
                                    // free items of non-upsell products go under the size controller's free item key
                                    if (!UpsellManager.getInstance().isUpsellProductType(orgKey)) {
                                        orderInfo.cartItems.put("Free" + sizeController.size, ci);
                                    } else {
                                        // Free upsell entries use the key with "Free" removed. A
                                        // paid entry for the same key put below then replaces it.
                                        orderInfo.cartItems.put(ci.sizeKey, ci);
                                    }
                                }

                                // The paid entry is always new here and has no "_free" suffix
                                // handling, so it takes the converted key as is.
                                if (qty > 0) {
                                    CartItem ci = new CartItem();
                                    ci.quantity = qty;
                                    ci.price = (float) item.getDouble("price");
                                    ci.discountPrice = (float) item.getDouble("discount_price");
                                    ci.amount = (float) item.getDouble("amount");
                                    ci.discountAmount = (float) item.getDouble("discount_amount");
                                    ci.voucher = (float) item.getDouble("voucher");
                                    ci.upsold = item.optBoolean("upsold");
                                    ci.sizeKey = sizeKey;
                                    ci.caption = item.optString("caption");
                                    ci.size = item.optString("size");
                                    ci.depth = item.optString("depth");
                                    ci.sortIndex = item.optInt("item_sort_index", 0);
                                    ci.group = item.optString("group");
                                    parseCSIShippings(item, ci);
                                    // productTypeId is not read in this converter, so entries keep
                                    // the CartItem default for it.
                                    orderInfo.cartItems.put(sizeKey, ci);
                                }
                            } else {
                                // The easel entry is put even when the paid quantity is 0 or
                                // below, for example qty 2 with free 2 gives quantity 0.
                                orderInfo.itemFlags |= 2;
                                CartItem ci = new CartItem();
                                ci.quantity = qty;
                                ci.price = (float) item.getDouble("price");
                                ci.discountPrice = (float) item.getDouble("discount_price");
                                ci.amount = (float) item.getDouble("amount");
                                ci.discountAmount = (float) item.getDouble("discount_amount");
                                ci.voucher = (float) item.getDouble("voucher");
                                ci.upsold = item.optBoolean("upsold");
                                ci.caption = item.optString("caption");
                                ci.size = item.optString("size");
                                ci.depth = item.optString("depth");
                                ci.sortIndex = item.optInt("item_sort_index", 0);
                                ci.sizeKey = sizeKey;
                                ci.group = item.optString("group");
                                parseCSIShippings(item, ci);
                                orderInfo.cartItems.put(sizeKey, ci);
                            }
                        }
                    }

                    // sort items by their sort index
                    sortCartSummaryItem(orderInfo.cartItems);

                } catch (Exception e) {
                    // Item errors are only reported here; the method continues with the cart map
                    // as far as it was filled.
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            //print_items:
            if (!o.isNull("print_items")) {
                JSONArray printItems = o.getJSONArray("print_items");
                orderInfo.printItems.clear();
                if (printItems.length() > 0) {
                    for (int i=0; i<printItems.length(); i++) {
                        JSONObject item = (JSONObject)printItems.get(i);
                        PrintItem pi = new PrintItem();
                        pi.caption = item.optString("caption");
                        pi.shippingTime = item.optString("shipping_time");

                        orderInfo.printItems.put(pi.caption, pi);
                    }
                }
            }

            // Upsellings and buttons are read from the resolved object o, which is the top-level
            // response only when there was no orderInfo.
            orderInfo.parseUpsellings(o);
            orderInfo.applyButtonFlags(o);

            // The shared Cart receives the subtotal as its price adjustment and the total as its
            // price total, including any values kept from earlier parses.
            Cart.getInstance().setPriceAdjustment(orderInfo.subtotal);
            Cart.getInstance().setPriceTotal(orderInfo.total);

        } catch (Exception e) {
            // Any other exception is only printed, so the summary may be partly updated and the
            // Cart update above skipped.
            e.printStackTrace();
        }
    }

    /**
     * Parses a full order or price response, nested under orderInfo or at the top level. It is the
     * same flow as the self-service converter, plus device data, upgrade banner, refund, 5x7
     * banner and separate-order flags. Items may be an array or an object and go through
     * addSummaryItem. It ends by updating the shared Cart, and exceptions are swallowed.
     */
    public static void convertResponseToOrderInfo(JSONObject response, OrderSummary orderInfo) {
        try {
            orderInfo.orderCompleteTitle = response.optString("order_complete_title");
            orderInfo.orderCompleteMessage = response.optString("order_complete_message");

            JSONObject o;
            if (response.has("orderInfo")) {
                o = response.getJSONObject("orderInfo");
            } else {
                o = response;
            }
            orderInfo.orderId = o.optString("orderID");

            String pt = "";
            if (!o.isNull("promoType")) {
                pt = o.getString("promoType");
            }

            // add New user promo flag
            if (!o.isNull("isUsedNewCustomerPromo")) {
                orderInfo.newCustomerPromoUsed = o.optInt("isUsedNewCustomerPromo");
            } else {
                orderInfo.newCustomerPromoUsed = 0;
            }
            if (!o.isNull("newUiTest1")) {
                orderInfo.newUiTest1Enabled = o.optInt("newUiTest1") == 1;
            }
            if (!o.isNull("newUiTest2")) {
                orderInfo.newUiTest2Enabled = o.optInt("newUiTest2") == 1;
            }
            // device data collection flag
            if (!o.isNull("is_collect_devicedata")) {
                // The device data setting is global and changes only when the key is present;
                // otherwise the earlier setting stays.
                BraintreeDeviceData.setEnableCollectDeviceData(JsonUtils.optBoolean(o, "is_collect_devicedata", false));
            }
            if (pt.equalsIgnoreCase("overlay")) {
                orderInfo.promoType = "overlay";
            }
            if (pt.equalsIgnoreCase("deeplink")) {
                orderInfo.promoType = "deeplink";
            }
            if (pt.equalsIgnoreCase("user")) {
                orderInfo.promoType = "user";
            }


            orderInfo.freeExceededCount = o.optInt("freeExceeded");

            // shipping
            orderInfo.shippingInfo.name = o.optString("shipping_name");
            if (!TextUtils.isEmpty(orderInfo.shippingInfo.name)) {
                orderInfo.shippingInfo.name += ":";
            }
            orderInfo.shippingInfo.text = o.optString("shipping_text");
            JSONObject shippingDays = o.optJSONObject("shipping_time");
            if (shippingDays != null) {
                orderInfo.shippingInfo.minDays = shippingDays.optInt("min");
                orderInfo.shippingInfo.maxDays = shippingDays.optInt("max");
            }

            // The three banner fields are always rewritten: from the object when present, or to
            // false and null when not.
            JSONObject upgradeExpShipping = o.optJSONObject("upgrade_exp_shipping");
            if (upgradeExpShipping != null) {
                orderInfo.showUpgradeBanner = JsonUtils.optBoolean(upgradeExpShipping, "show_banner", false);
                // Each literal backslash-n pair in the text becomes a CRLF line break, so the
                // server can send multi-line banner text.
                orderInfo.upgradeBannerText = upgradeExpShipping.optString("banner_txt").replace("\\n", "\r\n");
                orderInfo.upgradeBannerSubText = upgradeExpShipping.optString("banner_sub_txt").replace("\\n", "\r\n");
            } else {
                orderInfo.showUpgradeBanner = false;
                orderInfo.upgradeBannerText = null;
                orderInfo.upgradeBannerSubText = null;
            }

            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("overlay")) {
                orderInfo.overlayPromoDescription = o.getString("promo_description");
                if (orderInfo.overlayPromoDescription != null) {
                    orderInfo.overlayPromoDescription = orderInfo.overlayPromoDescription.trim();
                }
            } else {
                orderInfo.overlayPromoDescription = "";
            }

            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("deeplink")) {
                orderInfo.deeplinkPromoDescription = o.getString("promo_description");
                if (orderInfo.deeplinkPromoDescription != null) {
                    orderInfo.deeplinkPromoDescription = orderInfo.deeplinkPromoDescription.trim();
                }
            } else {
                orderInfo.deeplinkPromoDescription = "";
            }

            if (!o.isNull("promo_description") && pt.equalsIgnoreCase("user")) {
                orderInfo.userPromoDescription = o.getString("promo_description");
                if (orderInfo.userPromoDescription != null) {
                    orderInfo.userPromoDescription = orderInfo.userPromoDescription.trim();
                }
            } else {
                orderInfo.userPromoDescription = "";
            }

            if (!pt.equalsIgnoreCase("overlay") && !pt.equalsIgnoreCase("deeplink") ) {
                if (!o.isNull("promoCode")) {
                    orderInfo.promoCode = o.getString("promoCode");
                    if (orderInfo.promoCode != null) {
                        orderInfo.promoCode = orderInfo.promoCode.trim();
                    }
                }
            }
            orderInfo.source = o.optString("from");

            if (!o.isNull("voucher")) {
                orderInfo.voucherAmount = (float) o.getDouble("voucher");
            }

            if (!o.isNull("subtotal")) {
                orderInfo.subtotal = (float) o.getDouble("subtotal");
            }
            if (!o.isNull("subtotal_without_code")) {
                orderInfo.subtotalWithoutCode = (float)o.getDouble("subtotal_without_code");
            }
            if (!o.isNull("tax")) {
                orderInfo.tax = (float) o.getDouble("tax");
            }
            if (!o.isNull("tax_without_code")) {
                orderInfo.taxWithoutCode = (float)o.getDouble("tax_without_code");
            }
            if (!o.isNull("shipping")) {
                orderInfo.shipping = (float) o.getDouble("shipping");
            }
            if (!o.isNull("shipping_without_code")) {
                orderInfo.shippingWithoutCode = (float)o.getDouble("shipping_without_code");
            }
            if (!o.isNull("total")) {
                orderInfo.total = (float) o.getDouble("total");
            }

            // refundAmount is kept from earlier parses when refund_amount is missing or null.
            if (!o.isNull("refund_amount")) {
                orderInfo.refundAmount = (float) o.getDouble("refund_amount");
            }

            // shippingText changes only when the key is present and non-null; the pay converter
            // instead resets it to an empty string.
            if (!o.isNull("shipping_text")) {
                orderInfo.shippingText = o.getString("shipping_text");
            }

            // The banner flag falls back to false on every parse, so it never carries over.
            orderInfo.show5x7PromoBanner = JsonUtils.optBoolean(o, "show_5x7_promo_banner", false);

            orderInfo.grossTotal = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;

            if (!o.isNull("sss_discount")) {
                orderInfo.sssDiscount = (float)o.optDouble("sss_discount");
            } else {
                orderInfo.sssDiscount = 0;
            }

            if (!o.isNull("discount_title")) {
                orderInfo.discountTitle = o.optString("discount_title");
            } else {
                orderInfo.discountTitle = null;
            }

            // add "separate_order" flag
            orderInfo.separateOrder = o.optInt("separate_order") == 1;
            // Reset before item parsing, because addSummaryItem only ORs flags and puts entries.
            orderInfo.itemFlags = 0;
            orderInfo.cartItems.clear();
            // The inner try keeps item failures from skipping print items, upsellings and the Cart
            // update.
            if (o.has("items")) {
                try {
                    // Both lookups run and at most one is non-null, which picks the array or
                    // object path below.
                    JSONObject items = o.optJSONObject("items");

                    JSONArray arrItems = o.optJSONArray("items");
                    boolean isArray = arrItems != null ? true : false;

                    if (isArray) {
                        for (int i=0; i<arrItems.length(); i++) {
                            JSONObject itemObj = arrItems.optJSONObject(i);
                            // Array keys combine abbr and position, for example "B2_0", so two
                            // array items of the same size stay separate.
                            String sizeKey = String.format(Locale.US, "%s_%d", itemObj.optString("abbr"), i);
                            addSummaryItem(orderInfo, sizeKey, itemObj, isArray, i);
                        }
                    } else if (items != null) {
                        JSONArray itemNames = items.names();
                        for (int i = 0; itemNames != null && i < itemNames.length(); i++) {
                            String sizeKey = itemNames.optString(i);
                            addSummaryItem(orderInfo, sizeKey, items.optJSONObject(sizeKey), isArray, i);
                        }
                    }
                    // sort items by their sort index
                    sortCartSummaryItem(orderInfo.cartItems);
                } catch (Exception e) {
                    // Item errors are printed and reported, and the entries already added are kept
                    // unsorted.
                    e.printStackTrace();
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            //print_items:
            if (!o.isNull("print_items")) {
                JSONArray printItems = o.getJSONArray("print_items");
                orderInfo.printItems.clear();
                if (printItems.length() > 0) {
                    for (int i=0; i<printItems.length(); i++) {
                        JSONObject item = (JSONObject)printItems.get(i);
                        PrintItem pi = new PrintItem();
                        pi.caption = item.optString("caption");
                        pi.shippingTime = item.optString("shipping_time");

                        orderInfo.printItems.put(pi.caption, pi);
                    }
                }
            }

            // As in the self-service converter, upsellings and buttons come from o, not from the
            // top-level response.
            orderInfo.parseUpsellings(o);
            orderInfo.applyButtonFlags(o);

            // The Cart update runs only if nothing above threw outside the items block.
            Cart.getInstance().setPriceAdjustment(orderInfo.subtotal);
            Cart.getInstance().setPriceTotal(orderInfo.total);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like addCartItem, it adds a free and a paid entry for non-easel items and one entry for
     * easel items. Here every entry is new rather than reused, and free upsell entries go under
     * the sizeKey with "Free" removed. A paid entry put later under the same key replaces them.
     */
    private static void addSummaryItem(final OrderSummary orderInfo, String sizeKey, JSONObject iterItem, boolean isArray, int index) {
        ProductController.SizeController sizeController = ProductController.sharedController().getSizeController();
        String tempSizeKey = ProductController.convertFromResponseSizeKey(sizeKey);
        // Missing free and qty fall back to 0; qty 4 with free 1 gives one free unit and three
        // paid.
        int free = iterItem.optInt("free", 0);
        int qty = iterItem.optInt("qty", 0) - free;

        boolean isEasel = ProductController.isEaselType(tempSizeKey);
        // Easel items skip the free and paid split; the else branch puts one entry with the paid
        // quantity.
        if (!isEasel) {
            orderInfo.itemFlags |= 1;
            if (free > 0) {
                CartItem ci = new CartItem();
                ci.quantity = free;
                ci.isFree = true;
                ci.sizeKey = tempSizeKey.replace("Free", "");
                ci.caption = iterItem.optString("caption");
                ci.price = (float) iterItem.optDouble("price");
                ci.discountPrice = (float) iterItem.optDouble("discount_price", ci.price);
                ci.amount = (float) iterItem.optDouble("amount");
                ci.discountAmount = (float) iterItem.optDouble("discount_amount", ci.amount);
                ci.voucher = (float) iterItem.optDouble("voucher");
                ci.upsold = iterItem.optBoolean("upsold");
                ci.size = iterItem.optString("size");
                ci.depth = iterItem.optString("depth");
                ci.sortIndex = isArray ? index : iterItem.optInt("item_sort_index", 0);
                ci.productTypeId = iterItem.optInt("product_type_id", -1);
                ci.group = iterItem.optString("group");
                parseCSIShippings(iterItem, ci);
                // free items of non-upsell products go under the size controller's free item key
                if (!UpsellManager.getInstance().isUpsellProductType(sizeKey)) {
                    // Every non-upsell free item writes to this one shared key, so only the last
                    // one of them stays in the map.
                    orderInfo.cartItems.put("Free" + sizeController.size, ci);
                } else {
                    orderInfo.cartItems.put(ci.sizeKey, ci);
                }
            }

            // No paid entry is added when all units are free.
            if (qty > 0) {
                // A new entry is always created, so a paid line replaces, rather than updates, any
                // entry already under the same key.
                CartItem ci = new CartItem();

                // A zero-price item flagged is_free is stored under a "_free" key, apart from a
                // paid line of the same size. NaN from a missing price never equals 0.
                if (!tempSizeKey.contains("_free") && iterItem.optDouble("price") == 0 && JsonSupport.optBoolean(iterItem, "is_free", false)) {
                    tempSizeKey += "_free";
                }

                ci.quantity = qty;
                ci.price = (float) iterItem.optDouble("price");
                ci.discountPrice = (float) iterItem.optDouble("discount_price", ci.price);
                // amount falls back to 0 here, and discount_amount then falls back to that amount.
                ci.amount = (float) iterItem.optDouble("amount", 0d);
                ci.discountAmount = (float) iterItem.optDouble("discount_amount", ci.amount);
                ci.voucher = (float) iterItem.optDouble("voucher");
                ci.upsold = iterItem.optBoolean("upsold");
                ci.sizeKey = tempSizeKey;
                ci.caption = iterItem.optString("caption");
                ci.size = iterItem.optString("size");
                ci.depth = iterItem.optString("depth");
                ci.sortIndex = isArray ? index : iterItem.optInt("item_sort_index", 0);
                ci.productTypeId = iterItem.optInt("product_type_id", -1);
                ci.group = iterItem.optString("group");
                parseCSIShippings(iterItem, ci);
                // The key matches ci.sizeKey, including any "_free" suffix added above.
                orderInfo.cartItems.put(tempSizeKey, ci);
            }
        } else {
            // Easel entries are put even with a quantity of 0 or below, since no qty check guards
            // this branch.
            orderInfo.itemFlags |= 2;
            CartItem ci = new CartItem();
            // quantity is the paid count only; for example qty 3 with free 1 gives 2 and the free
            // unit is not listed.
            ci.quantity = qty;
            ci.price = (float) iterItem.optDouble("price");
            ci.discountPrice = (float) iterItem.optDouble("discount_price", ci.price);
            ci.amount = (float) iterItem.optDouble("amount");
            ci.discountAmount = (float) iterItem.optDouble("discount_amount", ci.amount);
            ci.voucher = (float) iterItem.optDouble("voucher");
            ci.upsold = iterItem.optBoolean("upsold");
            ci.caption = iterItem.optString("caption");
            ci.size = iterItem.optString("size");
            ci.depth = iterItem.optString("depth");
            ci.sortIndex = isArray ? index : iterItem.optInt("item_sort_index", 0);
            ci.sizeKey = tempSizeKey;
            ci.productTypeId = iterItem.optInt("product_type_id", -1);
            ci.group = iterItem.optString("group");
            parseCSIShippings(iterItem, ci);
            orderInfo.cartItems.put(tempSizeKey, ci);
        }
    }

    /**
     * Returns the promo discount as a non-negative amount, leaving out any saving on shipping.
     */
    public static float getDisocunt(OrderSummary orderInfo) {
        float total = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;
        // For example, 30 + 5 + 2.5 gives 37.5; with total 31.5 and shipping 4 the result is 37.5
        // - 31.5 - (5 - 4) = 5. Math.abs keeps the result non-negative when the terms come out
        // below zero.
        return Math.abs(total - orderInfo.total - ( orderInfo.shippingWithoutCode - orderInfo.shipping));
    }

    /**
     * Each flag is rewritten on every call, with false passed as the fallback for a missing key.
     */
    private void applyButtonFlags(JSONObject response) {
        showGooglePayButton = JsonSupport.Companion.optBoolean(response, "show_google_or_apple_pay_button", false);
        showPaypalButton = JsonSupport.Companion.optBoolean(response, "show_paypal_button", false);
        showContinueButton = JsonSupport.Companion.optBoolean(response, "show_continue_button", false);
    }

    /**
     * Rebuilds upsellings and upsellingGroups from the given object. Both lists are emptied first,
     * so a response without these keys leaves them empty rather than stale. A JSONException, such
     * as a missing title, stops parsing: offers read so far stay and the groups are not read.
     */
    private void parseUpsellings(JSONObject response) {
        try {
            // The list may be null after deserialization or direct assignment, so it is recreated
            // instead of cleared.
            if (upsellings != null) {
                upsellings.clear();
            } else {
                upsellings = new ArrayList<Upselling>();
            }
            if (response.has("upsellings")) {
                // The whole response is logged at info level whenever it holds upsellings.
                Logger.i("Asking Price Receive", response.toString());
                JSONObject upsellingsJson = response.getJSONObject("upsellings");
                if (null != upsellingsJson) {
                    if (upsellingsJson.length() > 0) {
                        JSONArray keys = upsellingsJson.names();
                        for (int i = 0; i < keys.length(); i++) {
                            String key = keys.getString(i);
                            Upselling us = new Upselling(key);
                            JSONObject usItem = upsellingsJson.getJSONObject(key);

                            // title is required; getString throws when it is missing and the catch
                            // below ends parsing.
                            us.title = usItem.getString("title");
                            us.discount = usItem.optString("discount");
                            us.link = usItem.optString("link");
                            // NaN marks an offer with no amount, both for JSON null and for an
                            // empty string, so callers must test with Float.isNaN, not with ==.
                            if (usItem.isNull("amount")) {
                                us.amount = Float.NaN;
                            } else {
                                String strAmount = usItem.optString("amount");
                                if (TextUtils.isEmpty(strAmount)) {
                                    us.amount = Float.NaN;
                                } else {
                                    us.amount = (float) usItem.getDouble("amount");
                                }
                            }

                            us.selected = usItem.optBoolean("selected");
                            us.selectable = usItem.optBoolean("selectable");
                            // enabled is the inverse of disabled, so an offer without that key is
                            // enabled.
                            us.enabled = !(usItem.optBoolean("disabled", false));
                            us.order = usItem.optInt("order");
                            // These color and font fields fall back to null, not an empty string,
                            // when the key is missing.
                            us.color = JsonSupport.Companion.optString(usItem, "color", null);
                            us.amountColor = JsonSupport.Companion.optString(usItem, "amount_color", null);
                            us.noRecalculate = JsonUtils.optBoolean(usItem, "no_recalculate", false);
                            us.amountDescription = usItem.optString("amount_description");
                            us.amountText = usItem.optString("amount_txt");
                            us.group = usItem.optString("upselling_group");
                            us.groupFootName = usItem.optString("upselling_group_foot_name");
                            us.isNew = usItem.optBoolean("is_new");
                            us.groupName = usItem.optString("upselling_group_name");
                            us.groupTheme = usItem.optString("upselling_group_theme");
                            us.alert = usItem.optString("alert");
                            us.alertTitle = usItem.optString("alert_title");
                            us.amountOriText = usItem.optString("amount_ori_txt");
                            us.amountOriColor = JsonSupport.Companion.optString(usItem, "amount_ori_color", null);
                            // amountMulLines defaults to true, the same as the field initializer.
                            us.amountMulLines = usItem.optBoolean("amount_mul_lines", true);
                            us.discountFont = JsonSupport.Companion.optString(usItem, "discount_font", null);

                            // A missing meta object gives null, and applyMeta then leaves
                            // metaOptions unchanged.
                            JSONObject metaOptions = usItem.optJSONObject("meta");
                            us.applyMeta(metaOptions);

                            // The offer is inserted at its order when that index exists, otherwise
                            // appended; the later sort fixes any remaining misplacement. For
                            // example, orders 2 then 0 give [2] and then [0, 2]. order must be
                            // zero or more, since add with a negative index throws
                            // IndexOutOfBoundsException, which is not a JSONException and so
                            // reaches the caller.
                            if (us.order <= upsellings.size()) {
                                upsellings.add(us.order, us);
                            } else {
                                upsellings.add(us);
                            }
                        }
                    }

                    // Sorting after all inserts gives ascending order no matter how the inserts
                    // went.
                    sortUpsellings();
                }
            }

            // Groups are cleared even when the response has no upsellingsGroup key.
            if (this.upsellingGroups != null) {
                this.upsellingGroups.clear();
            } else {
                this.upsellingGroups = new ArrayList<UpsellingGroup>();
            }

            if (response.has("upsellingsGroup")) {
                // optJSONObject returns null for a non-object value, and the null check then skips
                // group parsing.
                JSONObject upsellingsGroupJson = response.optJSONObject("upsellingsGroup");
                if (null != upsellingsGroupJson) {
                    if (upsellingsGroupJson.length() > 0) {
                        JSONArray keys = upsellingsGroupJson.names();
                        for (int i = 0; i < keys.length(); i++) {
                            String key = keys.getString(i);
                            UpsellingGroup usg = new UpsellingGroup(key);
                            JSONObject usgItem = upsellingsGroupJson.getJSONObject(key);
                            usg.name = usgItem.optString("name");
                            usg.title = usgItem.optString("title");
                            usg.titleColor = usgItem.optString("title_color");
                            usg.bgColor = usgItem.optString("bg_color");

                            // Groups keep the order in which names() returns their keys; they are
                            // not sorted.
                            this.upsellingGroups.add(usg);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; other exceptions propagate to the converter's own
            // catch.
            e.printStackTrace();
        }
    }

    /**
     * Sorts upsellings by ascending order. Collections.sort is stable, so offers with the same
     * order keep their insertion order.
     */
    private void sortUpsellings() {
        if (upsellings != null && upsellings.size()  > 0) {
            Collections.sort(upsellings, new Comparator<Upselling>() {
                @Override
                public int compare(final Upselling object1, final Upselling object2) {
                    return compareBySortOrder(object1, object2);
                }

                public int compareBySortOrder(final Upselling a, final Upselling b) {
                    // A negative result puts a before b, so smaller order values come first.
                    return a.order - b.order;
                }
            });
        }
    }

    /**
     * Linear scan returning the first upselling whose key equals the argument, or null when none
     * matches or the list is null.
     */
    public Upselling findUpselling(String key) {
        if (null == upsellings) return null;

        for (int i=0; i<upsellings.size(); i++) {
            Upselling us = upsellings.get(i);
            // Keys come from the names of the JSON object, which are non-null, so calling equals
            // on us.key is sound for parsed entries.
            if (us.key.equals(key)) {
                return us;
            }
        }
        return null;
    }

    /**
     * Always returns a new list, empty when nothing matches, so callers may modify it without
     * touching upsellings.
     */
    public ArrayList<Upselling> getUpsellingsByGroup(String group) {
        ArrayList<Upselling> usl = new ArrayList<Upselling>();
        if (null == upsellings) return usl;
        for (int i=0; i<upsellings.size(); i++) {
            Upselling us = upsellings.get(i);
            // Exact, case-sensitive match; a null group argument matches nothing.
            if (us.group != null && us.group.equals(group)) {
                usl.add(us);
            }
        }
        return usl;
    }

    /**
     * Returns only selectable offers. When groupIsTheme is true, groupOrTheme is matched against
     * groupTheme; otherwise it is matched against group, and offers with a theme are left out.
     */
    public ArrayList<Upselling> getSelectableUpsellings(String groupOrTheme, boolean groupIsTheme) {
        ArrayList<Upselling> usl = new ArrayList<Upselling>();
        if (null == upsellings) return usl;
        for (int i=0; i<upsellings.size(); i++) {
            Upselling us = upsellings.get(i);
            if (us.selectable) {
                // In theme mode the group field is ignored, so themed offers from different groups
                // can be returned together.
                if (groupIsTheme) {
                    if (us.groupTheme != null && us.groupTheme.equals(groupOrTheme)) {
                        usl.add(us);
                    }
                } else {
                    // Requiring an empty groupTheme keeps themed offers out of plain group
                    // results, so each offer is returned by one kind of lookup only.
                    if (us.group != null && us.group.equals(groupOrTheme) && TextUtils.isEmpty(us.groupTheme)) {
                        usl.add(us);
                    }
                }
            }
        }
        return usl;
    }

    /**
     * Returns the first group with an equal key, or null for a null list, an empty key or no
     * match.
     */
    public UpsellingGroup findUpsellingGroup(String key) {
        if (null == upsellingGroups) return null;
        // An empty key returns null early, so an upselling with no upselling_group never maps to a
        // group.
        if (TextUtils.isEmpty(key)) return null;

        for (int i=0; i<upsellingGroups.size(); i++) {
            UpsellingGroup usg = upsellingGroups.get(i);
            if (key.equals(usg.key)) {
                return usg;
            }
        }
        return null;
    }

    /**
     * Replaces item.shippings with the options parsed from the shippings array of itemObject. The
     * list is empty when the array is missing or empty. A null argument returns without changing
     * the item.
     */
    public static void parseCSIShippings(JSONObject itemObject, CartItem item) {
        if (itemObject == null || item == null) {
            return;
        }

        JSONArray jsonArray = itemObject.optJSONArray("shippings");
        // Gson maps each shipping object onto ShippingOption by field name through its JSON text.
        Gson gson = new Gson();
        ArrayList<ShippingOption> shipngsArray = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    // Entries that are not objects give null from optJSONObject and are skipped,
                    // so the list can be shorter than the array.
                    ShippingOption shippingObj = gson.fromJson(obj.toString(), ShippingOption.class);
                    shipngsArray.add(shippingObj);
                }
            }
        }
        // The list is always assigned, so any earlier shippings on the item are dropped even when
        // none were found.
        item.shippings = shipngsArray;
    }

    /**
     * Display settings for one upsell group, created from each key of upsellingsGroup. key links
     * it to Upselling.group through findUpsellingGroup.
     */
    public static class UpsellingGroup implements Serializable {
        public String key;
        public String name;
        public String title;
        public String bgColor;        //string background color
        public String titleColor;        //string title color

        public UpsellingGroup(String key) {
            this.key = key;
        }
    }

    /**
     * One upsell offer parsed from the upsellings object and identified by its JSON key. Its order
     * field sets its place in the list, and group and groupTheme drive the filtered lookups.
     */
    public static class Upselling implements Serializable {
        public String title;
        public String discount;
        public String discountFont;
        public String link;
        public String color;
        public String amountColor;
        /**
         * NaN when the response has no amount or an empty one.
         */
        public float amount;
        public String amountDescription;
        public String amountText;
        public boolean selected;
        public boolean selectable;
        public boolean enabled;                //false is disabled
        public int order;                      //sort order
        /**
         * Filled by applyMeta with 0 for a true meta flag and 1 for a false one.
         */
        public HashMap<String, Integer> metaOptions;
        public String group;
        public String groupFootName;
        public boolean isNew;
        public String groupName;
        public String groupTheme;
        public String alertTitle;
        public String alert;
        public boolean noRecalculate;
        public String amountOriText;        //original price string
        public String amountOriColor;        //original price color
        public boolean amountMulLines = true;
        public String key;

        public Upselling(String key) {
            this.key = key;
        }

        /**
         * Copies the boolean entries of meta into metaOptions, clearing earlier entries first. A
         * null meta returns before the clear, so the old options stay.
         */
        public void applyMeta(JSONObject meta) {
            if (meta == null) return;

            // The map is created lazily, so offers without meta keep a null metaOptions.
            if (metaOptions == null) {
                metaOptions = new HashMap<String, Integer>();
            } else {
                metaOptions.clear();
            }

            JSONArray metaKeys = meta.names();
            if (metaKeys != null) {
                try {
                    for (int i = 0; i < metaKeys.length(); i++) {
                        try {
                            String key = metaKeys.getString(i);
                            // getBoolean throws for values that are not boolean; the inner catch
                            // skips that key and the loop goes on with the rest.
                            boolean value = meta.getBoolean(key);
                            // The encoding is inverted: true is stored as 0 and false as 1.
                            metaOptions.put(key, value ? 0 : 1);
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shipping method label and delivery range shown for the order. As a non-static inner class,
     * each instance holds a reference to its OrderSummary and is serialized with it.
     */
    public class ShippingInfo implements Serializable {
        private static final long serialVersionUID = 378475286499671121L;
        public String name;
        public String text;
        /**
         * Day counts stay 0 until a response supplies shipping_time, and are read with optInt, so
         * missing min or max gives 0.
         */
        public int minDays = 0;
        public int maxDays = 0;
    }
}
