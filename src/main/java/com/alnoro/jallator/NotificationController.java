/*
 * Keeps a process-wide list of notification items, stored in preferences as a set of JSON strings,
 * and manages Android notification channels on API 26 and later. Items enter through
 * addOrUpdateItem, which merges duplicates and saves; loadItems rebuilds the list from preferences
 * and sorts it newest first, because the stored set keeps no order. handleProtectionFeedback
 * confirms an item, sends a feedback request when it carries a protection id, and marks it viewed
 * from the callback; willShownNotificationDialog uses the same items to decide whether to launch
 * the alert screen, guarded by a stored flag. The controller is a lazily created singleton whose
 * first creation also registers the default channel.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.NotificationAlert;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Instance methods work on the static list, so every caller sees the same items through
 * sharedController.
 */
public class NotificationController {


    /**
     * Created lazily by sharedController; creating it also registers the default channel.
     */
    private static NotificationController instance;



    //notification array
    private static ArrayList<NotificationItem> notificationItems = new ArrayList<NotificationItem>();

    public static boolean notificationDialogShown = false;

    /**
     * On API 26 and later this registers the default channel with default importance, green lights
     * and vibration; below that, channels do not exist and the constructor does nothing.
     */
    private NotificationController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            String name = PurpleRainApp.getLastInstance().getString(R.string.APP_DEFAULT_CHANNEL_NAME);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Uses the same id that getDefaultChannelId returns, which also appears in
            // deleteNotificationChannel's list.
            NotificationChannel mChannel = new NotificationChannel(getDefaultChannelId(), name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            mChannel.setDescription("");
            // The first value is the wait before vibrating, after which values alternate on and
            // off durations in milliseconds.
            mChannel.setVibrationPattern(new long[] { 100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L });
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * get Shared Controller
     *
     * @return NotificationController
     */
    public static NotificationController sharedController() {
        // The first call also runs the constructor's channel setup.
        if(instance == null) {
            instance = new NotificationController();
        }
        return instance;

    }

    /**
     * Fixed id shared by the constructor and the deletion list.
     */
    public String getDefaultChannelId() {
        return "channel_type_default";
    }

    /**
     * Returns the id on every API level, even below 26 where no channel is created.
     */
    public String ensureOffersPromotionsChannel() {
        String channelId = "channel_type_offers_promotions";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel userChannel = notificationManager.getNotificationChannel(channelId);
            if (userChannel == null) {
                // Creates the channel with "default" importance; this path runs only when no
                // channel with this id exists, so the rename logic in createNotificationChannel is
                // not reached here.
                createNotificationChannel(PurpleRainApp.getLastInstance().getString(R.string.OFFERS_PROMOTIONS_TITLE), "channel_type_offers_promotions", "default", LocaleUtils.getString(R.string.OFFERS_PROMOTIONS_DESC));
            }
        }

        return channelId;
    }

    /**
     * Deletes a fixed list of channel ids, including the default and offers channels; missing ids
     * are skipped, and an error on one id is reported before moving on to the next.
     */
    public static void deleteNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ArrayList<String> channelIdArray = new ArrayList<>();
            // The first id is the app name string resource.
            channelIdArray.add(PurpleRainApp.getLastInstance().getString(R.string.app_name));
            channelIdArray.add("push_notification_channal");
            channelIdArray.add("channel_type_account_info");
            channelIdArray.add("channel_type_order_info");
            channelIdArray.add("channel_type_reward");
            channelIdArray.add("channel_type_new_premade_books");
            channelIdArray.add("channel_type_free_item_expiry");
            channelIdArray.add("channel_type_promotions");
            channelIdArray.add("channel_type_new_apps");
            channelIdArray.add("channel_type_default");
            channelIdArray.add("channel_type_shipping_and_free");
            channelIdArray.add("channel_type_offers_promotions");
            channelIdArray.add("channel_type_other_apps");

