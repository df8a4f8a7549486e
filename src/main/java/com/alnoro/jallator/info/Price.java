/*
 * Keeps the app's server-driven configuration as process-wide static state: tiered print prices
 * per size, shipping day estimates, payment methods, product templates, navigation drawer items
 * and many feature switches. The configuration is one JSON object. restorePriceTable feeds the
 * cached or bundled copy to onUpdateSuccess, and requestUpdate asks MergeApiClient for the
 * "preferences" payload on behalf of a caller's callback. onUpdateSuccess runs
 * applyPreferenceObject, which fills the static fields, writes switches into PreferenceStore,
 * hands sub-objects to other managers and finally writes the whole object to SecurePreferences
 * under a key built from country, language and preference version. Getters read either those
 * static fields, which stay null or empty until a parse runs, or PreferenceStore with a per-key
 * default.
 */
package com.alnoro.jallator.info;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.account.AccountHelper;
import com.alnoro.jallator.workflow.pages.home.HomeSettings;
import com.alnoro.jallator.workflow.pages.upsell.template.JournalTemplateStore;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.data.InkStampUpdater;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.ThreadHelper;
import com.alnoro.wrenda.commonlibrary.tools.collections.CollectionUtils;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fplib.PhotoSourceManager;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.repository.PrintPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.data.HolidayCardUpdater;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.manager.InkStampManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugElement;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all screens share one copy of the parsed configuration. Apart from
 * the volatile drawer cache, the fields are plain statics that are written from whichever thread
 * runs the parse.
 */
public class Price {
    /**
     * Top-level keys read from the configuration JSON by applyPreferenceObject. Many of the public
     * ones below are also used unchanged as PreferenceStore keys, so the server key and the stored
     * key are the same string.
     */
    public static String KEY_CONSTS = "consts";
    public static String KEY_HC_NAME = "hc_name";
    public static String KEY_HC_DIALOG_TITLE = "hc_dialog_title";
    public static String KEY_HC_DIALOG_MESSAGE = "hc_dialog_message";
    public static String KEY_STAMP_NAME = "stamp_name";
    public static String KEY_STAMP_NAME_SINGLE = "stamp_name_single";
    public static String KEY_STAMP_DIALOG_TITLE = "stamp_dialog_title";
    public static String KEY_STAMP_DIALOG_MESSAGE = "stamp_dialog_message";
    public static String KEY_PRELOADS = "preloads";
    public static String KEY_PRELOAD = "preload";
    public static String KEY_PRODUCTS = "products";
    public static String KEY_NON_HOLIDAY = "non_holiday";
    public static String KEY_NON_STAMP = "non_stamp";
    /**
     * applyPreferenceObject stores each of these switches with a default of false when the server
     * omits it. The show...() getters read them with a default of true, so the links are visible
     * until the first configuration has been applied.
     */
    public static String SHOW_PB_LINK_IN_DRAWER = "show_pblink_in_drawer";
    public static String SHOW_PT_LINK_IN_DRAWER = "show_ptlink_in_drawer";
    public static String SHOW_FC_LINK_IN_DRAWER = "show_fclink_in_drawer";
    public static String SHOW_INK_LINK_IN_DRAWER = "show_inklink_in_drawer";
    public static String SHOW_GIFT_LINK_IN_DRAWER = "show_giftlink_in_drawer";
    public static String SHOW_PB_LINK_IN_MY_ORDER = "show_pblink_in_my_order";
    public static String SHOW_PT_LINK_IN_MY_ORDER = "show_ptlink_in_my_order";
    public static String SHOW_FC_LINK_IN_MY_ORDER = "show_fclink_in_my_order";
    public static String SHOW_INK_LINK_IN_MY_ORDER = "show_inklink_in_my_order";
    public static String SHOW_GIFT_LINK_IN_MY_ORDER = "show_giftlink_in_my_order";
    /**
     * Link URLs are written to PreferenceStore only when the server sends a non-empty value. A key
     * that later disappears from the configuration leaves the last stored link in place.
     */
    public static String PB_LINK = "pblink";
    public static String PT_LINK = "ptlink";
    public static String FC_LINK = "fclink";
    public static String INK_LINK = "inklink";
    public static String GIFT_LINK = "giftlink";
    public static String PB_LINK_MY_ORDER = "pblink_my_order";
    public static String PT_LINK_MY_ORDER = "ptlink_my_order";
    public static String FC_LINK_MY_ORDER = "fclink_my_order";
    public static String INK_LINK_MY_ORDER = "inklink_my_order";
    public static String GIFT_LINK_MY_ORDER = "giftlink_my_order";
    public static String GET_PB_MY_ORDER = "get_pb_my_order";
    public static String GET_PT_MY_ORDER = "get_pt_my_order";
    public static String GET_FC_MY_ORDER = "get_fc_my_order";
    public static String GET_INK_MY_ORDER = "get_ink_my_order";
    public static String GET_GIFT_MY_ORDER = "get_gift_my_order";
    /**
     * Drawer item names and expiry values come from the consts object. When no server value was
     * ever stored, the name getters fall back to localized string resources.
     */
    public static String MUG_DRAWER_ITEM_NAME = "mug_drawer_item_name";
    public static String MUG_DRAWER_ITEM_EXPIRED_TIME = "mug_drawer_item_expired_time";
    public static String MAGNET_DRAWER_ITEM_NAME = "magnet_drawer_item_name";
    public static String MAGNET_DRAWER_ITEM_EXPIRED_TIME = "magnet_drawer_item_expired_time";
    public static String DELUXE_CANVAS_DRAWER_ITEM_NAME = "deluxe_canvas_drawer_item_name";
    public static String DELUXE_CANVAS_DRAWER_ITEM_EXPIRED_TIME = "deluxe_canvas_drawer_item_expired_time";
    public static String BLANKET_DRAWER_ITEM_NAME = "blanket_drawer_item_name";
    public static String BLANKET_DRAWER_ITEM_EXPIRED_TIME = "blanket_drawer_item_expired_time";
    public static String MASK_DRAWER_ITEM_NAME = "mask_drawer_item_name";
    public static String NOTEBOOK_DRAWER_ITEM_NAME = "notebook_drawer_item_name";
    public static String MASK_DRAWER_ITEM_EXPIRED_TIME = "mask_drawer_item_expired_time";
    public static String PILLOW_DRAWER_ITEM_NAME = "pillow_drawer_item_name";
    public static String PILLOW_DRAWER_ITEM_EXPIRED_TIME = "pillow_drawer_item_expired_time";
    public static String JOURNAL_DRAWER_ITEM_NAME = "journal_drawer_item_name";
    public static String JOURNAL_DRAWER_ITEM_EXPIRED_TIME = "journal_drawer_item_expired_time";
    public static String SPRINGBOARD_PB_TITLE = "springboard_pb_title";
    public static String SPRINGBOARD_PT_TITLE = "springboard_pt_title";
    public static String SPRINGBOARD_FC_TITLE = "springboard_fc_title";
    public static String SPRINGBOARD_GIFT_TITLE = "springboard_gift_title";
    public static String SPRINGBOARD_INK_TITLE = "springboard_ink_title";
    /**
     * Stored by applyPreferenceObject, with 14 when the server sends no number.
     */
    public static String SHOW_RATE_DAYS = "show_rate_days";
    public static String WRITE_SMARTYSTREETS_LOG = "write_smartystreets_log";
    public static String SMARTYSTREETS_FREEFORM_ENABLE = "smartystreets_freeform_enable";
    public static String CHECK_SMARTYSTREETS_API = "check_smartystreets_api";
    public static String CC_LUHN_TEST_ENABLED = "cc_luhn_test_enabled";
    public static String KEY_BLANKET = "blanket";
    public static String KEY_BLANKET_OVERLAYS = "blanket_overlays";
    public static String KEY_TEMPLATES = "templates";
    public static String KEY_MUG = "mug";
    /**
     * Mug templates keyed by template id. The map is cleared and rebuilt whenever the templates
     * object carries a mug entry, and getMugTemplate reads from it.
     */
    private static HashMap<String, MugTemplate> mugTemplates = new HashMap<>();
    public static String KEY_MUG_OVERLAYS = "mug_overlays";
    /**
     * Overlay URL per mug size key. It is replaced only when the server sends a non-empty overlay
     * object; otherwise the previous entries stay.
     */
    private static HashMap<String, String> mugOverlays = new HashMap<>();
    /**
     * Server key for the Klarna channel. The value itself lives in PreferenceStore under the same
     * string, so it survives restarts.
     */
    private static String KEY_KLARNA_SWITCH = "bc_or_bt_klarna_switch";
    public static String KEY_PILLOW = "pillow";
    public static String KEY_PILLOW_OVERLAYS = "pillow_overlays";
    /**
     * Overlay URL per pillow size key, refreshed under the same non-empty rule as mugOverlays.
     */
    private static HashMap<String, String> pillowOverlays = new HashMap<>();
    /**
     * volatile because saveDrawerList swaps in a fully built list as one reference. That swap can
     * happen on the background task started by restorePriceTable while UI code calls
     * getDrawerList.
     */
    private static volatile ArrayList<DrawerItem> cachedDrawerItems = new ArrayList<>();
    private static boolean remind;
    private static boolean remind10PhotosDeeplink;
    private static String spaceColor = "#000000";
    /**
     * Milliseconds of the last holiday card and ink stamp refresh. onUpdateSuccess uses them to
     * skip refreshes less than two minutes apart. Zero means no refresh has run yet in this
     * process.
     */
    private static long lastHolidayCardUpdateTime = 0;
    private static long lastInkStampUpdateTime = 0;
    /**
     * Overwritten on every apply. It becomes null when the configuration has no list_cancel_reason
     * array.
     */
    private static JSONArray cancelReasons;
    public static String KEY_STATES = "states";
    private static JSONObject cachedConfig = null;
    /**
     * Both password values keep their previous content when an update omits their key.
     */
    private static JSONArray passwordRequirement;
    private static String passwordRequirementErrMsg;
    private static boolean sweepStakeSwitchOn;
    private static String sweepStakeTermsUrl;
    private static boolean conductPolicyOn;
    private static String conductPolicyUrl;
    /**
     * Starts at 4 and is replaced only when the configuration has passwordRequirementMin. optInt
     * yields 0 when the value is not a number.
     */
    public static int passwordRequirementMin = 4;
    /** SHA-256 of the debug menu password, fetched by StartActivity; empty until then. */
    public static String debugMenuPassword;
    public static String extraConfig;
    /**
     * Preload entries for this device's shape class, taken from the preload object by
     * applyPreferenceObject. Null until such an object arrives.
     */
    public static JSONArray preloadItems = null;
    /**
     * The last photoSourceArray received, kept even when it is empty.
     */
    public static JSONArray photoSources = null;
    /**
     * Reset to null whenever an update has no invite_link_rule, so getInviteAndEarnRule then
     * returns empty strings.
     */
    private static JSONObject inviteLinkRule = null;
    private static String KEY_STD_SHIPPING_PRICE_TABLE = "stdShippingPriceTable";
    private static String KEY_EPD_SHIPPING_PRICE_TABLE = "epdShippingPriceTable";
    private static String KEY_SHIPPING_ESTIMATE = "shippingEstimate";
    private static String KEY_BLOCK_ZIPS = "blockZips";
    private static String KEY_BLOCK_ADDRESS = "blockAddress";
    /**
     * priceTable maps each server size key to an object with freeNum and an items array of tiers,
     * each tier holding lowNum, highNum and price. applyPreferenceObject turns these into
     * PrintPriceEntry lists.
     */
    public static String KEY_PRICE_TABLE = "priceTable";
    public static String KEY_EASELS = "easels";
    private static String KEY_SIZE_TYPE = "sizeType";
    private static String KEY_ITEMS = "items";
    private static String KEY_LOW_NUM = "lowNum";
    private static String KEY_HIGH_NUM = "highNum";
    private static String KEY_FREE_NUM = "freeNum";
    private static String KEY_PRICE = "price";
    public static String KEY_VERSION = "version";
    public static String KEY_STD_SHIPPING = "stdShipping";
    public static String KEY_EPD_SHIPPING = "epdShipping";
    public static String KEY_ELV_STD = "elv_std";
    public static String KEY_ELV_EXP = "elv_exp";
    private static JSONObject countryList;
    /**
     * Created lazily by getPreferenceStore and reused after that.
     */
    private static SecurePreferences securePreferences;
    private static String orderAov;
    private static JSONObject mugConfirmNoticeTexts;
    private static String KEY_ADDRESS_LIMITS = "addressLimits";
    private static String KEY_MINIMAL_VERSION_INT = "MinimalVersionInt";
    private static String KEY_MINIMAL_VERSION = "MinimalVersion";
    private static String KEY_RADIAL_REFERRALS = "radialReferals";
    private static String KEY_IN_APP_MSG = "inAppMsg";
    private static String KEY_TITLE = "title";
    private static String KEY_MESSAGE = "message";
    private static String KEY_TIMESTAMP = "timestamp";
    private static String KEY_CANCEL_BUTTON = "cancelButton";
    private static String KEY_BUTTONS = "buttons";
    private static String KEY_NAME = "name";
    private static String KEY_URL = "url";
    private static String KEY_BLOCK = "block";
    private static String KEY_SPACE_COLOR = "fp_space_color";
    private static String KEY_REMIND = "remind";
    private static String KEY_PAYMENT_METHODS = "paymentMethods";
    private static float priceMultiplier = 1.0f;
    /**
     * Assigned in the same step as printPriceTable. isReady needs both maps to be non-null.
     */
    private static HashMap<String, SortedMap<Integer, Float>> cropPrices;
    /**
     * Tiered print prices keyed by the local size key that
     * ProductController.convertFromResponseSizeKey returns. Null until the first complete parse,
     * then replaced as a whole map on each later parse.
     */
    private static HashMap<String, ArrayList<PrintPriceEntry>> printPriceTable;
    /**
     * Raw day-range strings per shipping method key (std, exp, elv_std, elv_exp, elv_extra_days),
     * for example "3-5". getShippingDay splits them on the dash.
     */
    private static HashMap<String, String> shippingEstimates;
    /**
     * Lower-cased method names from paymentMethods. Null until a configuration containing that key
     * has been applied.
     */
    private static ArrayList<String> paymentMethods;
    private static JSONArray radialReferrals;
    /**
     * Fallback returned by getKlarnaChannel until a channel has been stored.
     */
    private static String DEFAULT_KLARNA_CHANNEL = "bt";

