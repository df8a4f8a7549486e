package com.alnoro.wrenda.commonlibrary.analytics;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's own usage events to its server (site.track_events). Each event goes out as a
 * form holding "event" and the event's properties; properties with a null name or value are left
 * out. Results are only logged unless the caller passes a callback.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance;

    /** What happened. */
    public enum EventType {
        EnterScreen("enter_screen"),
        ItemView("item_view"),
        ItemClick("item_click");

        public final String value;

        EventType(String value) {
            this.value = value;
        }
    }

    /** Where it happened. */
    public enum EventScreen {
        My_Deals("my_deals"),
        MC_Product("mc_product"),
        Left_Drawer("left_drawer");

        public final String value;

        EventScreen(String value) {
            this.value = value;
        }
    }

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    // ---- events ----

    public void trackEvent(String event, Map<String, ?> properties, ApiCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        if (properties != null) {
            for (Map.Entry<String, ?> e : properties.entrySet())
                put(params, e.getKey(), e.getValue());
        }
        send(event, params, callback);
    }

    public void trackEvent(String event, Map<String, ?> properties) {
        trackEvent(event, properties, null);
    }

    public void logEvent(String event, Map<String, ?> properties, ApiCallback callback) {
        trackEvent(event, properties, callback);
    }

    /** An event seen on a screen, with a label (often built by buildLabel or buildParams). */
    public void trackEvent(String event, String screen, String label, ApiCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        put(params, "screen", screen);
        put(params, "label", label);
        send(event, params, callback);
    }

    public void trackEvent(EventType type, EventScreen screen, String label, ApiCallback callback) {
        trackEvent(type.value, screen == null ? null : screen.value, label, callback);
    }

    public void trackAction(String action, String screen, String extendProperties, ApiCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        put(params, "screen", screen);
        put(params, "extend_properties", extendProperties);
        send(action, params, callback);
    }

    public void trackSimpleEvent(String event, ApiCallback callback) {
        send(event, new HashMap<String, Object>(), callback);
    }

    /** An event about one dynamic product; the product id goes out as dynamic_id. */
    public void trackDynamicEvent(String event, String dynamicId, Map<String, ?> properties, ApiCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        if (properties != null)
            params.putAll(properties);
        if (!TextUtils.isEmpty(dynamicId))
            params.put("dynamic_id", dynamicId);
        trackEvent(event, params, callback);
    }

    public void sendDynamicEvent(String event, String dynamicId, Map<String, ?> properties, ApiCallback callback) {
        trackDynamicEvent(event, dynamicId, properties, callback);
    }

    // ---- builders ----

    /** JSON text of the flow, source, product name and sku that are set. */
    public String buildExtendProperties(String flow, String source, String productName, String sku) {
        return json("flow", flow, "source", source, "product_name", productName, "sku", sku).toString();
    }

    /** JSON text of the source, order id, item id and item name that are set. */
    public String buildLabel(String source, String orderId, String itemId, String itemName) {
        return json("source", source, "order_id", orderId, "item_id", itemId, "item_name", itemName).toString();
    }

    /** JSON text of the flow, order id, tag and item key that are set. */
    public String buildParams(String flow, String orderId, String tag, String itemKey) {
        return json("flow", flow, "order_id", orderId, "tag", tag, "item_key", itemKey).toString();
    }

    /** One viewed item: its product type, key and the time it was seen, plus flow and order id when set. */
    public JSONObject buildItemJson(String flow, String orderId, String productType, String itemKey, long viewedAt) {
        JSONObject json = json("flow", flow, "order_id", orderId, "product_type", productType, "item_key", itemKey);
        try {
            json.put("viewed_at", viewedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // ---- internals ----

    private static JSONObject json(String... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                try {
                    json.put(pairs[i], pairs[i + 1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    private static void put(HashMap<String, Object> params, String key, Object value) {
        if (key != null && value != null)
            params.put(key, value);
    }

    private void send(final String event, HashMap<String, Object> params, ApiCallback callback) {
        if (TextUtils.isEmpty(event))
            return;
        params.put("event", event);
        if (callback == null) {
            callback = new ApiCallback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    Logger.d(TAG, event + " sent");
                }

                @Override
                public void onFailure(String msg) {
                    Logger.w(TAG, event + " not sent: " + msg);
                }

                @Override
                public void onFinish() {
                }
            };
        }
        try {
            RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).trackEvents(params), callback);
        } catch (Exception e) {
            // No country or server yet: the event is dropped.
            Logger.w(TAG, event + " dropped: " + e);
        }
    }
}