            for (String channelId : channelIdArray) {
                NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    NotificationChannel userChannel = notificationManager.getNotificationChannel(channelId);
                    if (userChannel != null) {
                        notificationManager.deleteNotificationChannel(userChannel.getId());
                    }
                } catch (Exception e) {
                    ErrorReporter.error(e.toString());
                }
            }
        }

    }

    /**
     * Returns true when the channel was created, updated or already matched on API 26 and later;
     * false below 26 or when a platform call throws, with the error reported.
     */
    public static boolean createNotificationChannel(String channelName, String channelId, String importance, String desc) {
        boolean isSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                NotificationChannel userChannel = notificationManager.getNotificationChannel(channelId);
                // For an existing channel only name and description are compared; the importance
                // argument is not used and the channel keeps its existing importance.
                if (userChannel != null) {
                    boolean needUpdate = false;
                    if (!channelName.equals(userChannel.getName())) {
                        userChannel.setName(channelName);
                        needUpdate = true;
                    }

                    // The description compare ignores case, so "Promo" and "promo" count as equal
                    // and trigger no update.
                    if (desc.compareToIgnoreCase(userChannel.getDescription()) != 0) {
                        userChannel.setDescription(desc);
                        needUpdate = true;
                    }

                    // The existing channel object, now carrying the new name or description, is
                    // re-created after its id is deleted.
                    if (needUpdate) {
                        notificationManager.deleteNotificationChannel(channelId);
                        notificationManager.createNotificationChannel(userChannel);
                    }
                } else {
                    // "urgent" maps to HIGH, "medium" to LOW and "low" to MIN; "high", "default"
                    // and any other string stay at DEFAULT.
                    int importanceInt = NotificationManager.IMPORTANCE_DEFAULT;
                    if (importance.equalsIgnoreCase("high")) {
                        importanceInt = NotificationManager.IMPORTANCE_DEFAULT;
                    } else if (importance.equalsIgnoreCase("urgent")) {
                        importanceInt = NotificationManager.IMPORTANCE_HIGH;
                    } else if (importance.equalsIgnoreCase("medium")) {
                        importanceInt = NotificationManager.IMPORTANCE_LOW;
                    } else if (importance.equalsIgnoreCase("low")) {
                        importanceInt = NotificationManager.IMPORTANCE_MIN;
                    }

                    // New channels get the same lights and vibration pattern as the default
                    // channel.
                    NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importanceInt);
                    mChannel.setDescription(desc);
                    // Configure the notification channel.
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[] { 100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L });
                    notificationManager.createNotificationChannel(mChannel);
                }

                isSuccess = true;
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
        }

        return isSuccess;
    }

    /**
     * add the item or update the older one
     *
     * @param item NotificationItem
     */
    public void addOrUpdateItem(NotificationItem item) {
        // Items are matched with isSameItem; a match is updated in place, otherwise the item is
        // added, and the list is saved either way.
        boolean isNew = true;
        for (int i = 0; i < notificationItems.size(); i ++) {
            NotificationItem tmpItem = notificationItems.get(i);
            if (tmpItem.isSameItem(item)) {
                isNew = false;
                // Confirmation only moves forward: a confirmed stored item stays confirmed even
                // when the incoming copy is not, while an unconfirmed one takes the incoming
                // value.
                if (!tmpItem.confirmed) {
                    tmpItem.confirmed = item.confirmed;
                }

                // The payload-protection origin always follows the latest copy.
                tmpItem.fromPayloadProtection = item.fromPayloadProtection;
                break;
            }
        }

        if (isNew) {
            // Front insertion keeps the newest arrivals first until the next loadItems re-sorts by
            // timestamp.
            notificationItems.add(0, item);
        }

        saveItems();
    }

    /**
     * find the NotificationItem for the particular item
     *
     * @param itemId itemId
     */
    public NotificationItem findItem(String itemId) {
        // A null or empty id returns null without scanning; otherwise the first item whose
        // matchesId accepts the id is returned.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        for (int i = 0; i < notificationItems.size(); i ++) {
            NotificationItem item = notificationItems.get(i);
            if (item.matchesId(itemId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * mark this notification item has been viewed.
     *
     * @param itemId itemId
     */
    public void markItemViewed(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }

        // Every matching item is marked, not only the first, and the list is saved after each
        // match.
        for (int i = 0; i < notificationItems.size(); i ++) {
            NotificationItem item = notificationItems.get(i);
            if (item.matchesId(itemId)) {
                item.viewed = true;
                saveItems();
            }
        }
    }

    /**
     * handleProtectionFeedback
     *
     * @param itemId itemId
     */
    public void handleProtectionFeedback(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }

        // Acts on the first matching item only; the list is saved at the end even when nothing
        // matched.
        for (int i = 0; i < notificationItems.size(); i ++) {
            NotificationItem item = notificationItems.get(i);
            if (item.matchesId(itemId)) {

                // The confirmed flag keeps a second call for this id from repeating the feedback
                // path.
                if (!item.confirmed) {
                    item.confirmed = true;

                    // An item already viewed is confirmed without sending anything.
                    if (!item.viewed) {
                        if (!TextUtils.isEmpty(item.protectionId)) {
                            // The source label sent with the feedback depends on
                            // fromPayloadProtection.
                            String protectionFrom = "NOTIFICATION_CENTER";
                            if (item.fromPayloadProtection) {
                                //from PAYLOAD_PROTECTION
                                protectionFrom = "PAYLOAD_PROTECTION";
                            }

                            // The request is asynchronous: the saveItems at the end of this method
                            // stores confirmed first, then the callback marks the item viewed,
                            // which saves again.
                            JallaTorApi.getsInstance().submitPayloadProtectionFeedback(protectionFrom, item.protectionId, new JallaTorApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    // The item is marked viewed on any successful response,
                                    // whatever its result field says; on error it stays unviewed
                                    // but confirmed, so no request is sent again.
                                    sharedController().markItemViewed(itemId);
                                    // optBoolean gives false for a missing field, and optInt gives
                                    // 0 for a missing error, which logs nothing.
                                    boolean isResultSucess = json.optBoolean("result");
                                    if (isResultSucess) {
                                        //SUCCESS
                                        Logger.d("payload_protection_feedback", "SUCCESS");
                                    } else {
                                        int errCode = json.optInt("error");
                                        if (errCode > 0) {
                                            Logger.d("payload_protection_feedback", "failed");
                                        }
                                    }
                                }
                                @Override
                                public void onError(JSONObject json) {
                                    Logger.d("payload_protection_feedback", "failed");
                                }
                            });
                        } else {
                            // With no protection id there is nothing to send, so the item is
                            // marked viewed at once.
                            sharedController().markItemViewed(itemId);
                            Logger.d("payload_protection_feedback", "SUCCESS");
                        }
                    }
                }

                break;
            }
        }

        saveItems();
    }

    /**
     * whether item is confirmed or not?
     *
     * @param item NotificationItem
     */
    public boolean isItemConfirmed(NotificationItem item) {
        // True only when a stored item matching by isSameItem is confirmed; an item not in the
        // list counts as unconfirmed.
        boolean isConfirmed = false;
        for (int i = 0; i < notificationItems.size(); i ++) {
            NotificationItem tmpItem = notificationItems.get(i);
            if (tmpItem.isSameItem(item) && tmpItem.confirmed) {
                isConfirmed = true;
                break;
            }
        }

        return isConfirmed;
    }

    /**
     * Save All the Items to Preference
     */
    public void saveItems() {
        // Serialises each item with toJsonString, walking from the end; the order is lost once the
        // strings go into the HashSet, which is why loadItems sorts.
        try {
            List<String> strlist = new ArrayList<String>();
            for (int i = notificationItems.size() - 1; i >= 0; i --) {
                NotificationItem item = notificationItems.get(i);
                strlist.add(item.toJsonString());
            }

            Set<String> itemsSet = new HashSet<String>();
            // Only a non-empty list is written; with no items the stored set is left as it was.
            if (strlist.size() > 0) {
                // addAll returns true when the set changed; two items with identical JSON collapse
                // into one entry.
                if (Collections.addAll(itemsSet, strlist.toArray(new String[0]))) {
                    PreferenceStore.instance().putStringSet("NotificationList", itemsSet);
                }
            }
        } catch (Exception e) {
            // Any serialisation or storage error is reported and swallowed, leaving the earlier
            // stored set in place.
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Load All the Items from Preference
     */
    public void loadItems() {

        // A null set leaves the in-memory list untouched; otherwise the list is cleared before
        // refilling.
        Set<String> itemStrs = PreferenceStore.instance().getStringSet("NotificationList", new HashSet<String>());
        if (itemStrs == null) {
            return;
        }
        notificationItems.clear();
        // Copy the set into a list
        Iterator<String> iterator = itemStrs.iterator();
        ArrayList<String> strList = new ArrayList<String>();
        while (iterator.hasNext()) {
            strList.add(iterator.next());
        }

        for (int i = 0; i < strList.size(); i ++) {
            String jsonStr = strList.get(i);
            NotificationItem item = NotificationItem.fromJsonString(jsonStr);
            // Strings that fromJsonString turns into null are dropped.
            if (item != null) {
                notificationItems.add(item);
            }
        }

        // Sorting requires every non-empty timestamp to parse as a long.
        if (notificationItems.size() > 0) {
            //sort by recency from the latest to the oldest
            Collections.sort(notificationItems, recencyComparator);
        }
    }


    /**
     * willShownNotificationDialog
     *
     * @param activity Activity
     */
    public static void willShownNotificationDialog(Activity activity, String itemId) {
        // The stored flag is set after the alert is shown and never cleared here, so later calls
        // stop at this check.
        if (!PreferenceStore.instance().getBoolean("hasShownNotificationDialog", false)) {
            // Needs pending alert text saved under notification_info; without it nothing happens.
            if (!TextUtils.isEmpty(PreferenceStore.instance().getString("notification_info", null))) {
                String notificationInfo = PreferenceStore.instance().getString("notification_info", null);

                String mTitle = PreferenceStore.instance().getString("NOTIFICATION_ALERT_TITLE", "");
                String gotoClassName = "";
                // With an item id, the item's target activity decides where the alert may appear,
                // and empty items not from payload protection are confirmed here.
                if (!TextUtils.isEmpty(itemId)) {
                    NotificationItem tmpItem = NotificationController.sharedController().findItem(itemId);
                    if (tmpItem != null) {
                        gotoClassName = tmpItem.activityName;
                    }

                    // With no target activity, an item with no body, title or link that did not
                    // come from payload protection goes through the feedback path at once.
                    if (TextUtils.isEmpty(gotoClassName)) {
                        if (tmpItem != null) {
                            if (!tmpItem.fromPayloadProtection && NotificationController.sharedController().isEmptyItem(tmpItem)) {
                                NotificationController.sharedController().handleProtectionFeedback(itemId);
                            }
                        }
                    } else {
                        if (tmpItem != null) {
                            // With a target, that confirmation happens only when the caller is the
                            // target activity, compared by simple class name ignoring case.
                            if (!tmpItem.fromPayloadProtection && activity.getClass().getSimpleName().equalsIgnoreCase(tmpItem.activityName)) {
                                if (NotificationController.sharedController().isEmptyItem(tmpItem)) {
                                    NotificationController.sharedController().handleProtectionFeedback(itemId);
                                }
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(notificationInfo)) {
                    return;
                }

                // No target means the alert may open on whichever activity calls in.
                if (TextUtils.isEmpty(gotoClassName)) {
                    Intent mainIntent = new Intent(NavigationUtils.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notificationInfo);
                    if (!TextUtils.isEmpty(mTitle))
                        bundle.putString("NOTIFICATION_ALERT_TITLE", mTitle);
                    mainIntent.putExtras(bundle);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(mainIntent);
                    // Setting the flag and clearing the text stop later calls at the first checks.
                    PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
                    PreferenceStore.instance().putString("notification_info", null);
                } else if (activity.getClass().getSimpleName().equalsIgnoreCase(gotoClassName)) {
                    // Only show the alert on the activity the item targets
                    Intent mainIntent = new Intent(NavigationUtils.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notificationInfo);
                    if (!TextUtils.isEmpty(mTitle))
                        bundle.putString("NOTIFICATION_ALERT_TITLE", mTitle);
                    mainIntent.putExtras(bundle);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(mainIntent);
                    PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
                    PreferenceStore.instance().putString("notification_info", null);
                }
            }
        }
    }
    
    
    /**
     * Orders newest first by numeric timestamp, with empty timestamps after all dated items.
     */
    private Comparator<NotificationItem> recencyComparator = new Comparator<NotificationItem>() {

        @Override
        public int compare(NotificationItem item1, NotificationItem item2) {
            int retval = 0;

            // For "200" against "100" the result is -1, so 200 comes first; an empty timestamp
            // against "100" gives 1, putting it last; two empties compare equal.
            if (TextUtils.isEmpty(item1.timestamp)) {
                retval = TextUtils.isEmpty(item2.timestamp) ? 0 : 1;
            }
            else if (TextUtils.isEmpty(item2.timestamp)) {
                retval = -1;
            }
            else {
                // Non-empty timestamps must be numeric strings, since Long.valueOf throws on
                // anything else and that would abort the sort in loadItems.
                Long d1 = Long.valueOf(item1.timestamp);
                Long d2 = Long.valueOf(item2.timestamp);

                if (d1 > d2) {
                    retval = -1;
                }
                else if (d1.equals(d2)) {
                    retval = 0;
                }
                else {
                    retval = 1;
                }
            }


            return retval;
        }

    };

    /**
     * An item counts as empty when it is null or when body, title and link are all null or empty;
     * any one non-empty field makes it non-empty.
     */
    public boolean isEmptyItem(NotificationItem item) {
        boolean isEmpty = true;
        if (item == null) {
            isEmpty = true;
        } else {
            if (!TextUtils.isEmpty(item.body)) {
                isEmpty = false;
            } else if (!TextUtils.isEmpty(item.title)) {
                isEmpty = false;
            } else if (!TextUtils.isEmpty(item.link)) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }
        }

        return isEmpty;
    }
}
