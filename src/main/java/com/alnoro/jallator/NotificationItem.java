package com.alnoro.jallator;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push notification as the app keeps it (NotificationController stores them as JSON strings).
 * The JSON keys are those of the push payload, so a payload ("last_push") reads straight in.
 */
public class NotificationItem {

    public String msgId;
    public String pushId;
    public String taskId;
    public String timestamp;
    public String customerId;
    public String expireTime;
    public String message;
    public String title;
    public String body;
    public String link;
    public String badge;
    public String mc;
    public String imgUrl;
    public String orderId;
    public String promoCode;
    public String pushUri;
    public String type;
    public String updateAddressUrl;
    public String src;
    public String protectionId;
    /** Simple name of the activity the notification opens. */
    public String activityName;
    public boolean holidayCard;
    public boolean showDialog = true;
    public boolean showable;
    public boolean viewed;
    /** The user acted on it (it is not handled again). */
    public boolean confirmed;
    public boolean fromPayloadProtection;

    /** True when id names this item (its message id, else its push id); an empty id never does. */
    public boolean matchesId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return id.equals(msgId) || (TextUtils.isEmpty(msgId) && id.equals(pushId));
    }

    /** The same notification: same message id, or same push id when neither has a message id. */
    public boolean isSameItem(NotificationItem other) {
        if (other == null) {
            return false;
        }
        if (!TextUtils.isEmpty(msgId)) {
            return msgId.equals(other.msgId);
        }
        return TextUtils.isEmpty(other.msgId) && !TextUtils.isEmpty(pushId) && pushId.equals(other.pushId);
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", msgId);
            json.put("push_id", pushId);
            json.put("task_id", taskId);
            json.put("ts", timestamp);
            json.put("customer_id", customerId);
            json.put("expire_time", expireTime);
            json.put("message", message);
            json.put("title", title);
            json.put("body", body);
            json.put("link", link);
            json.put("badge", badge);
            json.put("mc", mc);
            json.put("img_url", imgUrl);
            json.put("order_id", orderId);
            json.put("promo_code", promoCode);
            json.put("push_uri", pushUri);
            json.put("type", type);
            json.put("update_address_url", updateAddressUrl);
            json.put("src", src);
            json.put("protection_id", protectionId);
            json.put("activity_name", activityName);
            json.put("holidaycard", holidayCard);
            json.put("dlg", showDialog);
            json.put("showable", showable);
            json.put("viewed", viewed);
            json.put("confirmed", confirmed);
            json.put("from_payload_protection", fromPayloadProtection);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /** The item written by toJsonString (or a push payload); null when jsonStr is not JSON. */
    public static NotificationItem fromJsonString(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return null;
        }
        NotificationItem item = new NotificationItem();
        item.msgId = optString(json, "msg_id");
        item.pushId = optString(json, "push_id");
        item.taskId = optString(json, "task_id");
        item.timestamp = optString(json, "ts");
        item.customerId = optString(json, "customer_id");
        item.expireTime = optString(json, "expire_time");
        item.message = optString(json, "message");
        item.title = optString(json, "title");
        item.body = optString(json, "body");
        item.link = optString(json, "link");
        item.badge = optString(json, "badge");
        item.mc = optString(json, "mc");
        item.imgUrl = optString(json, "img_url");
        item.orderId = optString(json, "order_id");
        item.promoCode = optString(json, "promo_code");
        item.pushUri = optString(json, "push_uri");
        item.type = optString(json, "type");
        item.updateAddressUrl = optString(json, "update_address_url");
        item.src = optString(json, "src");
        item.protectionId = optString(json, "protection_id");
        item.activityName = optString(json, "activity_name");
        item.holidayCard = json.optBoolean("holidaycard", false);
        item.showDialog = json.optBoolean("dlg", true);
        item.showable = json.optBoolean("showable", false);
        item.viewed = json.optBoolean("viewed", false);
        item.confirmed = json.optBoolean("confirmed", false);
        item.fromPayloadProtection = json.optBoolean("from_payload_protection", false);
        return item;
    }

    /** The string under key, or null when it is missing or JSON null. */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