    public static void setRemind10PhotosDeeplink(boolean isDeeplink) {
        remind10PhotosDeeplink = isDeeplink;
    }

    /**
     * Returns the server-provided name if one was stored from consts, otherwise the localized
     * resource string. The other drawer name getters below follow the same pattern with their own
     * keys and defaults.
     */
    public static String getNameForMugDrawer() {
        return PreferenceStore.instance().getString(MUG_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_PHOTO_MUG));
    }

    public static String getNameForPillowDrawer() {
        return PreferenceStore.instance().getString(PILLOW_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_CUSHION));
    }

    public static String getNameForMagnetDrawer() {
        return PreferenceStore.instance().getString(MAGNET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_MAGNET));
    }

    public static String getNameForCanvasDrawer() {
        return PreferenceStore.instance().getString(DELUXE_CANVAS_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_PHOTO_CANVAS));
    }

    public static String getNameForBlanketDrawer() {
        return PreferenceStore.instance().getString(BLANKET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_BLANKET));
    }

    public static String getNameForMaskDrawer() {
        return PreferenceStore.instance().getString(MASK_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_MASK));
    }

    public static String getNameForNotebookDrawer() {
        return PreferenceStore.instance().getString(NOTEBOOK_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_NOTEBOOK));
    }

    /**
     * Always returns the resource string; no stored override is read for this item.
     */
    public static String getNameForPopSocketDrawer() {
        return PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_POPSOCKET);
    }

    /**
     * Multiplies the stored value by 1000. When nothing is stored, the default 172800 gives
     * 172,800,000. applyPreferenceObject rewrites the stored value from consts on every apply that
     * has a consts object.
     */
    public static long getExpiredTimeForMagnetDrawer() {
        return PreferenceStore.instance().getLong(MAGNET_DRAWER_ITEM_EXPIRED_TIME, 172800L) * 1000L;
    }

    public static org.json.JSONArray getCancelReasons() {
        return cancelReasons;
    }

    public static String getPasswordRequirementErrMsg() {
        return passwordRequirementErrMsg;
    }

    public static org.json.JSONArray getPasswordRequirement() {
        return passwordRequirement;
    }

    public static org.json.JSONArray getPhotoSources() {
        return photoSources;
    }

    /**
     * Sweepstakes values keep their previous content when an update omits the key. Before any
     * update they are false and null.
     */
    public static boolean iskSweepStakeSwitchOn() {
        return sweepStakeSwitchOn;
    }

    public static String getSweepStakeTermsUrl() {
        return sweepStakeTermsUrl;
    }

    /**
     * Follows the same keep-previous rule as the sweepstakes values.
     */
    public static boolean isConductPolicyOn() {
        return conductPolicyOn;
    }

    public static String getConductPolicyUrl() {
        return conductPolicyUrl;
    }

    /**
     * Becomes true once applyPreferenceObject has finished parsing the price table at least once
     * in this process. It stays true afterwards because both maps are only ever replaced, never
     * cleared.
     */
    public static boolean isReady() {
        return printPriceTable != null && cropPrices != null;
    }

    public static void restorePriceTable() {
        // Runs the whole restore on the app's urgent background executor, so disk and asset reads
        // stay off the calling thread.
        PurpleRainApp.getLastInstance().postUrgentInBackground(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    // Cached preferences first, the bundled asset otherwise
                    String jsonString = getPreferenceStore().getString(getPreferenceKey(), null);
                    if (TextUtils.isEmpty(jsonString)) {
                        is = PurpleRainApp.getLastInstance().getResources().getAssets().open(getPreferenceKey());
                        jsonString = IOUtils.toString(is);
                    }
                    if (!TextUtils.isEmpty(jsonString)) {
                        // Goes through onUpdateSuccess rather than applyPreferenceObject alone, so
                        // banners, broadcasts and the throttled holiday card and stamp refreshes
                        // also run for cached data.
                        onUpdateSuccess(new JSONObject(jsonString));
                    }
                    // Deletes the keys of every older preference version from both PreferenceStore
                    // and SecurePreferences. For example, version 3 removes the keys built with 2
                    // and 1. The cleanup runs after the parse and only if no exception was thrown
                    // before it.
                    int currentVersion = PurpleRainApp.getLastInstance().getResources().getInteger(com.zalrolix.fpfr.R.integer.preference_version);
                    if (currentVersion > 1) {
                        for (int i = currentVersion - 1; i > 0; i--) {
                            PreferenceStore.instance().remove(buildPreferenceKey(i));
                            getPreferenceStore().remove(buildPreferenceKey(i));
                        }
                    }
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                } catch (Throwable th) {
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                    throw th;
                }
            }
        });
    }

    private static String getPreferenceKey() {
        return buildPreferenceKey(PurpleRainApp.getLastInstance().getResources().getInteger(com.zalrolix.fpfr.R.integer.preference_version));
    }

    /**
     * Produces developer_preference.json.<country code>.<language code>.<version>, for example
     * developer_preference.json.US.en.3. Locale.US keeps the digits ASCII whatever the device
     * locale is. Because country and language are part of the key, switching locale reads a
     * different cache entry and asset.
     */
    private static String buildPreferenceKey(int version) {
        return String.format(Locale.US, "developer_preference.json.%s.%s.%d", new Object[]{LocaleManager.sharedManager().getCurrentCountry().getCode(), LocaleManager.sharedManager().getLanguageCode(), Integer.valueOf(version)});
    }

    /**
     * Created on first use and not guarded by a lock.
     */
    private static SecurePreferences getPreferenceStore() {
        if (securePreferences == null) {
            securePreferences = PurpleRainApp.getLastInstance().getSecurePreferences("saved_preferences");
        }
        return securePreferences;
    }

    /**
     * Writes on ThreadHelper's executor. The key is computed when the task runs, not when it is
     * queued, so a locale change in between files the content under the new locale's key.
     */
    private static void saveToCache(final JSONObject content) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                getPreferenceStore().putString(getPreferenceKey(), content.toString());
            }
        });
    }

    /**
     * Backed by the flag that applyPreferenceObject derives from the ab_test object.
     */
    public static boolean isShowRewardsOrInviteEarnMessage() {
        return PreferenceStore.instance().getBoolean("reward_invite_earn_message_tag", false);
    }

    /**
     * Returns the unit price of the first tier whose range contains 10, not a total. It returns 0
     * when the table is not loaded, the size is unknown or no tier covers 10. For example, tiers
     * 1-49 at 0.29 and 50-999 at 0.19 give 0.29.
     */
    public static float getSinglePrice(String priceType) {
        if (printPriceTable != null) {
            ArrayList<PrintPriceEntry> items = printPriceTable.get(priceType);
            if (items == null) {
                return 0.0f;
            }
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                PrintPriceEntry entry = (PrintPriceEntry) iterator.next();
                if (10 >= entry.min && 10 <= entry.max) {
                    return entry.price;
                }
            }
        }
        return 0.0f;
    }

    /**
     * True only when a parsed table exists and has an entry for this local size key.
     */
    public static boolean hasPrice(String priceType) {
        return printPriceTable != null && printPriceTable.get(priceType) != null;
    }

    /**
     * Rebuilds the cache from the stored drawer_list JSON when it is empty, such as on a cold
     * start before any configuration is applied. Each call returns a new list, so changes made by
     * callers never reach the cache.
     */
    public static ArrayList<DrawerItem> getDrawerList() {
        if (cachedDrawerItems == null || cachedDrawerItems.isEmpty()) {
            if (cachedDrawerItems == null) {
                cachedDrawerItems = new ArrayList();
            }
            try {
                // A missing or malformed stored list throws and is caught here, which leaves the
                // cache empty. An empty stored array is skipped without replacing anything.
                JSONArray drawerArray = new JSONArray(PreferenceStore.instance().getString("drawer_list", ""));
                if (drawerArray.length() > 0) {
                    saveDrawerList(drawerArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<DrawerItem> finalDrawerList = new ArrayList();
        finalDrawerList.addAll(cachedDrawerItems);
        // The copy then goes through HomeSettings.applyToDrawerList and
        // AccountManager.addFreePCUItemIfHave. Whatever those steps change exists only in this
        // call's result.
        finalDrawerList = HomeSettings.INSTANCE.applyToDrawerList(finalDrawerList);
        AccountManager.addFreePCUItemIfHave(finalDrawerList);
        return finalDrawerList;
    }

    /**
     * Compares ids exactly against the processed list, so items contributed by HomeSettings or
     * AccountManager count as attached too. Null entries are skipped.
     */
    public static boolean isDrawerItemAttached(String drawerId) {
        ArrayList<DrawerItem> drawerItems = getDrawerList();
        if (CollectionUtils.isEmpty(drawerItems)) {
            return false;
        }
        for (int index = 0; index < drawerItems.size(); index++) {
            DrawerItem item = drawerItems.get(index);
            if (item != null) {
                if (TextUtils.equals(drawerId, item.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With isExactID the id must be equal. Otherwise the first item whose id contains productID is
     * returned; for example "mug" matches an item with id "free_mug". Returns null when nothing
     * matches.
     */
    public static com.alnoro.jallator.info.Price.DrawerItem getDrawItemById(String productID, boolean isExactID) {
        List<DrawerItem> items = getDrawerList();
        if (items != null) {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                DrawerItem item = (DrawerItem) iterator.next();
                if (isExactID) {
                    if (item != null && productID.equals(item.getId())) {
                        return item;
                    }
                } else if (item != null && item.getId() != null && item.getId().contains(productID)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Free count of the first tier whose range contains num, or 0 if the table, the size or a
     * matching tier is missing. Every tier of a size carries the same count, copied from that
     * size's freeNum.
     */
    public static int getFreeNumbers(String priceType, int num) {
        if (printPriceTable != null) {
            ArrayList<PrintPriceEntry> items = printPriceTable.get(priceType);
            if (items == null) {
                return 0;
            }
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                PrintPriceEntry entry = (PrintPriceEntry) iterator.next();
                if (num >= entry.min && num <= entry.max) {
                    return entry.free;
                }
            }
        }
        return 0;
    }

    /**
     * Total for num prints: the matching tier's unit price times the paid count, where free prints
     * are subtracted and the result is clamped at zero. For example, price 0.19 with free 10 gives
     * 0.19 × 15 = 2.85 for 25 prints, and 0 for 5 prints.
     */
    public static float getPrintPrice(String priceType, int num) {
        if (printPriceTable != null) {
            ArrayList<PrintPriceEntry> items = printPriceTable.get(priceType);
            if (items != null) {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    PrintPriceEntry entry = (PrintPriceEntry) iterator.next();
                    if (num >= entry.min && num <= entry.max) {
                        return entry.price * ((float) Math.max(0, num - entry.free));
                    }
                }
            }
        }
        return 0.0f;
    }

    public static ArrayList<String> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * The stored channel wins. applyPreferenceObject overwrites it whenever the configuration
     * carries the Klarna key.
     */
    public static String getKlarnaChannel() {
        return PreferenceStore.instance().getString(KEY_KLARNA_SWITCH, DEFAULT_KLARNA_CHANNEL);
    }

    public static void setKlarnaChannel(String channel) {
        PreferenceStore.instance().putString(KEY_KLARNA_SWITCH, channel);
    }

    /**
     * Returns -1 when no estimates were ever received, when a part does not parse as an integer,
     * or for a type not handled below.
     */
    public static int getShippingDay(ShippingDayType sType) {
        if (shippingEstimates == null) {
            return -1;
        }
        try {
            String[] days;
            // Standard and express ranges are read from std and exp; for example "3-5" gives 3 for
            // Min and 5 for Max.
            if (sType == ShippingDayType.FBYShippingDayStdMin) {
                return Integer.parseInt(shippingEstimates.get("std").split("-")[0]);
            }
            if (sType == ShippingDayType.FBYShippingDayStdMax) {
                return Integer.parseInt(shippingEstimates.get("std").split("-")[1]);
            }
            if (sType == ShippingDayType.FBYShippingDayExpMin) {
                return Integer.parseInt(shippingEstimates.get("exp").split("-")[0]);
            }
            if (sType == ShippingDayType.FBYShippingDayExpMax) {
                return Integer.parseInt(shippingEstimates.get("exp").split("-")[1]);
            }
            // The elv ranges fall back to 5-10 for standard and 7-12 for express when their key is
            // missing or empty. A configured "6-9" would give 6 and 9.
            if (sType == ShippingDayType.FBYShippingDayElvStdMin) {
                String key = shippingEstimates.get("elv_std");
                if (key == null || key.isEmpty()) {
                    days = new String[]{"5", "10"};
                } else {
                    days = key.split("-");
                }
                return Integer.parseInt(days[0]);
            } else if (sType == ShippingDayType.FBYShippingDayElvStdMax) {
                String key = shippingEstimates.get("elv_std");
                if (key == null || key.isEmpty()) {
                    days = new String[]{"5", "10"};
                } else {
                    days = key.split("-");
                }
                return Integer.parseInt(days[1]);
            } else if (sType == ShippingDayType.FBYShippingDayElvExpMin) {
                String key = shippingEstimates.get("elv_exp");
                if (key == null || key.isEmpty()) {
                    days = new String[]{"7", "12"};
                } else {
                    days = key.split("-");
                }
                return Integer.parseInt(days[0]);
            } else if (sType == ShippingDayType.FBYShippingDayElvExpMax) {
                String key = shippingEstimates.get("elv_exp");
                if (key == null || key.isEmpty()) {
                    days = new String[]{"7", "12"};
                } else {
                    days = key.split("-");
                }
                return Integer.parseInt(days[1]);
            } else if (sType != ShippingDayType.FBYShippingDayElvExtraDay) {
                return -1;
            } else {
                return Integer.parseInt(shippingEstimates.containsKey("elv_extra_days") ? shippingEstimates.get("elv_extra_days") : "7");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * With true, returns the invite_earn text; with false, the reward text. Either way it returns
     * "" when no rule was received, the key is missing or the lookup fails.
     */
    public static String getInviteAndEarnRule(boolean inviteRule) {
        if (inviteLinkRule == null) {
            return "";
        }
        if (inviteRule && inviteLinkRule.has("invite_earn")) {
            try {
                return inviteLinkRule.getString("invite_earn");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        } else if (inviteRule || !inviteLinkRule.has("reward")) {
            return "";
        } else {
            try {
                return inviteLinkRule.getString("reward");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Requests only the "preferences" payload. The caller's callback receives the result; this
     * method does not apply it.
     */
    public static void requestUpdate(JallaTorApi.ApiCallback callback) {
        List<String> payloads = new ArrayList();
        payloads.add("preferences");
        MergeApiClient.getInstance().fetchMergedData(false, false, payloads, callback);
    }

    /**
     * applyPreferenceObject runs first, so the static fields already hold the new values by the
     * time the broadcasts at the end reach their listeners.
     */
    public static void onUpdateSuccess(JSONObject result) {
        applyPreferenceObject(result);
        PreferencesRepository.getInstance().savePreference(result);
        // Each banner group is saved as a JSON string when present and removed when absent, so a
        // banner dropped on the server also disappears locally.
        if (result.has("banners_on_home")) {
            JSONObject homeBannerList = result.optJSONObject("banners_on_home");
            PreferenceStore.instance().putString("homeBanner", homeBannerList.toString());
        } else {
            PreferenceStore.instance().remove("homeBanner");
        }
        if (result.has("banners_on_order_page")) {
            JSONObject orderPageList = result.optJSONObject("banners_on_order_page");
            PreferenceStore.instance().putString("banners_on_order_page", orderPageList.toString());
        } else {
            PreferenceStore.instance().remove("banners_on_order_page");
        }
        if (result.has("banners_on_contact_page")) {
            JSONObject contactPageList = result.optJSONObject("banners_on_contact_page");
            PreferenceStore.instance().putString("banners_on_contact_page", contactPageList.toString());
        } else {
            PreferenceStore.instance().remove("banners_on_contact_page");
        }
        // Sent on every success, so the home screen re-reads the banner preference even when
        // nothing changed.
        Intent intent = new Intent();
        intent.setAction("showHomeBanner");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        long now = System.currentTimeMillis();
        // Skips the refresh when non_holiday is true or when less than 120000 ms (two minutes) has
        // passed since the last one in this process. For example, two applies 90 seconds apart
        // refresh only once.
        if (!JsonUtils.optBoolean(result, KEY_NON_HOLIDAY, false) && now - lastHolidayCardUpdateTime > 120000) {
            lastHolidayCardUpdateTime = now;
            HolidayCardUpdater.update();
            // The observer is registered before updateFromServer, so a result reported during that
            // call still reaches it.
            MDHolidayCardTemplateManager.getInstance().addObserver(new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
                @Override
                public void LayoutTemplateSucceeded() {
                    // The observer is captured so that the worker thread can unregister this same
                    // instance once image caching is done.
                    final MDHolidayCardTemplateManager.IHolidayCardTemplateObserver observer = this;
                    // Caches template images on a fresh thread so the callback's thread is not
                    // held up by the work.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            MDHolidayCardTemplateManager.getInstance().cacheAllTemplateImage();
                            MDHolidayCardTemplateManager.getInstance().removeObserver(observer);
                        }
                    }.start();
                }

                @Override
                public void LayoutTemplateFailed(String error) {
                    Logger.d("zzzzz", "StartActivity--->LayoutTemplateFailed, TemplateFailed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
            MDHolidayCardTemplateManager.getInstance().updateFromServer();
        }
        // Ink stamps follow the same two-minute throttle, with their own timestamp and their own
        // non_stamp opt-out.
        if (!JsonUtils.optBoolean(result, KEY_NON_STAMP, false) && now - lastInkStampUpdateTime > 120000) {
            lastInkStampUpdateTime = now;
            InkStampUpdater.update();
            InkStampManager.getInstance().refresh();
        }
        // Both broadcasts go out at the very end. onUpdateFailed sends only the first of them.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(new Intent("action_show_freeprint_your_world"));
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(new Intent("action_preference_ready"));
    }

    /**
     * Sends only the your-world broadcast, so listeners waiting for action_preference_ready are
     * not notified of a failure.
     */
    public static void onUpdateFailed(JSONObject result) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(new Intent("action_show_freeprint_your_world"));
    }

    /**
     * Null input is ignored. The whole body runs in one try, so a JSONException from a required
     * lookup, such as getJSONObject for priceTable, stops the parse at that point: earlier side
     * effects remain, while later sections and saveToCache do not run.
     */
    private static void applyPreferenceObject(JSONObject result) {
        if (result != null) {
            try {
                // Local maps are filled first and assigned to the static fields only after the
                // price table is complete.
                HashMap<String, SortedMap<Integer, Float>> newCropPrices = new HashMap();
                cancelReasons = result.optJSONArray("list_cancel_reason");
                if (result.has("passwordRequirement")) {
                    passwordRequirement = result.optJSONArray("passwordRequirement");
                }
                if (result.has("passwordRequirementErrMsg")) {
                    passwordRequirementErrMsg = result.optString("passwordRequirementErrMsg");
                }
                if (result.has("passwordRequirementMin")) {
                    passwordRequirementMin = result.optInt("passwordRequirementMin");
                }
                // The promo toggles treat 1 as on and any other number as off. An absent key
                // resets them to off because the setter still runs.
                if (result.has("toggle_promo_code")) {
                    setTogglePromoCode(result.optInt("toggle_promo_code", 0));
                } else {
                    setTogglePromoCode(0);
                }
                if (result.has("pcu_toggle_promo_code")) {
                    setPCUTogglePromoCode(result.optInt("pcu_toggle_promo_code", 0));
                } else {
                    setPCUTogglePromoCode(0);
                }
                // These analytics switches are reset to their defaults when the key is absent,
                // because each branch calls its setter. Those setters also act on the SDKs, not
                // just on storage.
                if (result.has("client_firebase_disable")) {
                    setClientFirebaseDisable(JsonUtils.optBoolean(result, "client_firebase_disable", false));
                } else {
                    setClientFirebaseDisable(false);
                }
                if (result.has("switch_amplitude")) {
                    setAmpilitudeEnable(JsonUtils.optBoolean(result, "switch_amplitude", true));
                } else {
                    setAmpilitudeEnable(true);
                }
                if (result.has("client_appsflyer_disable")) {
                    setClientAppsFlyerDisable(JsonUtils.optBoolean(result, "client_appsflyer_disable", false));
                } else {
                    setClientAppsFlyerDisable(false);
                }
                // Stored only when present, so an omitted key keeps the earlier value. A
                // non-boolean value becomes true.
                if (result.has("client_appsflyer_s2s_disable")) {
                    PreferenceStore.instance().putBoolean("client_appsflyer_s2s_disable", JsonUtils.optBoolean(result, "client_appsflyer_s2s_disable", true));
                }
                if (result.has("email_check_switch")) {
                    setToggleEmailCheck(JsonUtils.optBoolean(result, "email_check_switch", false));
                } else {
                    setToggleEmailCheck(false);
                }
                if (result.has("switch_3ds")) {
                    set3DSEnabled(JsonUtils.optBoolean(result, "switch_3ds", false));
                } else {
                    set3DSEnabled(false);
                }
                if (result.has("teresa_select_size_po_switch")) {
                    setTeresaSelectSizePoSwitch(JsonUtils.optBoolean(result, "teresa_select_size_po_switch", false));
                } else {
                    setTeresaSelectSizePoSwitch(false);
                }
                if (result.has("teresa_select_size_po_url")) {
                    setTeresaSelectSizePoUrl(result.optString("teresa_select_size_po_url"));
                } else {
                    setTeresaSelectSizePoUrl(null);
                }
                // Replaced on every apply; optString gives an empty string when the key is
                // missing.
                orderAov = result.optString("order_aov");
                AccountHelper.INSTANCE.updateFromPreferences(result);
                if (result.has("show_your_world_icon")) {
                    setShowFreePrintYourWorldIcon(JsonUtils.optBoolean(result, "show_your_world_icon", false));
                } else {
                    setShowFreePrintYourWorldIcon(false);
                }
                // These address switches are pushed on every apply, with false and true used when
                // the server omits them.
                ShippingAddressManager.getInstance().setToggleSsBusinessAddress(JsonUtils.optBoolean(result, "ss_business_address", false));
                ShippingAddressManager.getInstance().setStreetAutoComplete(JsonUtils.optBoolean(result, "usstreet_autocomplete_switch", true));
                PreferenceStore.instance().putBoolean(CC_LUHN_TEST_ENABLED, JsonUtils.optBoolean(result, CC_LUHN_TEST_ENABLED, false));
                PreferenceStore.instance().putBoolean(SHOW_PB_LINK_IN_DRAWER, JsonUtils.optBoolean(result, SHOW_PB_LINK_IN_DRAWER, false));
                PreferenceStore.instance().putBoolean(SHOW_PT_LINK_IN_DRAWER, JsonUtils.optBoolean(result, SHOW_PT_LINK_IN_DRAWER, false));
                PreferenceStore.instance().putBoolean(SHOW_INK_LINK_IN_DRAWER, JsonUtils.optBoolean(result, SHOW_INK_LINK_IN_DRAWER, false));
                PreferenceStore.instance().putBoolean(SHOW_FC_LINK_IN_DRAWER, JsonUtils.optBoolean(result, SHOW_FC_LINK_IN_DRAWER, false));
                PreferenceStore.instance().putBoolean(SHOW_GIFT_LINK_IN_DRAWER, JsonUtils.optBoolean(result, SHOW_GIFT_LINK_IN_DRAWER, false));
                PreferenceStore.instance().putBoolean(SHOW_PB_LINK_IN_MY_ORDER, JsonUtils.optBoolean(result, SHOW_PB_LINK_IN_MY_ORDER, false));
                PreferenceStore.instance().putBoolean(SHOW_PT_LINK_IN_MY_ORDER, JsonUtils.optBoolean(result, SHOW_PT_LINK_IN_MY_ORDER, false));
                PreferenceStore.instance().putBoolean(SHOW_INK_LINK_IN_MY_ORDER, JsonUtils.optBoolean(result, SHOW_INK_LINK_IN_MY_ORDER, false));
                PreferenceStore.instance().putBoolean(SHOW_FC_LINK_IN_MY_ORDER, JsonUtils.optBoolean(result, SHOW_FC_LINK_IN_MY_ORDER, false));
                PreferenceStore.instance().putBoolean(SHOW_GIFT_LINK_IN_MY_ORDER, JsonUtils.optBoolean(result, SHOW_GIFT_LINK_IN_MY_ORDER, false));
                PreferenceStore.instance().putInt(SHOW_RATE_DAYS, result.optInt(SHOW_RATE_DAYS, 14));
                PreferenceStore.instance().putBoolean(WRITE_SMARTYSTREETS_LOG, JsonUtils.optBoolean(result, WRITE_SMARTYSTREETS_LOG, true));
                PreferenceStore.instance().putBoolean(CHECK_SMARTYSTREETS_API, JsonUtils.optBoolean(result, CHECK_SMARTYSTREETS_API, true));
                PreferenceStore.instance().putBoolean(SMARTYSTREETS_FREEFORM_ENABLE, JsonUtils.optBoolean(result, SMARTYSTREETS_FREEFORM_ENABLE, false));
                // The face detection flag is rewritten on every apply and falls back to false.
                setFaceDetectionEnable(JsonUtils.optBoolean(result, Cart.FACE_DETECTION_KEY, false));
                // Each link is stored only when present and non-empty. There is no removal branch,
                // so old links persist.
                if (result.has(PB_LINK) && !TextUtils.isEmpty(result.optString(PB_LINK))) {
                    PreferenceStore.instance().putString(PB_LINK, result.optString(PB_LINK));
                }
                if (result.has(PT_LINK) && !TextUtils.isEmpty(result.optString(PT_LINK))) {
                    PreferenceStore.instance().putString(PT_LINK, result.optString(PT_LINK));
                }
                if (result.has(INK_LINK) && !TextUtils.isEmpty(result.optString(INK_LINK))) {
                    PreferenceStore.instance().putString(INK_LINK, result.optString(INK_LINK));
                }
                if (result.has(GIFT_LINK) && !TextUtils.isEmpty(result.optString(GIFT_LINK))) {
                    PreferenceStore.instance().putString(GIFT_LINK, result.optString(GIFT_LINK));
                }
                if (result.has(FC_LINK) && !TextUtils.isEmpty(result.optString(FC_LINK))) {
                    PreferenceStore.instance().putString(FC_LINK, result.optString(FC_LINK));
                }
                if (result.has(PB_LINK_MY_ORDER) && !TextUtils.isEmpty(result.optString(PB_LINK_MY_ORDER))) {
                    PreferenceStore.instance().putString(PB_LINK_MY_ORDER, result.optString(PB_LINK_MY_ORDER));
                }
                if (result.has(PT_LINK_MY_ORDER) && !TextUtils.isEmpty(result.optString(PT_LINK_MY_ORDER))) {
                    PreferenceStore.instance().putString(PT_LINK_MY_ORDER, result.optString(PT_LINK_MY_ORDER));
                }
                if (result.has(INK_LINK_MY_ORDER) && !TextUtils.isEmpty(result.optString(INK_LINK_MY_ORDER))) {
                    PreferenceStore.instance().putString(INK_LINK_MY_ORDER, result.optString(INK_LINK_MY_ORDER));
                }
                if (result.has(GIFT_LINK_MY_ORDER) && !TextUtils.isEmpty(result.optString(GIFT_LINK_MY_ORDER))) {
                    PreferenceStore.instance().putString(GIFT_LINK_MY_ORDER, result.optString(GIFT_LINK_MY_ORDER));
                }
                if (result.has(FC_LINK_MY_ORDER) && !TextUtils.isEmpty(result.optString(FC_LINK_MY_ORDER))) {
                    PreferenceStore.instance().putString(FC_LINK_MY_ORDER, result.optString(FC_LINK_MY_ORDER));
                }
                if (result.has(GET_PB_MY_ORDER) && !TextUtils.isEmpty(result.optString(GET_PB_MY_ORDER))) {
                    PreferenceStore.instance().putString(GET_PB_MY_ORDER, result.optString(GET_PB_MY_ORDER));
                }
                if (result.has(GET_PT_MY_ORDER) && !TextUtils.isEmpty(result.optString(GET_PT_MY_ORDER))) {
                    PreferenceStore.instance().putString(GET_PT_MY_ORDER, result.optString(GET_PT_MY_ORDER));
                }
                if (result.has(GET_FC_MY_ORDER) && !TextUtils.isEmpty(result.optString(GET_FC_MY_ORDER))) {
                    PreferenceStore.instance().putString(GET_FC_MY_ORDER, result.optString(GET_FC_MY_ORDER));
                }
                if (result.has(GET_INK_MY_ORDER) && !TextUtils.isEmpty(result.optString(GET_INK_MY_ORDER))) {
                    PreferenceStore.instance().putString(GET_INK_MY_ORDER, result.optString(GET_INK_MY_ORDER));
                }
                if (result.has(GET_GIFT_MY_ORDER) && !TextUtils.isEmpty(result.optString(GET_GIFT_MY_ORDER))) {
                    PreferenceStore.instance().putString(GET_GIFT_MY_ORDER, result.optString(GET_GIFT_MY_ORDER));
                }
                if (result.has(KEY_MINIMAL_VERSION)) {
                    ForceUpdateHelper.setSupportedMininumVersion(result.optString(KEY_MINIMAL_VERSION));
                }
                // Keeps the previous color when the key is absent.
                if (result.has(KEY_SPACE_COLOR)) {
                    spaceColor = result.optString(KEY_SPACE_COLOR, "#000000");
                }
                if (result.has("LocalUploadNum")) {
                    UploadSettings.setLocalUploadNumber(result.optInt("LocalUploadNum"));
                }
                if (result.has("ServerUploadNum")) {
                    UploadSettings.setServerUploadNumber(result.optInt("ServerUploadNum"));
                }
                // A new map replaces the old one whenever shippingEstimate is present. Each method
                // key is copied with its string value.
                if (result.has(KEY_SHIPPING_ESTIMATE)) {
                    JSONObject shippingMethodObj = result.optJSONObject(KEY_SHIPPING_ESTIMATE);
                    shippingEstimates = new HashMap();
                    JSONArray shippingMethodArray = shippingMethodObj.names();
                    for (int i = 0; i < shippingMethodArray.length(); i++) {
                        String key = (String) shippingMethodArray.get(i);
                        shippingEstimates.put(key, shippingMethodObj.getString(key));
                    }
                }
                if (result.has(KEY_ADDRESS_LIMITS)) {
                    JSONObject address_limits = result.optJSONObject(KEY_ADDRESS_LIMITS);
                    ShippingAddressManager.getInstance().setAddressFieldLimits(address_limits);
                }
                if (result.has(KEY_BLOCK_ZIPS)) {
                    JSONArray blocZips = result.optJSONArray(KEY_BLOCK_ZIPS);
                    ShippingAddressManager.getInstance().setBlockZips(blocZips);
                }
                // If setting the countries fails, the manager is reset with null rather than left
                // with a partial list.
                if (result.has("country_list")) {
                    try {
                        countryList = result.optJSONObject("country_list");
                        ShippingAddressManager.getInstance().setCountries(countryList);
                    } catch (Exception e) {
                        ShippingAddressManager.getInstance().setCountries(null);
                    }
                }
                // Names are lower-cased, so "PayPal" becomes "paypal". A missing key keeps the
                // earlier list.
                if (result.has(KEY_PAYMENT_METHODS)) {
                    JSONArray payMethodArray = result.getJSONArray(KEY_PAYMENT_METHODS);
                    paymentMethods = new ArrayList();
                    for (int i = 0; i < payMethodArray.length(); i++) {
                        String payMethod = payMethodArray.getString(i).toLowerCase();
                        paymentMethods.add(payMethod);
                    }
                }
                if (result.has(KEY_KLARNA_SWITCH)) {
                    setKlarnaChannel(result.getString(KEY_KLARNA_SWITCH));
                }
                if (result.has(KEY_PRODUCTS)) {
                    try {
                        result.getJSONObject(KEY_PRODUCTS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each product's templates go to its own manager. A missing sub-object leaves that
                // manager's current templates untouched.
                JSONObject templates = result.optJSONObject(KEY_TEMPLATES);
                if (templates != null) {
                    JSONObject blanket = templates.optJSONObject(KEY_BLANKET);
                    if (blanket != null) {
                        BlanketPriceCatalog.getInstance().setTemplates(blanket);
                    }
                    JSONObject blanketOverlays = templates.optJSONObject(KEY_BLANKET_OVERLAYS);
                    if (blanketOverlays != null) {
                        BlanketPriceCatalog.getInstance().setOverlays(blanketOverlays);
                    }
                    JSONObject popsocket = templates.optJSONObject("popsocket");
                    if (popsocket != null) {
                        PopSocketTemplateManager.getInstance().setTemplates(popsocket);
                    }
                    JSONObject popsocketOverlays = templates.optJSONObject("popsocket_overlays");
                    if (popsocketOverlays != null) {
                        PopSocketTemplateManager.getInstance().setOverlays(popsocketOverlays);
                    }
                    JSONObject mugTemplateObjects = templates.optJSONObject(KEY_MUG);
                    if (mugTemplateObjects != null) {
                        // Cleared before rebuilding, so ids dropped on the server disappear. Null
                        // entries are skipped, and each layer's asset URL is preloaded so the mug
                        // editor can show images sooner.
                        mugTemplates.clear();
                        Iterator<String> mugTemplateIDs = mugTemplateObjects.keys();
                        while (mugTemplateIDs.hasNext()) {
                            String mugTemplateId = mugTemplateIDs.next();
                            if (!mugTemplateObjects.isNull(mugTemplateId)) {
                                Logger.d("MugTemplate", String.format("template id--->%s", new Object[]{mugTemplateId}));
                                MugTemplate mugTemplate = new MugTemplate(mugTemplateObjects.optJSONObject(mugTemplateId));
                                mugTemplate.setTemplateId(mugTemplateId);
                                mugTemplates.put(mugTemplateId, mugTemplate);
                                for (MugElement mugLayer : mugTemplate.getElements()) {
                                    ImageLoader.getInstance().preload(mugLayer.assetUrl);
                                }
                            }
                        }
                    }
                    JSONObject mugTemplateOverlays = templates.optJSONObject(KEY_MUG_OVERLAYS);
                    // Only a non-empty overlay object replaces the map. An entry whose name lookup
                    // throws is logged and skipped, and the rest are still added.
                    if (!(mugTemplateOverlays == null || mugTemplateOverlays.length() <= 0 || mugTemplateOverlays == null)) {
                        mugOverlays.clear();
                        JSONArray keyNames = mugTemplateOverlays.names();
                        for (int i = 0; keyNames != null && i < keyNames.length(); i++) {
                            try {
                                String size = keyNames.get(i).toString();
                                String url = mugTemplateOverlays.optString(size);
                                mugOverlays.put(size, url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONObject pillowOverlayObject = templates.optJSONObject(KEY_PILLOW_OVERLAYS);
                    if (!(pillowOverlayObject == null || pillowOverlayObject.length() <= 0 || pillowOverlayObject == null)) {
                        pillowOverlays.clear();
                        JSONArray pillowKeyNames = pillowOverlayObject.names();
                        for (int i = 0; pillowKeyNames != null && i < pillowKeyNames.length(); i++) {
                            try {
                                String pillowSize = pillowKeyNames.get(i).toString();
                                String pillowUrl = pillowOverlayObject.optString(pillowSize);
                                pillowOverlays.put(pillowSize, pillowUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Mask parsing gets the templates object and the journal store gets the whole
                    // result, and both run only when templates exist.
                    MaskTemplateParser.parseMaskJSON(templates);
                    JournalTemplateStore.updateTemplates(result);
                }
                // A non-empty array is both saved as a string, for getDrawerList to restore on a
                // later cold start, and parsed into the live cache. A missing or empty array keeps
                // the current drawer.
                JSONArray items = result.optJSONArray("drawer_list");
                if (!(items == null || items.length() <= 0 || items == null)) {
                    PreferenceStore.instance().putString("drawer_list", items.toString());
                    saveDrawerList(items);
                }
                // Reset to false whenever the key is absent or not true.
                remind = JsonUtils.optBoolean(result, KEY_REMIND, false);
                if (result.has("address_validation_action")) {
                    ShippingAddressManager.getInstance().setAddressValidationMap(result.optJSONObject("address_validation_action"));
                }
                if (result.has("address_validation_dpv")) {
                    ShippingAddressManager.getInstance().setAddressValidationDpvMap(result.optJSONObject("address_validation_dpv"));
                }
                // Each server size key is converted to a local key. Because freeNum is read from
                // the size object, all tiers of one size share it. For example, a size with
                // freeNum 10 and one item with lowNum 1, highNum 50 and price 0.19 yields one
                // entry with min 1, max 50, free 10 and price 0.19.
                HashMap<String, ArrayList<PrintPriceEntry>> newPrintPriceTable = new HashMap();
                JSONObject sizePriceTable = result.getJSONObject(KEY_PRICE_TABLE);
                JSONArray sizeNames = sizePriceTable.names();
                for (int i = 0; i < sizeNames.length(); i++) {
                    String serverSizeKey = sizeNames.optString(i);
                    String localSizeKey = ProductController.convertFromResponseSizeKey(serverSizeKey);
                    if (sizePriceTable.has(serverSizeKey)) {
                        JSONObject priceObject = sizePriceTable.getJSONObject(serverSizeKey);
                        ArrayList<PrintPriceEntry> pricesList = new ArrayList();
                        JSONArray priceArray = priceObject.getJSONArray(KEY_ITEMS);
                        for (int j = 0; j < priceArray.length(); j++) {
                            JSONObject priceEntryObject = priceArray.getJSONObject(j);
                            PrintPriceEntry printPriceEntry = new PrintPriceEntry();
                            printPriceEntry.min = priceEntryObject.getInt(KEY_LOW_NUM);
                            printPriceEntry.max = priceEntryObject.getInt(KEY_HIGH_NUM);
                            printPriceEntry.free = priceObject.getInt(KEY_FREE_NUM);
                            printPriceEntry.price = (float) priceEntryObject.getDouble(KEY_PRICE);
                            pricesList.add(printPriceEntry);
                        }
                        newPrintPriceTable.put(localSizeKey, pricesList);
                    }
                }
                // Both maps are swapped in together, after the loop has finished.
                // saveRetroPrintToggle and ProductController.refresh come next because they read
                // the new table.
                cropPrices = newCropPrices;
                printPriceTable = newPrintPriceTable;
                saveRetroPrintToggle();
                ProductController.sharedController().refresh();
                // The array is kept here and also handed to the address manager as its known-from
                // list.
                if (result.has(KEY_RADIAL_REFERRALS)) {
                    radialReferrals = result.getJSONArray(KEY_RADIAL_REFERRALS);
                    ShippingAddressManager.getInstance().setKnownFromList(radialReferrals);
                }
                if (result.has(KEY_IN_APP_MSG)) {
                    try {
                        boolean block_flag = false;
                        JSONObject inAppMsgObject = result.getJSONObject(KEY_IN_APP_MSG);
                        // The last shown timestamp lives in PreferenceStore, with "0" when nothing
                        // was shown yet. Both values are parsed as longs.
                        String oldTimeStamp = PreferenceStore.instance().getString(KEY_TIMESTAMP, "0");
                        String newTimeStamp = inAppMsgObject.getString(KEY_TIMESTAMP);
                        if (inAppMsgObject.has(KEY_BLOCK) && inAppMsgObject.getBoolean(KEY_BLOCK)) {
                            block_flag = true;
                        }
                        // A message is shown once per timestamp unless it blocks the app
                        if (Long.parseLong(newTimeStamp) > Long.parseLong(oldTimeStamp) || block_flag) {
                            // Saved before any dialog is built, so the message counts as shown
                            // even when no activity is available to show it.
                            PreferenceStore.instance().putString(KEY_TIMESTAMP, newTimeStamp);
                            JSONArray buttons = inAppMsgObject.getJSONArray(KEY_BUTTONS);
                            // One extra slot holds the cancel button. For example, two server
                            // buttons give buttonCount 3, and target_url[2] stays null.
                            int buttonCount = buttons.length() + 1;
                            final String[] title = new String[buttonCount];
                            final String[] target_url = new String[(buttons.length() + 1)];
                            for (int i = 0; i < buttons.length(); i++) {
                                title[i] = buttons.getJSONObject(i).getString(KEY_NAME);
                                target_url[i] = buttons.getJSONObject(i).getString(KEY_URL);
                            }
                            title[buttons.length()] = inAppMsgObject.getString(KEY_CANCEL_BUTTON);
                            final boolean blockingFlag = block_flag;
                            // Without a foreground activity no dialog is created; for a
                            // non-blocking message that means it is skipped until a newer
                            // timestamp arrives.
                            Activity topActivity = FBYActivity.getLastPossibleActivity();
                            if (topActivity != null) {
                                final AlertDialog.Builder buidler = new AlertDialog.Builder(topActivity);
                                // Not cancelable, so the user must press one of the buttons.
                                buidler.setCancelable(false);
                                // Up to three entries fit the standard dialog buttons: cancel is
                                // the negative button, the first server button is positive and the
                                // second is neutral.
                                if (buttonCount <= 3) {
                                    buidler.setTitle(inAppMsgObject.getString(KEY_TITLE));
                                    buidler.setMessage(inAppMsgObject.getString(KEY_MESSAGE));
                                    buidler.setNegativeButton(title[buttonCount - 1], new InAppMessageClickListener(blockingFlag));
                                    if (buttonCount >= 2) {
                                        buidler.setPositiveButton(title[0], new InAppMessageClickListener(target_url[0]));
                                    }
                                    if (buttonCount == 3) {
                                        buidler.setNeutralButton(title[1], new InAppMessageClickListener(target_url[1]));
                                    }
                                } else {
                                    buidler.setTitle(inAppMsgObject.getString(KEY_MESSAGE));
                                    final Activity activity = topActivity;
                                    final boolean blocking = blockingFlag;
                                    buidler.setItems(title, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Only server buttons have a URL. The cancel row at
                                                // the last index has none, so pressing it only
                                                // dismisses the dialog.
                                                if (target_url[which] != null) {
                                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                                    viewIntent.setData(Uri.parse(target_url[which]));
                                                    try {
                                                        activity.startActivity(viewIntent);
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                // The last index is the cancel row. For a blocking
                                                // message, choosing it ends the process.
                                                if (which == target_url.length - 1 && blocking) {
                                                    System.exit(0);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // The dialog is shown from the main thread because this parse can
                                // run on restorePriceTable's background task.
                                PurpleRainApp.getLastInstance().postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            buidler.create().show();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        } else {
                            // Thrown to leave the block when the timestamp is not newer and the
                            // message does not block. The catch below only logs it.
                            throw new IllegalArgumentException("In App message time stamp is not correct!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (result.has(KEY_STATES)) {
                    ShippingAddressManager.getInstance().setOutsideStates(result.getJSONObject(KEY_STATES));
                }
                // The field is set even for an empty array, but PhotoSourceManager is updated only
                // when there is at least one source.
                if (result.has("photoSourceArray")) {
                    photoSources = result.optJSONArray("photoSourceArray");
                    if (photoSources != null && photoSources.length() >= 1) {
                        PhotoSourceManager.getInstance().setPhotoSources(photoSources);
                    }
                }
                // The device shape class picks the array: PAD_3x4 uses ipad, PHONE_1x2 uses
                // aspect_ratio_2, and every other type uses other.
                if (result.has(KEY_PRELOAD)) {
                    String deviceMatch;
                    switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                        case PAD_3x4:
                            deviceMatch = "ipad";
                            break;
                        case PHONE_1x2:
                            deviceMatch = "aspect_ratio_2";
                            break;
                        default:
                            deviceMatch = "other";
                            break;
                    }
                    try {
                        JSONObject preload = result.optJSONObject(KEY_PRELOAD);
                        if (preload != null) {
                            preloadItems = preload.optJSONArray(deviceMatch);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Names are written only when they differ from what is stored. The expiry values
                // are written on every apply, with 172800 when consts omits them.
                if (result.has(KEY_CONSTS)) {
                    JSONObject consts = result.optJSONObject(KEY_CONSTS);
                    try {
                        String mugName = consts.optString(MUG_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_MUG));
                        if (!PreferenceStore.instance().getString(MUG_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_MUG)).equals(mugName)) {
                            PreferenceStore.instance().putString(MUG_DRAWER_ITEM_NAME, mugName);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        String magnetName = consts.optString(MAGNET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_MAGNET));
                        if (!PreferenceStore.instance().getString(MAGNET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_MAGNET)).equals(magnetName)) {
                            PreferenceStore.instance().putString(MAGNET_DRAWER_ITEM_NAME, magnetName);
                        }
                    } catch (Exception e) {
                    }
                    PreferenceStore.instance().putLong(MAGNET_DRAWER_ITEM_EXPIRED_TIME, consts.optLong(MAGNET_DRAWER_ITEM_EXPIRED_TIME, 172800));
                    try {
                        String canvasName = consts.optString(DELUXE_CANVAS_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_PHOTO_CANVAS));
                        if (!PreferenceStore.instance().getString(DELUXE_CANVAS_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_PHOTO_CANVAS)).equals(canvasName)) {
                            PreferenceStore.instance().putString(DELUXE_CANVAS_DRAWER_ITEM_NAME, canvasName);
                        }
                    } catch (Exception e) {
                    }
                    PreferenceStore.instance().putLong(DELUXE_CANVAS_DRAWER_ITEM_EXPIRED_TIME, consts.optLong(DELUXE_CANVAS_DRAWER_ITEM_EXPIRED_TIME, 172800));
                    try {
                        String blanketName = consts.optString(BLANKET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_BLANKET));
                        if (!PreferenceStore.instance().getString(BLANKET_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_BLANKET)).equals(blanketName)) {
                            PreferenceStore.instance().putString(BLANKET_DRAWER_ITEM_NAME, blanketName);
                        }
                    } catch (Exception e) {
                    }
                    PreferenceStore.instance().putLong(BLANKET_DRAWER_ITEM_EXPIRED_TIME, consts.optLong(BLANKET_DRAWER_ITEM_EXPIRED_TIME, 172800));
                    try {
                        String maskName = consts.optString(MASK_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_MASK));
                        if (!PreferenceStore.instance().getString(MASK_DRAWER_ITEM_NAME, PurpleRainApp.getLastInstance().getString(com.zalrolix.fpfr.R.string.TXT_FREE_MASK)).equals(maskName)) {
                            PreferenceStore.instance().putString(MASK_DRAWER_ITEM_NAME, maskName);
                        }
                    } catch (Exception e) {
                    }
                    PreferenceStore.instance().putLong(MASK_DRAWER_ITEM_EXPIRED_TIME, consts.optLong(MASK_DRAWER_ITEM_EXPIRED_TIME, 172800));
                }
                if (result.has("sweepstakes_tou_switch")) {
                    sweepStakeSwitchOn = JsonUtils.optBoolean(result, "sweepstakes_tou_switch", false);
                }
                if (result.has("sweepstakes_tou_url")) {
                    sweepStakeTermsUrl = result.getString("sweepstakes_tou_url");
                }
                if (result.has("conduct_policy_switch")) {
                    conductPolicyOn = JsonUtils.optBoolean(result, "conduct_policy_switch", false);
                }
                if (result.has("conduct_policy_url")) {
                    conductPolicyUrl = result.getString("conduct_policy_url");
                }
                // The reward flag is true only when ab_test.reward equals "reward", ignoring case.
                JSONObject abTestObj = result.optJSONObject("ab_test");
                if (abTestObj != null) {
                    PreferenceStore.instance().putBoolean("reward_invite_earn_message_tag", abTestObj.optString("reward", "").toLowerCase().equals("reward"));
                }
                if (result.has("mug_confirm_notice_texts")) {
                    mugConfirmNoticeTexts = result.optJSONObject("mug_confirm_notice_texts");
                }
                if (result.has("invite_link_rule")) {
                    inviteLinkRule = result.getJSONObject("invite_link_rule");
                } else {
                    inviteLinkRule = null;
                }
                if (result.has("correctional_facility_page")) {
                    ShippingAddressManager.getInstance().setCorrectionalFacilities(result.optJSONObject("correctional_facility_page"));
                }
                // Reached only if every step above succeeded, so the cache never holds a
                // configuration that failed to parse.
                saveToCache(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cache is replaced by a newly built list, so a list that fails to parse item by item can
     * come back shorter. Items that throw are skipped. Non-empty icon URLs are collected and
     * preloaded in one call.
     */
    private static void saveDrawerList(JSONArray items) {
        ArrayList<DrawerItem> newDrawerItems = new ArrayList<>();
        JSONArray drawerIcons = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject itemObj = items.optJSONObject(i);
            if (itemObj != null) {
                try {
                    DrawerItem item = DrawerItem.loadFromJson(itemObj);
                    newDrawerItems.add(item);
                    if (!TextUtils.isEmpty(item.getIcon_url_new())) {
                        drawerIcons.put(item.getIcon_url_new());
                    }
                    if (!TextUtils.isEmpty(item.getIcon_url_tapped())) {
                        drawerIcons.put(item.getIcon_url_tapped());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Replaces the reference in one assignment, so a concurrent getDrawerList sees either the
        // old list or the complete new one.
        cachedDrawerItems = newDrawerItems;
        ImageLoader.getInstance().preloadImages(drawerIcons);
    }

    /**
     * Picks a drawable URI by device shape class, using the same three-way split as the preload
     * selection.
     */
    public static String getRewardsWelcomeUrl() {
        String welcomeUrl;
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                welcomeUrl = "drawable://2131231668";
                break;
            case PHONE_1x2:
                welcomeUrl = "drawable://2131231667";
                break;
            default:
                welcomeUrl = "drawable://2131231669";
                break;
        }
        return welcomeUrl;
    }

    public static boolean isFaceDetectionEnabled() {
        return PreferenceStore.instance().getBoolean("FaceDetectionEnable", false);
    }

    private static void setFaceDetectionEnable(boolean detection) {
        PreferenceStore.instance().putBoolean("FaceDetectionEnable", detection);
    }

    public static String getSpaceColor() {
        return spaceColor;
    }

    /**
     * The show...() getters default to true, which keeps links visible before the server has said
     * otherwise.
     */
    public static boolean showPBLinkInDrawer() {
        return PreferenceStore.instance().getBoolean(SHOW_PB_LINK_IN_DRAWER, true);
    }

    public static boolean showPTLinkInDrawer() {
        return PreferenceStore.instance().getBoolean(SHOW_PT_LINK_IN_DRAWER, true);
    }

    public static boolean showFCLinkInDrawer() {
        return PreferenceStore.instance().getBoolean(SHOW_FC_LINK_IN_DRAWER, true);
    }

    public static boolean showInkLinkInDrawer() {
        return PreferenceStore.instance().getBoolean(SHOW_INK_LINK_IN_DRAWER, true);
    }

    public static boolean showGiftLinkInDrawer() {
        return PreferenceStore.instance().getBoolean(SHOW_GIFT_LINK_IN_DRAWER, true);
    }

    public static boolean showPBLinkInMyOrder() {
        return PreferenceStore.instance().getBoolean(SHOW_PB_LINK_IN_MY_ORDER, true);
    }

    public static boolean showPTLinkInMyOrder() {
        return PreferenceStore.instance().getBoolean(SHOW_PT_LINK_IN_MY_ORDER, true);
    }

    public static boolean showFCLinkInMyOrder() {
        return PreferenceStore.instance().getBoolean(SHOW_FC_LINK_IN_MY_ORDER, true);
    }

    public static boolean showInkLinkInMyOrder() {
        return PreferenceStore.instance().getBoolean(SHOW_INK_LINK_IN_MY_ORDER, true);
    }

    public static boolean showGiftLinkInMyOrder() {
        return PreferenceStore.instance().getBoolean(SHOW_GIFT_LINK_IN_MY_ORDER, true);
    }

    /**
     * These links fall back to per-locale defaults from LocaleUtils. The my-order variants below
     * fall back to an empty string.
     */
    public static String getGiftLink() {
        return PreferenceStore.instance().getString(GIFT_LINK, LocaleUtils.getDefaultFGLinkClassifiedByLocale());
    }

    public static String getPBLink() {
        return PreferenceStore.instance().getString(PB_LINK, LocaleUtils.getDefaultPBLinkClassifiedByLocale());
    }

    public static String getPTLink() {
        return PreferenceStore.instance().getString(PT_LINK, LocaleUtils.getDefaultPTLinkClassifiedByLocale());
    }

    public static String getFCLink() {
        return PreferenceStore.instance().getString(FC_LINK, LocaleUtils.getDefaultFCLinkClassifiedByLocale());
    }

    public static String getInkLink() {
        return PreferenceStore.instance().getString(INK_LINK, LocaleUtils.getDefaultINKLinkClassifiedByLocale());
    }

    public static String getGiftLinkInMyOrder() {
        return PreferenceStore.instance().getString(GIFT_LINK_MY_ORDER, "");
    }

    public static String getPBLinkInMyOrder() {
        return PreferenceStore.instance().getString(PB_LINK_MY_ORDER, "");
    }

    public static String getPTLinkInMyOrder() {
        return PreferenceStore.instance().getString(PT_LINK_MY_ORDER, "");
    }

    public static String getFCLinkInMyOrder() {
        return PreferenceStore.instance().getString(FC_LINK_MY_ORDER, "");
    }

    public static String getInkLinkInMyOrder() {
        return PreferenceStore.instance().getString(INK_LINK_MY_ORDER, "");
    }

    /**
     * Returns null for an empty id, an unknown id, or before any mug templates have been parsed.
     */
    public static MugTemplate getMugTemplate(String templateId) {
        if (!TextUtils.isEmpty(templateId) && mugTemplates != null && mugTemplates.size() > 0) {
            return mugTemplates.get(templateId);
        }
        return null;
    }

    /**
     * Either disable flag overrides the server switch; only when both are false does
     * CC_LUHN_TEST_ENABLED decide.
     */
    public static boolean enableCreditCardLuhnCheck() {
        boolean disableBTByLuhn = PreferenceStore.instance().getBoolean("DisableCCLuhnTest", false);
        boolean disableBTByPrefix = PreferenceStore.instance().getBoolean("DisableBraintree", false);
        if (disableBTByLuhn || disableBTByPrefix) {
            return false;
        }
        return PreferenceStore.instance().getBoolean(CC_LUHN_TEST_ENABLED, false);
    }

    public static boolean getTogglePromoCode() {
        return PreferenceStore.instance().getBoolean("toggle_promo_code", false);
    }

    public static boolean getPCUTogglePromoCode() {
        return PreferenceStore.instance().getBoolean("pcu_toggle_promo_code", false);
    }

    public static void setTogglePromoCode(int code) {
        PreferenceStore.instance().putBoolean("toggle_promo_code", code == 1);
    }

    public static void setPCUTogglePromoCode(int code) {
        PreferenceStore.instance().putBoolean("pcu_toggle_promo_code", code == 1);
    }

    public static boolean isClientFirebaseDisable() {
        return PreferenceStore.instance().getBoolean("client_firebase_disable", false);
    }

    /**
     * The value is derived, not read from the server: it is on exactly when the current price
     * table has a "3.5x4" entry. It needs printPriceTable to be assigned first.
     */
    public static void saveRetroPrintToggle() {
        boolean retroToggle = hasPrice("3.5x4");
        PreferenceStore.instance().putBoolean("retro_toggle", retroToggle);
    }

    public static boolean isRetroPrintToggledOn() {
        return PreferenceStore.instance().getBoolean("retro_toggle", false);
    }

    /**
     * Applies the switch to AmplitudeTracker right away and also stores it for isAmplitudeEnable.
     */
    public static void setAmpilitudeEnable(boolean showAmplitude) {
        AmplitudeTracker.setAmplitudeTrackOpen(showAmplitude);
        PreferenceStore.instance().putBoolean("switch_amplitude", showAmplitude);
    }

    public static boolean isAmplitudeEnable() {
        return PreferenceStore.instance().getBoolean("switch_amplitude", true);
    }

    /**
     * The stored flag is read before it is overwritten, so collection is switched off only when
     * the flag goes from enabled to disabled. A false value re-enables collection on every call.
     */
    public static void setClientFirebaseDisable(boolean isOpen) {
        if (!isClientFirebaseDisable() && isOpen) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
        }
        if (!isOpen) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
        }
        PreferenceStore.instance().putBoolean("client_firebase_disable", isOpen);
    }

    public static boolean isClientAppsFlyerDisable() {
        return PreferenceStore.instance().getBoolean("client_appsflyer_disable", false);
    }

    /**
     * True only when AppsFlyer is not disabled and the s2s flag is true, and that flag defaults to
     * true when never stored.
     */
    public static boolean isClientAppsFlyerPurchaseEventEnable() {
        return !isClientAppsFlyerDisable() && PreferenceStore.instance().getBoolean("client_appsflyer_s2s_disable", true);
    }

    /**
     * Tracking is disabled only on the transition to disabled. A later false value only updates
     * the stored flag.
     */
    public static void setClientAppsFlyerDisable(boolean isOpen) {
        if (!isClientAppsFlyerDisable() && isOpen && AppsFlyerLib.getInstance() != null) {
            AppsFlyerLib.getInstance().setDeviceTrackingDisabled(isOpen);
        }
        PreferenceStore.instance().putBoolean("client_appsflyer_disable", isOpen);
    }

    public static void setToggleEmailCheck(boolean isCheck) {
        PreferenceStore.instance().putBoolean("email_check_switch", isCheck);
    }

    public static void setShowFreePrintYourWorldIcon(boolean showIcon) {
        PreferenceStore.instance().putBoolean("show_your_world_icon", showIcon);
    }

    public static boolean isShowFreePrintYourWorldIcon() {
        return PreferenceStore.instance().getBoolean("show_your_world_icon", false);
    }

    public static boolean getToggleEmailCheck() {
        return PreferenceStore.instance().getBoolean("email_check_switch", false);
    }

    /**
     * Never enabled for the US locale, whatever the stored switch says.
     */
    public static boolean is3DSEnabled() {
        return !LocaleUtils.isUS() && PreferenceStore.instance().getBoolean("switch_3ds", false);
    }

    public static void set3DSEnabled(boolean newValue) {
        PreferenceStore.instance().putBoolean("switch_3ds", newValue);
    }

    /**
     * The opposite locale rule from 3DS: only the US locale can enable it.
     */
    public static boolean isTeresaEnabled() {
        return LocaleUtils.isUS() && PreferenceStore.instance().getBoolean("teresa_select_size_po_switch", false);
    }

    private static void setTeresaSelectSizePoSwitch(boolean newValue) {
        PreferenceStore.instance().putBoolean("teresa_select_size_po_switch", newValue);
    }

    public static String getOrderAov() {
        return orderAov;
    }

    /**
     * An empty or null URL removes the key, so getTeresaOverlayUrl then returns its empty default.
     */
    private static void setTeresaSelectSizePoUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            PreferenceStore.instance().remove("teresa_select_size_po_url");
        } else {
            PreferenceStore.instance().putString("teresa_select_size_po_url", urlString);
        }
    }

    public static String getTeresaOverlayUrl() {
        return PreferenceStore.instance().getString("teresa_select_size_po_url", "");
    }

    /**
     * Holds one drawer entry and is filled by loadFromJson. isFreePCUItem is never read from JSON
     * and stays false unless a caller sets it.
     */
    public static class DrawerItem {
        private String iconColor;
        private String icon_url_new;
        private String icon_url_tapped;
        private String id;
        private String target_url;
        private String text;
        private String textColor;
        private String type;
        private boolean isFreePCUItem = false;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIcon_url_new() {
            return icon_url_new;
        }

        public void setIcon_url_new(String icon_url_new) {
            this.icon_url_new = icon_url_new;
        }

        public String getIcon_url_tapped() {
            return icon_url_tapped;
        }

        public void setIcon_url_tapped(String icon_url_tapped) {
            this.icon_url_tapped = icon_url_tapped;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTarget_url() {
            return target_url;
        }

        public void setTarget_url(String target_url) {
            this.target_url = target_url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTextColor() {
            return textColor;
        }

        public void setTextColor(String textColor) {
            this.textColor = textColor;
        }

        public String getIconColor() {
            return iconColor;
        }

        public void setIconColor(String iconColor) {
            this.iconColor = iconColor;
        }

        public boolean isFreePCUItem() {
            return isFreePCUItem;
        }

        public void setFreePCUItem(boolean isFreePCUItem) {
            this.isFreePCUItem = isFreePCUItem;
        }

        /**
         * optString yields an empty string for missing id, type, icon, text and target fields. The
         * two colors stay null unless the JSON gives a non-empty value.
         */
        public static DrawerItem loadFromJson(JSONObject itemObj) {
            DrawerItem item = new DrawerItem();
            item.setId(itemObj.optString("id"));
            item.setType(itemObj.optString("type"));
            item.setIcon_url_new(itemObj.optString("icon_url_new"));
            item.setIcon_url_tapped(itemObj.optString("icon_url_tapped"));
            item.setText(itemObj.optString("text"));
            item.setTarget_url(itemObj.optString("target_url"));
            String textColor = itemObj.optString("text_color");
            if (!TextUtils.isEmpty(textColor)) {
                item.setTextColor(textColor);
            }
            String iconColor = itemObj.optString("icon_color");
            if (!TextUtils.isEmpty(iconColor)) {
                item.setIconColor(iconColor);
            }
            return item;
        }
    }

    /**
     * Each value selects one part of a shippingEstimates range in getShippingDay: Min takes the
     * part before the dash and Max the part after it. The last value reads the single number
     * elv_extra_days.
     */
    public enum ShippingDayType {
        FBYShippingDayStdMin,
        FBYShippingDayStdMax,
        FBYShippingDayExpMin,
        FBYShippingDayExpMax,
        FBYShippingDayElvStdMin,
        FBYShippingDayElvStdMax,
        FBYShippingDayElvExpMin,
        FBYShippingDayElvExpMax,
        FBYShippingDayElvExtraDay
    }
}
