/*
 * Receives Firebase Cloud Messaging pushes, posts them as system notifications, and later turns a
 * stored push payload into in-app alerts and navigation. onMessageReceived passes the push data
 * map to showNotification, which reads optional title, image, channel and external-link fields and
 * posts one notification under a fixed id; that notification opens StartActivity, or
 * DeepLinkWatchDogActivity for ex_uri pushes. processLastPushinPO records a NotificationItem and
 * preference flags from a JSON payload, picks one route, and hands a built intent to
 * processNotification. processNotification finds its item through the "notification_msgid"
 * preference and reads the "hasShownNotificationDialog" flag, both written by processLastPushinPO,
 * so that call must come first. The remaining static helpers show the NotificationAlert activity,
 * clear items, and open ex_uri links outside the app.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.NotificationPromoController;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.home.NotificationAlert;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.FBYShippingAddressEditingOnWebActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the app's Firebase messaging service; the system calls the overridden methods, and
 * the static methods are shared entry points for code that holds a push payload as JSON.
 */
public class GCMIntentService extends FirebaseMessagingService {

    private static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData holds only the custom key/value pairs of the push, so a push with no data pairs
        // is logged and dropped without a notification.
        Map<String, String> data = remoteMessage.getData();
        if (data == null || data.isEmpty()) {
            Logger.d(TAG, "onMessageReceived: message is empty");
            return;
        }
        // Any exception raised while building or posting the notification is reported through
        // ErrorReporter, so it does not escape the service callback.
        try {
            // The "message" value becomes the ticker, body and expanded text; when the key is
            // absent, msg is null and the notification is posted without body text.
            String msg = data.get("message");
            Logger.i(TAG, "Received message: " + msg);
            showNotification(this, data, msg);

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
    @Override
    public void onDeletedMessages() {
        Logger.i(TAG, "Received deleted messages notification");
        // A null data map makes showNotification keep all its defaults: no title, image, channel
        // fields or ex_uri, with this fixed text as the body. The background check still applies.
        showNotification(this, null, "server deleted pending messages!");
    }
    @Override
    public void onSendError(String msgId, Exception e) {
        // The failure is only logged; nothing is retried or shown to the user.
        Logger.i(TAG, "Received error: " + e.getMessage());
    }

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token the new Firebase device token
     */
    @Override
    public void onNewToken(String token) {
        // An empty token goes to PushRegistration.asyncRegister with empty arguments instead of
        // being uploaded; a non-empty one is uploaded through PushTokenUploader.
        if (TextUtils.isEmpty(token)) {
            PushRegistration.asyncRegister(this, "", null, false);
        } else {
            // send the token to the server
            PushTokenUploader.startRegistryFCM(this, token);
        }
    }



    /**
     * data may be null, as in the deleted-messages case, and each field then keeps the default set
     * below. Returns without posting while the app is in the foreground, though a channel may
     * already have been created by then.
     */
    private void showNotification(Context context, Map<String, String> data, String message) {
        Logger.i(TAG, "generateNotification: " + message);
        // imgUrl starts empty, so the picture step at the end runs only when "mc" supplies a
        // non-empty img_url.
        String imgUrl = "";
        String title = null;
        String subTitle = null;
        String msgId = null;
        String taskId = "";
        String channelName = null;
        String channelType = "";
        String channelLevel = "";
        String channelDesc = "";
        if (data != null) {
            try {
                // msgId stays null when absent, while taskId falls back to an empty string; later
                // steps only test these with TextUtils.isEmpty, which treats both the same.
                msgId = data.containsKey("msg_id") ? data.get("msg_id") : null;
                taskId = data.containsKey("taskId") ? data.get("taskId") : "";
                subTitle = null;
                if (data.containsKey("mc")) {
                    // A malformed "mc" is skipped here, so the channel fields and msg_title are
                    // still read.
                    try {
                        // "mc" is a JSON object stored as a string inside the data map. optString
                        // returns an empty string for a missing key, so an mc without a title
                        // leaves title null. Example: mc {"title":"Sale"} gives title "Sale" and
                        // subTitle "Sale".
                        JSONObject mcObj = new JSONObject(data.get("mc"));
                        imgUrl = mcObj.optString("img_url");
                        subTitle = mcObj.optString("title");
                        if (TextUtils.isEmpty(subTitle) == false) {
                            title = subTitle;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A channel is created only when channel_name is non-empty. The builder later uses
                // channelType as the channel id, so a push with channel_type but no channel_name
                // relies on a channel with that id already existing.
                channelName = data.containsKey("channel_name") ? data.get("channel_name") : null;
                channelType = data.containsKey("channel_type") ? data.get("channel_type") : "";
                // channel_level falls back to "default" when absent, whereas channel_type and
                // channel_desc fall back to empty strings.
                channelLevel = data.containsKey("channel_level") ? data.get("channel_level") : "default";
                channelDesc = data.containsKey("channel_desc") ? data.get("channel_desc") : "";
                if (!TextUtils.isEmpty(channelName)) {
                    NotificationController.sharedController().createNotificationChannel(channelName, channelType, channelLevel, channelDesc);
                }
                // msg_title is read after mc, so it wins over the mc title. Example: mc title
                // "Sale" plus msg_title "Hello" gives content title "Hello", while subTitle stays
                // "Sale" for the picture version's expanded title.
                if (data.containsKey("msg_title")) {
                    title = data.get("msg_title");
                }
            } catch (Exception e) {
                // A failure part-way through keeps the values already read and still goes on to
                // post the notification.
                e.printStackTrace();
            }
        }
        Logger.d("isBackgroundForNotification","service    " + PurpleRainApp.isBackground + "\n\n\n");
        // the notification is only posted while the app is in the background
        if (!PurpleRainApp.isBackground){
            return;
        }

        // StartActivity is the default tap target; an ex_uri in the data replaces it with
        // DeepLinkWatchDogActivity and carries the link in the intent data.
        Intent intent = new Intent(context, StartActivity.class);

        if ((data != null) && (data.containsKey("ex_uri"))) {
            String prefix = "ex_uri=";
            // Uri.encode escapes the whole link so its own ?, & and = cannot split the outer
            // pairs; msg_id and task_id are appended unencoded. Example: ex_uri "a?b=1" with
            // msg_id 42 gives "ex_uri=a%3Fb%3D1&msg_id=42". These keys match the ones
            // isExternalUrl and ProcessExternalUrlJump read back.
            String ex_uri = prefix + Uri.encode(data.get("ex_uri"));
            intent = new Intent(context, DeepLinkWatchDogActivity.class);
            try {
                if (!TextUtils.isEmpty(msgId)) {
                    ex_uri = ex_uri + "&msg_id=" + msgId;
                }
                if (!TextUtils.isEmpty(taskId)) {
                    ex_uri = ex_uri + "&task_id=" + taskId;
                }
                Uri uri = Uri.parse(ex_uri);
                intent.setData(uri);
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
        }

        // NEW_TASK is needed to start an activity from the service's context; CLEAR_TASK drops the
        // app's existing task so the tap target starts on a fresh stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        boolean magcover_p = false;
        if (!TextUtils.isEmpty(msgId)) {
            // processLastPushinPO compares an incoming msg_id with a preference of this same name
            // to mark a push as already handled.
            intent.putExtra("msgid_from_notification", msgId);
        }

        if (!TextUtils.isEmpty(null)) {
            intent.putExtra("mc_p", magcover_p);
        }

        if (!TextUtils.isEmpty(channelType)) {
            intent.putExtra("channel_type", channelType);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent, so its
        // data and extras are overwritten by the newest push. This matches the single notification
        // id used below.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The time is taken once so the picture version posted later shows the same timestamp.
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setTicker(message);
        mBuilder.setWhen(when);
        // show notification summary
        if (!TextUtils.isEmpty(title)) {
            mBuilder.setContentTitle(title);
        }
        if (TextUtils.isEmpty(channelType)) {
            // An empty channel_type falls back to the controller's default channel id; the picture
            // version repeats this choice.
            mBuilder.setChannelId(NotificationController.sharedController().getDefaultChannelId());
        } else {
            mBuilder.setChannelId(channelType);
        }
        mBuilder.setContentText(message);
        // BigTextStyle lets the full message show when the notification is expanded, not only the
        // first line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = mBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 999 is fixed, so each new push replaces the previous notification instead of
        // stacking.
        notificationManager.notify(999, notification);

        if (!TextUtils.isEmpty(imgUrl)) {
            // title and channelType are reassigned above and so are not effectively final, which
            // an anonymous class needs; these final copies carry their current values into the
            // listener.
            final String notifChannelType = channelType;
            final String notifTitle = title;
            final String bigContentTitle = subTitle;
            // The text notification is posted first; the listener replaces it with the picture
            // version once the image has loaded.
            ImageLoadListener listener = new ImageLoadListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // create notification
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    // The picture version uses subTitle, the mc title, as its expanded title and
                    // the message as its summary, while notifTitle stays the collapsed title.
                    bigPictureStyle.bigPicture(loadedImage);
                    if (!TextUtils.isEmpty(bigContentTitle)) {
                        bigPictureStyle.setBigContentTitle(bigContentTitle);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        bigPictureStyle.setSummaryText(message);
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMIntentService.this);
                    mBuilder.setSmallIcon(R.drawable.ic_notification);
                    mBuilder.setTicker(message);
                    mBuilder.setWhen(when);
                    // show notification summary
                    if (!TextUtils.isEmpty(notifTitle)) {
                        mBuilder.setContentTitle(notifTitle);
                    }
                    mBuilder.setContentText(message);
                    mBuilder.setStyle(bigPictureStyle);
                    mBuilder.setContentIntent(pendingIntent);
                    if (TextUtils.isEmpty(notifChannelType)) {
                        mBuilder.setChannelId(NotificationController.sharedController().getDefaultChannelId());
                    } else {
                        mBuilder.setChannelId(notifChannelType);
                    }
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // setOnlyAlertOnce keeps this update of an already shown notification from
                    // sounding or vibrating a second time.
                    mBuilder.setOnlyAlertOnce(true);
                    Notification notification = mBuilder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Posts under the same id as the text notification, so it replaces that one and
                    // a newer push replaces the shown one instead of stacking.
                    notificationManager.notify(999, notification);
                }
            };
            // Loading is asynchronous and this method returns at once; if loading never reaches
            // onLoadingComplete, the text notification posted above stays.
            ImageLoader.getInstance().loadImage(imgUrl, listener);
        }
    }

    /**
     * Precondition: jsonObject must not be null, since the ex_uri check below is outside any try.
     * The payload is copied into a NotificationItem and registered, then exactly one route runs,
     * in this order: ex_uri, ShipConfirmation, update_address with a URL, holiday card, promo
     * code, push_uri, otherwise the default alert. Each field block has its own try, so a bad
     * field loses only the fields after it in that block.
     */
    public static void processLastPushinPO(Context context, JSONObject jsonObject,
                                           String message, String title) {
        Logger.i(TAG, "generateNotificationByJson: " + message);
        final NotificationItem item = new NotificationItem();
        item.showable = true;
        // A null message becomes an empty string, so item.message and the stored
        // "notification_info" are never null.
        if (message == null) {
            message = "";
        }
        item.message = message;
        String orderId = "";
        String notificationType = "";
        String holidayCardPromoCode = "";
        String pushUri = "";
        String updateAddressUrl = null;
        try {
            if(jsonObject.opt("ts") != null){
                item.timestamp = jsonObject.getString("ts");
            }
            if(jsonObject.opt("dlg") != null){
                // dlg defaults to true when absent; false means no in-app dialog for this push.
                item.showDialog = JsonUtils.optBoolean(jsonObject,"dlg", true);
            }else{
                item.showDialog = true;
            }
            item.taskId = jsonObject.optString("task_id","");
            if(jsonObject.optString("msg_id") != null){
                item.msgId = jsonObject.optString("msg_id");
                // When msg_id equals the saved "msgid_from_notification" value, the item is kept
                // but marked not showable. clearNotification and the promo feedback token below
                // both depend on this showable value.
                String lastSavedMsgId = PreferenceStore.instance().getString("msgid_from_notification", "");
                if(!TextUtils.isEmpty(lastSavedMsgId) && lastSavedMsgId.equals(item.msgId)){
                    item.showable = false;
                }
            }
            if(jsonObject.optString("customer_id") != null){
                item.customerId = jsonObject.optString("customer_id");
            }
            if(jsonObject.optString("expire_time") != null){
                item.expireTime = jsonObject.optString("expire_time");
            }
            // No dialog wanted, or an external-link push: the flag is set to true so
            // processNotification skips its alert branch. Otherwise the message is stored and the
            // flag reset to false so one alert can follow; showNotificationAlert sets it back to
            // true.
            if(!item.showDialog || jsonObject.has("ex_uri")){
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
            }else{
                PreferenceStore.instance().putString("notification_info", message);
                if(!TextUtils.isEmpty(null)){
                    PreferenceStore.instance().putString("notification_ts", null);
                }
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", false);
            }
            // processNotification reads this id back to find the item, so it has to be written
            // before the routes below call processNotification.
            PreferenceStore.instance().putString("notification_msgid", item.msgId);
        }catch(Exception e){
            e.printStackTrace();
        }
        boolean holidayCard = false;
        try {
            if (jsonObject.opt("holidaycard") != null){
                // The value is parsed from its string form, so only "true" in any letter case
                // gives true; a JSON boolean true also works, because getString turns it into
                // "true".
                holidayCard = Boolean.parseBoolean(jsonObject.getString("holidaycard"));
                item.holidayCard = holidayCard;
            }
            if (jsonObject.opt("promo_code") != null){
                holidayCardPromoCode = jsonObject.getString("promo_code");
                item.promoCode = holidayCardPromoCode;
            }
            if (jsonObject.opt("push_uri") != null){
                pushUri = jsonObject.getString("push_uri");
                item.pushUri = pushUri;
            }
            if (jsonObject.has("type")) {
                notificationType = jsonObject.optString("type");
                item.type = notificationType;
            }
            // update_address_url is read only for the update_address type; the update_address
            // route below also needs it non-empty.
            if(!TextUtils.isEmpty(notificationType) && notificationType.equals("update_address") && jsonObject.opt("update_address_url") != null){
                updateAddressUrl = jsonObject.getString("update_address_url");
                item.updateAddressUrl = updateAddressUrl;
            }
            // An email_change push swaps in the localized verification title and stores it. Every
            // other type removes the stored title so an earlier one is not shown again.
            if (TextUtils.isEmpty(notificationType) == false && notificationType.equals("email_change")) {
                title = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
                PreferenceStore.instance().putString("NOTIFICATION_ALERT_TITLE", title);
            }else{
                PreferenceStore.instance().remove("NOTIFICATION_ALERT_TITLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // order_id has its own try, so a failure here cannot undo the type and promo fields
            // read above.
            if (jsonObject.has("order_id")) {
                orderId = jsonObject.getString("order_id");
                item.orderId = orderId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String appName = context.getString(R.string.app_name);
        String imgUrl = null;
        String mcTitle = null;
        try {
            if (jsonObject.opt("mc") != null) {
                // item.mc keeps the raw mc string, while img_url and title are taken from the
                // parsed object. A parse failure is swallowed, leaving the item without image or
                // title.
                JSONObject mcJsonObject = new JSONObject(jsonObject.getString("mc"));
                imgUrl = mcJsonObject.optString("img_url");
                mcTitle = mcJsonObject.optString("title");
                // An mc title that is missing or empty falls back to the app name.
                if(mcTitle == null || TextUtils.isEmpty(mcTitle)){
                    mcTitle = appName;
                }
                item.mc = jsonObject.getString("mc");
                item.imgUrl = imgUrl;
                item.title = mcTitle;
            }
        } catch (Exception e) {
        }

        // The item is registered before routing so that processNotification and clearNotification
        // can find it by msgId.
        NotificationController.sharedController().addOrUpdateItem(item);
        Logger.d("isBackgroundForNotification","service    " + PurpleRainApp.isBackground + "\n\n\n");
        // External-link pushes skip all in-app routing: the item is cleared and nothing is
        // launched here.
        if (jsonObject.has("ex_uri")) {
            clearNotification(item.msgId);
            return;
        }
        // Only the first matching branch runs; for example, a ShipConfirmation payload that also
        // carries promo_code never applies the promo.
        if ("ShipConfirmation".equals(notificationType)) {
            Intent uploadIntent = new Intent(context, StartActivity.class);
            Bundle uploadBundle = new Bundle();
            item.activityName = OrderSummaryActivity.class.getSimpleName();
            uploadBundle.putString("notification_info", message);

            uploadBundle.putString("NOTIFICATION_ALERT_TITLE", title);

            uploadBundle.putString("orderId", orderId);
            // home redirect
            if (!AccountManager.hasLogin()) {
                // Logged-out users are sent to the home page with a forward target. Stripping the
                // package prefix gives "workflow.pages.account.OrderSummaryActivity"; SelectPage
                // is 1.
                uploadBundle.putString("ForwardPage", OrderSummaryActivity.class.getName()
                        .replace("com.alnoro.jallator.", ""));
                uploadBundle.putInt("SelectPage", 1);
            }
            uploadIntent.putExtras(uploadBundle);
            // CLEAR_TOP is used here, unlike the CLEAR_TASK on the system-notification intent in
            // showNotification.
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only this branch passes the type on, so NotificationAlert receives
            // "ShipConfirmation"; every other route uses the overload that passes a null type.
            processNotification(context, uploadIntent, notificationType);
        } else if ("update_address".equals(notificationType) && !TextUtils.isEmpty(updateAddressUrl)) {
            Intent uploadIntent = new Intent(context, StartActivity.class);
            Bundle uploadBundle = new Bundle();
            uploadBundle.putString("notification_info", message);
            uploadBundle.putString("NOTIFICATION_ALERT_TITLE", title);
            uploadBundle.putString("update_address_url", updateAddressUrl);
            uploadIntent.putExtras(uploadBundle);
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, uploadIntent);
        }
        else if (holidayCard) {
            Intent uploadIntent = new Intent(context, StartActivity.class);
            Bundle uploadBundle = new Bundle();
            item.activityName = MDHolidayCardActivity.class.getSimpleName();
            uploadBundle.putString("notification_info", message);
            uploadBundle.putString("NOTIFICATION_ALERT_TITLE", title);
            uploadBundle.putBoolean("isHolidayCardNotification", true);
            item.holidayCard = true;
            // home redirect
            if (!AccountManager.hasLogin()) {
                // MDHolidayCardActivity lies outside com.alnoro.jallator, so this replace leaves
                // its full class name unchanged.
                uploadBundle.putString("ForwardPage", MDHolidayCardActivity.class.getName()
                        .replace("com.alnoro.jallator.", ""));
                uploadBundle.putInt("SelectPage", 1);
            }
            uploadIntent.putExtras(uploadBundle);
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, uploadIntent);
        } else if (!holidayCardPromoCode.isEmpty()) {
            // The promo route builds no intent and shows no alert. With no task id, the item is
            // marked viewed at once; otherwise it is marked viewed only after the server confirms.
            NotificationPromoController.sharedController().applyPromoCode(holidayCardPromoCode);
            final String msgId = item.msgId;
            if (TextUtils.isEmpty(item.taskId)) {
                NotificationController.sharedController().markItemViewed(msgId);
                Logger.d("payload_protection_feedback", "SUCCESS");
            } else {
                JallaTorApi.ApiCallback callback = new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // Only result true marks the item viewed; an error above zero, or a failed
                        // call, is just logged, and the item stays unviewed.
                        if (obj.optBoolean("result")) {
                            NotificationController.sharedController().markItemViewed(msgId);
                            Logger.d("payload_protection_feedback", "SUCCESS");
                        } else {
                            if (obj.optInt("error") > 0) {
                                Logger.d("payload_protection_feedback", "failed");
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject responseObject) {
                        Logger.d("payload_protection_feedback", "failed");
                    }
                };
                // Showable items report PAYLOAD_PROTECTION; items whose msg_id matched the saved
                // id report NOTIFICATION_CENTER.
                String token = item.showable ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER";
                JallaTorApi.getsInstance().submitPayloadProtectionFeedback(token,
                        item.taskId, callback);
            }
        } else if (!TextUtils.isEmpty(pushUri)) {
            final Intent uploadIntent = new Intent(context, StartActivity.class);
            final Bundle uploadBundle = new Bundle();
            uploadBundle.putString("notification_info", message);
            uploadBundle.putString("NOTIFICATION_ALERT_TITLE", title);
            uploadBundle.putString("push_uri", pushUri);
            uploadIntent.putExtras(uploadBundle);
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, uploadIntent);

        } else {
            // notificationType is an empty string when type is absent, so this comparison cannot
            // throw. getString throws when "src" is missing, which leaves src and item.src null
            // and skips tracking.
            if (notificationType.equalsIgnoreCase("campaign")) {
                String src = null;
                try {
                    src = jsonObject.getString("src");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (src != null && src.length() > 0) {
                    UpsellSession.getInstance().trackCampaign(jsonObject.optString("src"),
                            notificationType);
                }
                item.src = src;
            }

            Intent uploadIntent = new Intent(context, StartActivity.class);
            Bundle uploadBundle = new Bundle();
            uploadBundle.putString("notification_info", message);
            uploadBundle.putString("NOTIFICATION_ALERT_TITLE", title);

            uploadIntent.putExtras(uploadBundle);
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, uploadIntent);
        }
    }

    /**
     * Passes a null type, so NotificationAlert gets a null notification_type.
     */
    public static void processNotification(Context context, Intent uploadIntent) {
        processNotification(context, uploadIntent, null);
    }

    /**
     * Checks run in this order: a confirmed item stops everything; a logged-in holiday-card intent
     * opens the card and stops; then the alert and address steps for notification_info, then
     * orderId, then push_uri. A bundle with none of these keys does nothing.
     */
    public static void processNotification(Context context, Intent uploadIntent, String type) {
        PreferenceStore preferenceStore = PreferenceStore.instance();
        String alertMessage = null;
        // The msg id comes from preferences, not from the intent, so it is always the push most
        // recently handled by processLastPushinPO.
        String msgId = preferenceStore.getString("notification_msgid", null);
        String title = null;
        NotificationItem item = NotificationController.sharedController().findItem(msgId);
        if (item != null && item.confirmed)
            return;
        boolean rootActivity = false;
        // rootActivity is true only when the last known activity is StartActivity. The address
        // page, holiday card and deep links below launch only in that case.
        if (FBYActivity.getLastPossibleActivity() != null
                && FBYActivity.getLastPossibleActivity() instanceof StartActivity) {
            rootActivity = true;
        }
        Logger.d("test po","processNotification is Home = "+rootActivity);
        Bundle uploadBundle = uploadIntent.getExtras();
        if (uploadBundle != null ) {
            Logger.d(TAG, "processNotification--->bundle : not null");
            // Holiday-card handling needs a login; when logged out, this intent falls through to
            // the generic notification_info handling.
            if (uploadBundle.containsKey("isHolidayCardNotification") && AccountManager.hasLogin()) {
                MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.push_notification);
                Intent holidayCTIntent = new Intent(NavigationUtils.getCurrentContext(), MDHolidayCardActivity.class);
                holidayCTIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                if (rootActivity) {
                    context.startActivity(holidayCTIntent);
                }
                PreferenceStore.instance().getString("notification_info", null);
                clearNotification(msgId);
                return;
            }

            if (uploadBundle.containsKey("notification_info")) {
                String message = uploadBundle.getString("notification_info");
                title = uploadBundle.getString("NOTIFICATION_ALERT_TITLE", "");
                alertMessage = message;
                Logger.i(TAG, "processNotification: " + message);
                if (uploadBundle.containsKey("update_address_url") && !TextUtils.isEmpty(uploadBundle.getString("update_address_url"))) {
                    Intent addressIntent = new Intent(NavigationUtils.getCurrentContext(), FBYShippingAddressEditingOnWebActivity.class);
                    addressIntent.putExtra("update_address_url", uploadBundle.getString("update_address_url"));
                    // only start it while the home page is on top
                    if (rootActivity) {
                        context.startActivity(addressIntent);
                    }
                }
                // Alerts come from this block only while the flag is false. With push_uri: links
                // without "jump" alert at once; jump links containing contact_us or
                // account_settings alert after 1000 ms; other jump links get none. An orderId
                // without push_uri gets its alert in the orderId block instead.
                if (!PreferenceStore.instance().getBoolean("hasShownNotificationDialog", false)) {
                    if (uploadBundle.containsKey("push_uri")
                            || (uploadBundle.containsKey("orderId") && (!uploadBundle.containsKey("isLaunchedByNotification") || uploadBundle.getBoolean("isLaunchedByNotification")))) {
                        // jump links get no alert, except contact_us and account_settings
                        if (uploadBundle.containsKey("push_uri") && (uploadBundle.getString("push_uri").contains("jump") == false || ((uploadBundle.getString("push_uri").contains("contact_us") == true) || (uploadBundle.getString("push_uri").contains("account_settings") == true)))) {
                            if (uploadBundle.getString("push_uri").contains("contact_us") == true || uploadBundle.getString("push_uri").contains("account_settings") == true) {
                                final String alertTitle = title;
                                // The alert is posted on the main thread 1000 ms later; the final
                                // copy lets the Runnable capture the title.
                                PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNotificationAlert(context, msgId, alertTitle, message, type);
                                    }
                                }, 1000);
                            } else {
                                showNotificationAlert(context, msgId, title, message, type);
                            }
                        }

                    } else {
                        // With neither push_uri nor a qualifying orderId, the alert is shown and
                        // the method returns, skipping the orderId and push_uri steps.
                        showNotificationAlert(context, msgId, title, message, type);
                        return;
                    }

                }
            }
            if (uploadBundle.containsKey("orderId")) {
                String orderId = uploadBundle.getString("orderId");
                if (orderId != null && orderId.length() > 0) {
                    // This alert does not check hasShownNotificationDialog; any order push with a
                    // non-empty message gets an alert and its item cleared.
                    if (!TextUtils.isEmpty(alertMessage)) {
                        showNotificationAlert(context, msgId, title, alertMessage, type);
                    }
                    clearNotification(msgId);
                }
            }
            // The deep link opens, the upsell page is offered, and the jump target is navigated to
            // only while the home page is on top; otherwise the push_uri is left unhandled here.
            if (uploadBundle.containsKey("push_uri") && rootActivity) {
                String pushUri = uploadBundle.getString("push_uri");
                DeepLinkManager.sharedController().openDeepLink(pushUri, DeepLinkManager.DeepLinkSource.PUSH);
                DeepLinkManager.sharedController().presentUpsellPage(FBYActivity.getLastPossibleActivity(), UpsellSource.PCU_FROM_DEEPLINK, rootActivity);
                DeepLinkManager.sharedController().navigateToJumpTarget(FBYActivity.getLastPossibleActivity(), pushUri);
                clearNotification(msgId);

            }
        }else{
            Logger.d(TAG, "processNotification--->bundle : null");
            // A bundle with no extras is handed to NotificationController to decide on the dialog
            // for this msgId.
            NotificationController.willShownNotificationDialog(FBYActivity.getLastPossibleActivity(), msgId);
        }

    }

    /**
     * The flag is set and the item cleared before the message check, so even an empty message
     * counts as a shown dialog.
     */
    private static void showNotificationAlert(Context context, String msgId, String title, String message, String type) {
        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
        clearNotification(msgId);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            Intent notIntent =
                    new Intent(NavigationUtils.getCurrentContext(), NotificationAlert.class);
            Bundle notBundle = new Bundle();
            notBundle.putString("notification_info", message);
            notBundle.putString("notification_type", type);
            if (!TextUtils.isEmpty(title)) {
                notBundle.putString("NOTIFICATION_ALERT_TITLE", title);
            }
            notIntent.putExtras(notBundle);
            // NO_ANIMATION opens the alert without a transition; the intent is built on the
            // current context but started from the context passed in.
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(notIntent);
        }
    }

    /**
     * An empty msgId does nothing. Otherwise protection feedback is handled, and the shared
     * notificationDialogShown becomes true only when the item exists and is not showable; a
     * missing item sets it to false.
     */
    private static void clearNotification(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            NotificationItem item = NotificationController.sharedController().findItem(msgId);
            NotificationController.sharedController().handleProtectionFeedback(msgId);
            NotificationController.notificationDialogShown = (item != null && !item.showable);
        }
    }

    /**
     * The key match ignores case, so a parameter named EX_URI also counts; the values are not
     * inspected.
     */
    public static boolean isExternalUrl(String url) {
        Map<String, String> getParas = DeepLinkManager.urlGetParameters(url);
        Iterator<String> itr = getParas.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            if (key.equalsIgnoreCase("ex_uri")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the ex_uri, msg_id and task_id pairs that showNotification writes into the intent
     * data, and opens ex_uri with ACTION_VIEW.
     */
    public static void ProcessExternalUrlJump(String url, Activity activity, String tag) {
        Map<String, String> getParas = DeepLinkManager.urlGetParameters(url);
        final String msgId = getParas.get("msg_id");
        String taskId = getParas.get("task_id");
        String landingUrl = getParas.get("ex_uri");
        Intent externalUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
        externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Feedback is sent only after the view intent starts. When no app can handle the link,
            // ActivityNotFoundException is caught and only logged, and the item stays unviewed.
            activity.startActivity(externalUrlIntent);
            if (TextUtils.isEmpty(taskId)) {
                NotificationController.sharedController().markItemViewed(msgId);
                Logger.d("payload_protection_feedback", "SUCCESS");
            } else {
                JallaTorApi.ApiCallback callback = new JallaTorApi.ApiCallback() {

                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (obj.optBoolean("result")) {
                            NotificationController.sharedController().markItemViewed(msgId);
                            Logger.d("payload_protection_feedback", "SUCCESS");
                        } else {
                            if (obj.optInt("error") > 0) {
                                Logger.d("payload_protection_feedback", "failed");
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject responseObject) {
                        Logger.d("payload_protection_feedback", "failed");
                    }
                };
                // This path always reports NOTIFICATION_CENTER; the item is marked viewed only
                // when the response has result true.
                JallaTorApi.getsInstance().submitPayloadProtectionFeedback("NOTIFICATION_CENTER", taskId, callback);
            }
        } catch (ActivityNotFoundException anfe) {
            Logger.e(tag, "openStore--->no market app found!");
        }
    }

}
