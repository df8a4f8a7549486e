/*
 * Keeps the app's record of incoming deep links and acts on it. A link arrives through
 * openDeepLink, openDeepLinkWithParams or openFromIntent. urlGetParameters splits it into query
 * parameters, and processDeepLinkParams turns those into a DeepLinkItem holding a promo code,
 * overlay URL, jump target and flags. That item replaces the stored list, which saveDeepLinks
 * writes to PreferenceStore and loadState reads back in the constructor. Most getters read the
 * first unapplied item through getCurrentDeepLink. Screens later open the linked page through
 * navigateToJumpTarget, presentUpsellPage or handleJallatorUrl, while attribution helpers rank ad
 * partners and keep UTM, promo and overlay expiry times in preferences.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorManager;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.products.ProductParser;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through sharedController, which creates a single instance on first use. The constructor
 * restores branch attribution, the referral code, invite data and the saved item list from
 * PreferenceStore through loadState.
 */
public class DeepLinkManager {
    private static final String TAG = "c";
    private static DeepLinkManager sharedInstance;

    /**
     * Promo code that markPromoApplied looks for among the stored items. Inside this class it is
     * only ever reset to an empty string, by clearAll, so callers assign the code here before
     * calling markPromoApplied.
     */
    public String pendingPromoCode;
    /**
     * Filled from a "referral" link parameter through setReferralCode and read back from
     * REFERRAL_KEY in loadState. saveDeepLinks writes it only when it is non-empty, so blanking
     * the field does not erase the stored copy; clearAll removes that copy.
     */
    public String referralCode = "";

    /**
     * JSON built by processDeepLinkParams from the products, banner and background parameters,
     * plus "default", "from" and "cart_upsells" when available. presentUpsellPage passes its
     * string form to LoadingActivity and then sets it to null.
     */
    public JSONObject upsellParams;
    /**
     * Value of the most recent "pcu" parameter. A later link without "pcu" leaves it unchanged, so
     * it keeps steering the upsell routing in processDeepLinkParams and presentUpsellPage until
     * presentUpsellPage sets it to null.
     */
    public String upsellProduct = "";

    /**
     * In-memory copies of INVITE_CODE_KEY and INVITE_URL_KEY. getInviteCode and getInviteUrl
     * overwrite them from preferences on every call, so the preference values win over anything
     * assigned here directly.
     */
    public String inviteCode = "";
    public String inviteUrl = "";

    // Partners in ascending priority; a partner may only override one that is not later in this list.
    private static final List<String> attributionPriority =
            Arrays.asList("empty",
                    "Branch", "Branch_Facebook",
                    "Appsflyer",
                    "AppsFlyer_Facebook",
                    "Facebook");

    // from branch.
    public Long lastBranchClickTimestamp = 0L;
    /**
     * The "~advertising_partner_name" of the last Branch link that was accepted, persisted under
     * "last_branch_partner" beside the click timestamp. When this value or the incoming partner is
     * "Facebook", processDeepLinkParams skips the click-time ordering check. clearAttribution
     * resets both values.
     */
    public String lastBranchPartner;

    /**
     * Values stored in DeepLinkItem.type and persisted as plain ints under PROMO_TYPE_KEY, so
     * renumbering them changes the meaning of items saved earlier. A new DeepLinkItem starts at 0,
     * which matches none of them; TYPE_NONE is used only by getJumpType when there is no current
     * item and by loadState when the key is missing.
     */
    public static int TYPE_NONE = 1;
    public static int TYPE_ORDER_HISTORY = 2;
    public static int TYPE_SIGN_UP = 3;
    public static int TYPE_SIGN_IN = 4;
    public static int TYPE_SHOPPING_CART = 5;
    public static int TYPE_INVITE_AND_EARN = 6;
    public static int TYPE_CONTACT_US = 7;
    public static int TYPE_OVERLAY = 8;
    public static int TYPE_MYDEALS = 9;
    public static int TYPE_EARN_BONUS_PRINTS = 10;
    public static int TYPE_ACCOUNT_SETTINGS = 11;
    public static int TYPE_SELECT_PHOTO = 12;

    /**
     * These literals are the field names inside the saved JSON array and the preference keys
     * beside it. Stored data is read back under the same spellings, so editing any of them leaves
     * values saved earlier unread.
     */
    private static String PROMO_DATA_KEY = "kDeepLink_PromoCode_Data";
    public static String PROMO_URL_KEY = "kDeepLink_PromoCode_Url";
    public static String PROMO_TYPE_KEY = "kDeepLink_PromoCode_Type";
    public static String PROMO_BODY_KEY = "kDeepLink_PromoCode_Body";
    public static String PROMO_APPLIED_KEY = "kDeelLink_PromoCode_Applied";
    public static String REFERRAL_KEY = "kDeepLink_Referral";
    public static String OVERLAY_URL_KEY = "kDeelLink_Overlay_Url";
    public static String OVERRIDE_NEW_USER_KEY = "kDeelLink_OverrideNewUser";
    public static String USER_SOURCE_KEY = "kDeelLink_User_Source";
    public static String INVITE_CODE_KEY = "kDeelLink_Invite_Code";
    public static String INVITE_URL_KEY = "kDeelLink_Invite_URL";
    public static String JUMPED_KEY = "kDeelLink_Jumped";
    public static String BIRTHDAY_KEY = "kDeepLink_Birthday";
    public static String FROM_KEY = "kDeelLink_From";
    public static String TERESA_KEY = "kDeepLinkTeresa";
    public static String PRODUCTS_KEY = "kDeelLink_Products";

    /**
     * Set to true when a campaign key such as "mcrib_canvas" arrives with the value "new_user" or
     * "returning_user". Nothing in this class sets it back to false.
     */
    public static boolean mcRibDeeplinkActive = false;

    private static boolean resetFlag = false;

    /**
     * One parsed link. As an inner, non-static class it can only be created through a
     * DeepLinkManager instance. The applied flag controls visibility: getCurrentDeepLink skips
     * applied items, so every getter that goes through it ignores them.
     */
    public class DeepLinkItem {
        public String url; // the origin deeplink url.
        public String promoCode;
        public int type;
        /**
         * Text after the first "|" of a "jump" value. For example, "mydeals|summer" sets type to
         * TYPE_MYDEALS and subPage to "summer"; a value without "|" leaves it null.
         */
        public String subPage;
        public boolean applied;
        public String overlayUrl;
        /**
         * True only when the "override_newuser" parameter is exactly "1". isReadyToShow then also
         * waits for PromoOverlayManager to report loaded and ready.
         */
        public boolean overrideNewUser;
        public String userSource;
        /**
         * Set by markJumped on the current item. It reaches preferences only when saveDeepLinks
         * next runs.
         */
        public boolean jumped = false;
        public boolean birthday = false;
        public boolean teresa = false;
        public String from;
        /**
         * Raw "products" parameter text. The parsed list goes into upsellParams instead.
         */
        public String products;

        /**
         * Only the five string fields count. Flags and type are ignored, and an item carrying
         * nothing but a promo code, as applyPoDeepLink builds, is not empty.
         */
        public boolean isEmptyItem() {
            return (TextUtils.isEmpty(url) &&
                    TextUtils.isEmpty(promoCode) &&
                    TextUtils.isEmpty(subPage) &&
                    TextUtils.isEmpty(overlayUrl) &&
                    TextUtils.isEmpty(userSource));
        }
    }

    /**
     * Creates the instance lazily on first call, which runs loadState. Later calls return that
     * same instance.
     */
    public static DeepLinkManager sharedController() {
        if (sharedInstance == null) {
            sharedInstance = new DeepLinkManager();
        }
        return sharedInstance;
    }

    /**
     * Replaced wholesale by a one-item list in processDeepLinkParams, applyPoDeepLink and
     * handleJallatorUrl. A list with more entries can only come back from preferences through
     * loadState.
     */
    private List<DeepLinkItem> deepLinks = new ArrayList<>();

    public DeepLinkManager() {
        loadState();
    }

    /**
     * Re-reads the preference on each call. When the key is missing, the field is reset to ""
     * instead of keeping an in-memory value.
     */
    public String getInviteCode() {
        if (PreferenceStore.instance().contains(INVITE_CODE_KEY)) {
            inviteCode = PreferenceStore.instance().getString(INVITE_CODE_KEY, "");
        } else {
            inviteCode = "";
        }
        return inviteCode;
    }

    /**
     * Null or empty input is ignored, so this cannot clear the code; clearInvite does that. A
     * non-empty value is stored in memory and in preferences at once.
     */
    public void setInviteCode(String inviteCode) {
        if (!TextUtils.isEmpty(inviteCode)) {
            this.inviteCode = inviteCode;

            if (!TextUtils.isEmpty(this.inviteCode)) {
                PreferenceStore.instance().putString(INVITE_CODE_KEY, this.inviteCode);
            }
        }
    }

    /**
     * Clears both invite values in memory and in preferences. After this, the getters return ""
     * until a new "friend" link arrives.
     */
    public void clearInvite() {
        inviteCode = "";
        inviteUrl = "";
        PreferenceStore.instance().remove(INVITE_CODE_KEY);
        PreferenceStore.instance().remove(INVITE_URL_KEY);
    }

    /**
     * Same pattern as getInviteCode: the preference value wins, and a missing key gives "".
     */
    public String getInviteUrl() {
        if (PreferenceStore.instance().contains(INVITE_URL_KEY)) {
            inviteUrl = PreferenceStore.instance().getString(INVITE_URL_KEY, "");
        } else {
            inviteUrl = "";
        }
        return inviteUrl;
    }

    /**
     * Ignores null or empty input. Otherwise the URL is written to memory and to preferences
     * together.
     */
    public void setInviteUrl(String inviteUrl) {
        if (!TextUtils.isEmpty(inviteUrl)) {
            this.inviteUrl = inviteUrl;

            if (!TextUtils.isEmpty(this.inviteUrl)) {
                PreferenceStore.instance().putString(INVITE_URL_KEY, this.inviteUrl);
            }
        }
    }

    /**
     * Checks expiry first, so once "promo_expiry" has passed every item reports "" without being
     * removed. Otherwise the current item's code is returned, which is null for a new item whose
     * link had no "promo" parameter and "" for such an item after a reload, since optString turns
     * missing fields into "".
     */
    public String getPromoCode() {
        // 如果promocode 过期，返回""
        if (isPromoExpired()) {
            return "";
        }

        String promoCode = "";
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            promoCode = item.promoCode;
        }

        return promoCode;
    }

    /**
     * Reports the URL whatever the overlay expiry. shouldShowOverlay is the variant that checks
     * expiry.
     */
    public String getOverlayUrl() {
        String overlayUrl = "";
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            overlayUrl = item.overlayUrl;
        }
        return overlayUrl;
    }

    /**
     * False when there is no current item.
     */
    public boolean isOverrideNewUser() {
        boolean isOverride = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            isOverride = item.overrideNewUser;
        }
        return isOverride;
    }

    /**
     * Null when there is no current item. processDeepLinkParams calls
     * PurpleRainApp.deviceRegisterAndGetPromo when this is non-empty after storing a link.
     */
    public String getUserSource() {
        String userSource = null;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            userSource = item.userSource;
        }
        return userSource;
    }

    /**
     * For example, "to_deeplink_spring" gives true. An expired promo reads as "" through
     * getPromoCode and so gives false.
     */
    public boolean isToDeeplinkPromo() {
        boolean isToDeeplinkPromo = false;
        String promo = getPromoCode();
        if (!TextUtils.isEmpty(promo)) {
            if (promo.startsWith("to_deeplink_")) {
                isToDeeplinkPromo = true;
            }
        }
        return isToDeeplinkPromo;
    }

    public String getReferralCode() {
        return referralCode;
    }

    /**
     * True when the current item has a non-empty promo code that has not expired. applyPoDeepLink
     * uses it to refuse to overwrite such a code.
     */
    public boolean hasActivePromo() {
        return hasPromoCode(0);
    }

    /**
     * Marks every item holding the pending code, not just the current one. A null pendingPromoCode
     * matches nothing, because equals(null) is false.
     */
    public void markPromoApplied() {
        String promoCode = pendingPromoCode;
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkItem item = deepLinks.get(i);
            if (item.promoCode != null && item.promoCode.equals(promoCode)) {
                item.applied = true;
            }
        }
    }

    /**
     * This method and the six hasFrom methods after it all return true exactly when the current
     * item has a non-empty "from" value. None of them looks at what that value contains.
     */
    public boolean hasFromValue() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromUser() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromPartner() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromOrigin() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromCampaign() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromSender() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    public boolean hasFromTag() {
        boolean hasFrom = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            hasFrom = !TextUtils.isEmpty(item.from);
        }
        return hasFrom;
    }

    /**
     * Null when there is no current item or the link had no "products" value; "" for items
     * reloaded by loadState.
     */
    public String getProducts() {
        String products = null;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            products = item.products;
        }
        return products;
    }

    /**
     * Changes the flag in memory only. It persists on the next saveDeepLinks.
     */
    public void markJumped() {
        // 标记当前的deeplink已经跳转过。
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            item.jumped = true;
        }
    }

    /**
     * False when there is no current item, including after markAllApplied.
     */
    public boolean isJumped() {
        boolean jumped = false;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            jumped = item.jumped;
        }
        return jumped;
    }

    /**
     * After this, getCurrentDeepLink returns null, so the getters fall back to their defaults.
     * clearAttribution also drops the stored ad partner, so the next link from any partner passes
     * isSourceAllowed. The applied flags reach preferences only on the next saveDeepLinks.
     */
    public void markAllApplied() {
        for (int i = 0; deepLinks != null && i < deepLinks.size(); i++) {
            DeepLinkItem item = deepLinks.get(i);
            item.applied = true;
        }
        clearAttribution();
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Serializes every item, applied or not, into one JSON array under PROMO_DATA_KEY. In
     * org.json, put with a null value removes the key, so null fields such as the url of a
     * promo-only item are left out and come back as "" in loadState.
     */
    public void saveDeepLinks() {
        try {
            JSONArray linksArray = new JSONArray();

            for (int i = 0; i < deepLinks.size(); i++) {
                DeepLinkItem item = deepLinks.get(i);
                JSONObject obj = new JSONObject();
                obj.put(PROMO_URL_KEY, item.url);

                obj.put(PROMO_TYPE_KEY, item.type);
                obj.put(PROMO_BODY_KEY, item.promoCode);
                obj.put(PROMO_APPLIED_KEY, item.applied);
                obj.put(OVERLAY_URL_KEY, item.overlayUrl);
                obj.put(OVERRIDE_NEW_USER_KEY, item.overrideNewUser);
                obj.put(USER_SOURCE_KEY, item.userSource);
                obj.put(JUMPED_KEY, item.jumped);
                obj.put(BIRTHDAY_KEY, item.birthday);
                obj.put(FROM_KEY, item.from);
                obj.put(TERESA_KEY, item.teresa);
                obj.put(PRODUCTS_KEY, item.products);
                linksArray.put(obj);
            }

            String json = linksArray.toString();
            PreferenceStore.instance().putString(PROMO_DATA_KEY, json);
            // Referral and invite values are written only when non-empty. An emptied field
            // therefore leaves the earlier stored value in place; clearAll and clearInvite remove
            // those keys.
            if (!TextUtils.isEmpty(referralCode)) {
                PreferenceStore.instance().putString(REFERRAL_KEY, referralCode);
            }

            if (!TextUtils.isEmpty(inviteCode)) {
                PreferenceStore.instance().putString(INVITE_CODE_KEY, inviteCode);
            }

            if (!TextUtils.isEmpty(inviteUrl)) {
                PreferenceStore.instance().putString(INVITE_URL_KEY, inviteUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the constructor, after the field initializers, so deepLinks is already an empty
     * list here. The list is replaced only after every entry has parsed. An exception, for example
     * an array entry that is not an object, keeps the empty list while branch and referral values
     * already read stay set.
     */
    private void loadState() {
        try {
            lastBranchClickTimestamp = PreferenceStore.instance().getLong("last_branch_click_timestamp", 0L);
            lastBranchPartner = PreferenceStore.instance().getString("last_branch_partner", "");
            referralCode = PreferenceStore.instance().getString(REFERRAL_KEY, "");
            String json = PreferenceStore.instance().getString(PROMO_DATA_KEY, null);
            if (json == null || json.isEmpty()) {
                // do nothing.
            } else {
                List<DeepLinkItem> list = new ArrayList<>();
                JSONArray linksArray = new JSONArray(json);
                for (int i = 0; i < linksArray.length(); i++) {
                    DeepLinkItem item = new DeepLinkItem();
                    JSONObject jsonItem = (JSONObject) linksArray.get(i);
                    item.url = jsonItem.optString(PROMO_URL_KEY);
                    // Missing fields default to "" for strings, false for flags and TYPE_NONE for
                    // the type.
                    item.type = jsonItem.optInt(PROMO_TYPE_KEY, TYPE_NONE);
                    item.promoCode = jsonItem.optString(PROMO_BODY_KEY);
                    item.applied = jsonItem.optBoolean(PROMO_APPLIED_KEY);
                    item.overlayUrl = jsonItem.optString(OVERLAY_URL_KEY);
                    item.overrideNewUser = jsonItem.optBoolean(OVERRIDE_NEW_USER_KEY);
                    item.userSource = jsonItem.optString(USER_SOURCE_KEY);
                    item.jumped = jsonItem.optBoolean(JUMPED_KEY);
                    item.birthday = jsonItem.optBoolean(BIRTHDAY_KEY);
                    item.from = jsonItem.optString(FROM_KEY);
                    item.products = jsonItem.optString(PRODUCTS_KEY);
                    item.teresa = JsonUtils.optBoolean(jsonItem, TERESA_KEY, false);
                    list.add(item);
                }

                // Invite values are restored only when saved link data exists. Otherwise the
                // fields keep their "" initial values until the getters read preferences.
                inviteCode = PreferenceStore.instance().getString(INVITE_CODE_KEY, "");
                inviteUrl = PreferenceStore.instance().getString(INVITE_URL_KEY, "");
                deepLinks = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the item list, the stored link data, the referral key, the launched-overlay history,
     * the promo expiry and the pending code, and resets McActivityManager. UTM attribution, invite
     * data and "overlay_expiry" are left alone; shouldShowOverlay removes "overlay_expiry" itself
     * before calling this.
     */
    public void clearAll() {
        if (deepLinks != null) {
            deepLinks.clear();
        }

        PreferenceStore.instance().remove(PROMO_DATA_KEY);
        PreferenceStore.instance().remove(REFERRAL_KEY);
        PreferenceStore.instance().remove("lauchedoverlayurl_history");
        PreferenceStore.instance().remove("promo_expiry");
        pendingPromoCode = "";
        McActivityManager.getInstance().reset();
    }

    /**
     * Stores a promo-only link unless an active promo already exists. For example, with an
     * unexpired current code "SAVE10", a call with "P2" logs and sends an "Unapplied" event naming
     * both codes and returns false. With no active code, "P2" becomes the only stored item, is
     * saved, and an "Applied" event is sent.
     */
    public boolean applyPoDeepLink(String promo) {
        Long oneDay = 1L;
        if (hasActivePromo()) {
            Logger.d("PO_DEEPLINK", "Unapplied-" + getPromoCode());
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Unapplied",
                    UrlConfig.getInstallID() + ": exist deeplink " + getPromoCode()
                            + "; PO deeplink " + promo, oneDay);
            return false;
        } else {
            DeepLinkItem item = new DeepLinkItem();
            item.promoCode = promo;
            item.applied = false;
            List<DeepLinkItem> deepLinks = new ArrayList<>();
            deepLinks.add(item);
            this.deepLinks = deepLinks;
            saveDeepLinks();
            Logger.d("PO_DEEPLINK", "Applied-" + promo);
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Applied",
                    UrlConfig.getInstallID() + ": PO deeplink " + promo, oneDay);
            return true;
        }
    }

    /**
     * Merges linkParam into the URL, then handles the merged form. The merged URL is returned
     * whether or not a link was stored.
     */
    public String openDeepLinkWithParams(String deeplinkUrl, JSONObject linkParam, DeepLinkSource source) {
        String urlWithParams = getCombineUrl(deeplinkUrl, linkParam);
        processDeepLinkParams(urlWithParams, urlGetParameters(urlWithParams), source);
        return urlWithParams;
    }

    public static String getCombineUrl(String url, JSONObject linkParam) {
        StringBuffer sBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(url)) {
            sBuffer.append(url);
        }

        if ((linkParam != null) && (linkParam.length() > 0)) {
            Iterator<String> keys = linkParam.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = linkParam.optString(key);

                if (!TextUtils.isEmpty(value)) {
                    String encrString = null;
                    try {
                        encrString = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        encrString = value;
                        e.printStackTrace();
                    }

                    if (!key.equals("kDeepLinkUrl") && !key.equals("af_dp")) {
                        // use "&" once the combined url already has a query part
                        if (sBuffer.indexOf("?") >= 0) {
                            sBuffer.append(String.format("&%1$s=%2$s", key, encrString));
                        } else {
                            sBuffer.append(String.format("?%1$s=%2$s", key, encrString));
                        }
                    }

                    try {
                        String decodedURL = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sBuffer.toString();
    }

    /**
     * Null or empty links return false before anything, including analytics, is touched.
     */
    public boolean openDeepLink(String deeplinkUrl, DeepLinkSource source) {
        boolean ret = false;
        if (deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
            HashMap<String, String> params = urlGetParameters(deeplinkUrl);
            ret = processDeepLinkParams(deeplinkUrl, params, source);
        }
        return ret;
    }

    /**
     * Parses one link into a DeepLinkItem and, if accepted, makes it the only stored item.
     * Rejection happens at several steps, each returning before anything is stored: no parameters,
     * no recognised key, a lower-priority ad partner, an older Branch click, or an overlay URL on
     * a disallowed domain. Accepted links also drive upsell setup, promo and overlay expiry, UTM
     * attribution and the overlay broadcast.
     */
    private boolean processDeepLinkParams(String deeplinkUrl, HashMap<String, String> params, final DeepLinkSource source) {
        JSONObject launchOptionsAdsJson = new JSONObject();
        try {
            launchOptionsAdsJson.put("DeepLink", deeplinkUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before the parameter check, so every link reaching this method is recorded in the
        // Amplitude "Ads" launch property, including links that are later rejected.
        AmplitudeTracker.updateLaunchOptionsProperty("Ads", launchOptionsAdsJson);

        if (params == null || params.size() == 0) {
            return false;
        }

        List<DeepLinkItem> deepLinks = new ArrayList<>();
        DeepLinkItem item = new DeepLinkItem();
        item.url = deeplinkUrl;
        boolean hasParams = false;
        // Read before the loop because it is needed after it, both for the partner label and for
        // the Branch ordering check.
        final String partner = params.get("~advertising_partner_name");

        JSONObject deeplinkObj = null;

        // Keys are matched ignoring case, in HashMap order. When two keys set the same field, such
        // as "overlay_url" and "jump" both setting type, the one visited last decides. Any matched
        // key sets hasParams, even when its value is empty and nothing else is stored.
        for (String key : params.keySet()) {
            if (key.compareToIgnoreCase("promo") == 0) {
                item.promoCode = params.get(key);
                item.applied = false;
                hasParams = true;
            } else if (key.compareToIgnoreCase("ten_photo_overlay") == 0) {
                // The value is never null here, because urlGetParameters stores only split pieces.
                // Only "1", in any case, turns the reminder on.
                Price.setRemind10PhotosDeeplink(params.get(key).equalsIgnoreCase("1"));
                hasParams = true;
            } else if (key.compareToIgnoreCase("referral") == 0) {
                setReferralCode(params.get(key));
                hasParams = true;
            } else if (key.compareToIgnoreCase("mcrib_canvas") == 0
                    || key.compareToIgnoreCase("deluxe_canvas") == 0
                    || key.compareToIgnoreCase("shamrock_mug") == 0
                    || key.compareToIgnoreCase("mcblanket") == 0
                    || key.compareToIgnoreCase("mcmask") == 0
                    || key.compareToIgnoreCase("mcdreamy") == 0) {
                // Any value counts as a recognised parameter, but only "new_user" or
                // "returning_user" has effects. It cancels the home animation, raises
                // mcRibDeeplinkActive, records the link as the pending source in memory and in
                // "mcrib_canvas_deeplink", and asks MergeApiClient to fetch the "ab" and
                // "activity" data again.
                String abCase = params.get(key);
                if (!TextUtils.isEmpty(abCase)
                        && (abCase.equalsIgnoreCase("new_user")
                        || abCase.equalsIgnoreCase("returning_user"))) {
                    HomeAnimatorManager.getInstance().cancelAnimation();
                    mcRibDeeplinkActive = true;

                    McActivityManager.pendingSource = deeplinkUrl;
                    PreferenceStore.instance().putString("mcrib_canvas_deeplink", deeplinkUrl);

                    // re-request the merged data.
                    List<String> filters = new ArrayList<>();
                    filters.add("ab");
                    filters.add("activity");
                    MergeApiClient.getInstance().fetchMergedData(false, false, filters, null);
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("from") == 0) {
                // An empty value leaves item.from null but still counts as recognised.
                String from = params.get(key);
                if (!TextUtils.isEmpty(from)) {
                    item.from = from;
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("pcu") == 0) {
                upsellProduct = params.get(key);
                hasParams = true;
            } else if (key.compareToIgnoreCase("products") == 0) {
                String products = params.get(key);
                if (!TextUtils.isEmpty(products)) {
                    item.products = products;
                }

                // Each name from ProductParser goes into a JSON array under "products".
                // deeplinkObj is created on demand, so upsellParams is set only for links carrying
                // products, banner or background.
                JSONArray jsonArray = new JSONArray();
                for (String product : ProductParser.parseProducts(products)) {
                    jsonArray.put(product);
                }

                if (deeplinkObj == null) {
                    deeplinkObj = new JSONObject();
                }

                try {
                    deeplinkObj.put("products", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hasParams = true;
            } else if (key.compareToIgnoreCase("banner") == 0) {
                String banner = params.get(key);

                try {
                    if (deeplinkObj == null) {
                        deeplinkObj = new JSONObject();
                    }

                    // Everything up to and including the marker is replaced by
                    // UrlConfig.urlServer(). For example, "x{api-domain}/img/b%@.png" becomes
                    // urlServer() + "/img/b%@.png"; text before the marker is dropped.
                    if(banner.contains("{api-domain}")) {
                        String first = "{api-domain}";
                        int start = banner.indexOf(first) + first.length();
                        String last = banner.substring(start);
                        banner = UrlConfig.urlServer() + last;
                    }
                    if(banner.contains("{platform}")) {
                        banner = banner.replace("{platform}", "android");
                    }

                    // Two variants are only preloaded: on a PAD_3x4 device, "b_ipad.png" and
                    // "b_welcome_ipad.png". The banner stored in deeplinkObj keeps its "%@"
                    // marker. Device types other than PAD_3x4 and PHONE_1x2 use "" and "_welcome".
                    if (banner.contains("%@")) {
                        String deviceSuffix = "";
                        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                            case PAD_3x4: {
                                deviceSuffix = "_ipad";
                            }
                            break;
                            case PHONE_1x2: {
                                deviceSuffix = "_aspect_ratio_2";
                            }
                            break;
                            default: {
                                deviceSuffix = "";
                            }
                            break;
                        }

                        String welcomeSuffix = "";
                        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                            case PAD_3x4: {
                                welcomeSuffix = "_welcome_ipad";
                            }
                            break;
                            case PHONE_1x2: {
                                welcomeSuffix = "_welcome_aspect_ratio_2";
                            }
                            break;
                            default: {
                                welcomeSuffix = "_welcome";
                            }
                            break;
                        }

                        JSONArray picUrls = new JSONArray();
                        picUrls.put(banner.replace("%@", deviceSuffix));
                        picUrls.put(banner.replace("%@", welcomeSuffix));

                        ImageLoader.getInstance().preload(picUrls);
                    }

                    deeplinkObj.put("banner", banner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("background") == 0) {
                String background = params.get(key);

                try {
                    if (deeplinkObj == null) {
                        deeplinkObj = new JSONObject();
                    }

                    // Unlike banner, the stored background has "%@" replaced by the device suffix,
                    // only one URL is preloaded, and the "{api-domain}" and "{platform}" markers
                    // are not handled.
                    if (background.contains("%@")) {
                        String deviceSuffix = "";
                        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                            case PAD_3x4: {
                                deviceSuffix = "_ipad";
                            }
                            break;
                            case PHONE_1x2: {
                                deviceSuffix = "_aspect_ratio_2";
                            }
                            break;
                            default: {
                                deviceSuffix = "";
                            }
                            break;
                        }

                        JSONArray picUrls = new JSONArray();
                        background = background.replace("%@", deviceSuffix);
                        picUrls.put(background);

                        ImageLoader.getInstance().preload(picUrls);
                    }

                    deeplinkObj.put("background", background);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                // The overlay URL is checked against allowed domains only after the loop, where a
                // disallowed domain rejects the whole link.
                item.type = TYPE_OVERLAY;
                item.overlayUrl = params.get(key);
                hasParams = true;
            } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                item.type = TYPE_OVERLAY;
                // Sets TYPE_OVERLAY even when the value is not "1", so the key alone changes the
                // jump type.
                String paramValue = params.get(key);
                item.overrideNewUser = paramValue.equals("1");
                hasParams = true;
            } else if (key.compareToIgnoreCase("user_source") == 0) {
                item.userSource = params.get(key);
                hasParams = true;
            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signup")) {
                // The jump branches test the value with contains, in this order: signup, signin,
                // shoppingcart, orderhistory, invite_and_earn, earn_bonus_prints, contact_us,
                // mydeals, account_settings, select_photo. The first match wins. A "jump" value
                // matching none of them falls through every branch and is not counted as
                // recognised.
                item.type = TYPE_SIGN_UP;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signin")) {
                item.type = TYPE_SIGN_IN;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("shoppingcart")) {
                item.type = TYPE_SHOPPING_CART;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("orderhistory")) {
                item.type = TYPE_ORDER_HISTORY;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("invite_and_earn")) {
                item.type = TYPE_INVITE_AND_EARN;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("earn_bonus_prints")) {
                item.type = TYPE_EARN_BONUS_PRINTS;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("contact_us")) {
                item.type = TYPE_CONTACT_US;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("mydeals")) {
                item.type = TYPE_MYDEALS;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("account_settings")) {
                item.type = TYPE_ACCOUNT_SETTINGS;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("select_photo")) {
                item.type = DeepLinkManager.TYPE_SELECT_PHOTO;
                String jumpInfo = params.get(key);
                String[] jumpArray = jumpInfo.split("\\|");
                if (jumpArray.length > 1) {
                    item.subPage = jumpArray[1];
                }
                hasParams = true;
            } else if (key.equalsIgnoreCase("friend")) {
                // Stores the friend value as the invite code and the whole link as the invite URL,
                // both persisted at once by the setters.
                String friend = params.get(key);
                if (!TextUtils.isEmpty(friend)) {
                    this.setInviteCode(friend);
                    this.setInviteUrl(deeplinkUrl);
                }
                hasParams = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                hasParams = true;
            } else if (key.equalsIgnoreCase("source")) {
                // record if the source is birthday
                if ("birthday".equalsIgnoreCase(params.get(key))) {
                    item.birthday = true;
                }
                hasParams = true;
            } else if ("teresa".equalsIgnoreCase(key)) {
                String v = params.get(key);
                item.teresa = "1".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
                hasParams = true;
            }
        }

        // A link whose keys are all unrecognised leaves every stored state unchanged, apart from
        // the earlier Amplitude update and any campaign-key side effects.
        if (!hasParams) {
            // there is no any JALLATOR parameters. just EXIT.
            return false;
        }

        // Maps the source to one of the labels in attributionPriority. For example, BRANCH with
        // partner "facebook" gives "Branch_Facebook", APPSFLYER with media_source "Facebook Ads"
        // gives "AppsFlyer_Facebook" because the test lowercases, and PUSH or OTHERS give "empty".
        String lastPartner = "empty";
        if (DeepLinkSource.FACEBOOK == source) {
            lastPartner = "Facebook";
        } else if (DeepLinkSource.BRANCH == source) {
            if (!TextUtils.isEmpty(partner) && partner.equalsIgnoreCase("Facebook")) {
                lastPartner = "Branch_Facebook";
            } else {
                lastPartner = "Branch";
            }
        } else if (DeepLinkSource.APPSFLYER == source) {
            if ((!TextUtils.isEmpty(params.get("campaign")) && params.get("campaign").toLowerCase().contains("facebook"))
                    || (!TextUtils.isEmpty(params.get("media_source")) && params.get("media_source").toLowerCase().contains("facebook"))) {
                lastPartner = "AppsFlyer_Facebook";
            } else {
                lastPartner = "Appsflyer";
            }
        }

        // For example, when the stored last partner is "Facebook" (rank 5) and this link is
        // "Branch" (rank 1), the link is dropped before anything is stored.
        if (!isSourceAllowed(lastPartner, source)) {
            return false;
        }

        // The click ordering check runs only when neither the incoming nor the last Branch partner
        // is Facebook and "+click_timestamp" is present. For example, a stored 1700 rejects an
        // incoming 1650 and accepts 1800, which is then saved. A value that does not parse counts
        // as 0, so it is rejected once any positive timestamp is stored.
        if (DeepLinkSource.BRANCH == source) {
            // 当有facebook partner的时候不检查时间戳。
            // 当没有facebook时，保证branch click时间戳递增。
            if ((!TextUtils.isEmpty(partner) && partner.equalsIgnoreCase("Facebook"))    // 当前覆盖的partner是Facebook
                    || (!TextUtils.isEmpty(lastBranchPartner) && lastBranchPartner.equalsIgnoreCase("Facebook"))   // 上一次覆盖的是Facebook
                    || !params.containsKey("+click_timestamp")) {
                // ignore if there is a facebook partner or no click timestamp.

            } else {
                Long lastClickTimestamp = 0L;
                try {
                    lastClickTimestamp = Long.parseLong(params.get("+click_timestamp"));
                } catch (NumberFormatException e) {
                    // do nothing.
                }

                if (lastClickTimestamp < lastBranchClickTimestamp) {
                    return false;
                }

                lastBranchClickTimestamp = lastClickTimestamp;
                PreferenceStore.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);
            }

            // The partner is saved on every accepted Branch link, including when it is null.
            lastBranchPartner = partner;
            PreferenceStore.instance().putString("last_branch_partner", lastBranchPartner);
        }

        // Rejects the whole link and sends a tracking event, so neither the item nor its promo is
        // stored.
        if (!TextUtils.isEmpty(item.overlayUrl) && !DeviceUtils.isOverlayUrlValidDomain(item.overlayUrl)) {
            try {
                TrackerHelper
                        .sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink"
                                        + " not support!",
                                "url=" + item.overlayUrl + ", " + UrlConfig.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        if (!TextUtils.isEmpty(item.overlayUrl)) {
            // The expiry is saved before the broadcast check below, so shouldShowOverlay sees the
            // new deadline.
            saveOverlayExpiry(params);
            try {
                TrackerHelper
                        .sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink"
                                        + " is coming!",
                                "url=" + item.overlayUrl + ", " + UrlConfig.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!item.isEmptyItem()) {
            // The source enum name is sent lowercased, for example "branch". Both outcomes are
            // only logged.
            JallaTorApi.getsInstance().trackDeeplinkDetected(deeplinkUrl, source.name().toLowerCase(), new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseJO) {
                    Logger.d("trackDeeplinkDetected", responseJO == null ?"":responseJO.toString());
                }

                @Override
                public void onError(JSONObject responseJO) {
                    Logger.d("trackDeeplinkDetected", responseJO == null ?"":responseJO.toString());
                }
            });

            // Goes into a fresh local list, so the assignment below leaves this item as the only
            // stored entry.
            deepLinks.add(0, item);

            if (deeplinkObj != null) {
                // "default" is the first parsed product name, or "" for an empty array, and "from"
                // is copied beside it. Both are added only when products were given.
                if (!deeplinkObj.has("default") && deeplinkObj.has("products")) {
                    try {
                        deeplinkObj.put("default", deeplinkObj.getJSONArray("products").optString(0));
                        deeplinkObj.put("from", item.from);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String finalURL = deeplinkUrl;
                if (!TextUtils.isEmpty(deeplinkUrl)) {
                    // Adds the promo code when the URL text lacks "promo=". The check is
                    // case-sensitive, so a link carrying "Promo=P1" gets "&promo=P1" appended
                    // while the key itself matched ignoring case.
                    if (!deeplinkUrl.contains("promo=") && !TextUtils.isEmpty(item.promoCode)) {
                        if (deeplinkUrl.contains("?")) {
                            finalURL = deeplinkUrl + "&promo=" + item.promoCode;
                        } else {
                            finalURL = deeplinkUrl + "?promo=" + item.promoCode;
                        }
                    }

                    // Picks the product slot from upsellProduct, ignoring case. Any other value,
                    // empty or null included, uses DYNAMIC.
                    if ("mug".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.MUG, finalURL);
                    } else if ("magnet".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.MAGNET, finalURL);
                    } else if ("canvas".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.CANVAS_SHIP, finalURL);
                    } else if ("blanket".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.BLANKET, finalURL);
                    } else if ("mask".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.MASK, finalURL);
                    } else if ("popsocket".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.POPSOCKET, finalURL);
                    } else if ("pillow".equalsIgnoreCase(upsellProduct)) {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.PILLOW, finalURL);
                    } else {
                        UpsellManager.getInstance().setDeeplinkUrl(ProductType.DYNAMIC, finalURL);
                    }

                    // Open-time tracking needs both a login and a promo code. Results are only
                    // logged.
                    if (AccountManager.hasLogin() && !TextUtils.isEmpty(item.promoCode)) {
                        JallaTorApi.getsInstance().trackDeeplinkOpenTime(item.promoCode, new JallaTorApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject responseJO) {
                                Logger.d("trackingDeeplinkOpentime-onSuccess", responseJO == null ?"":responseJO.toString());
                            }

                            @Override
                            public void onError(JSONObject responseJO) {
                                Logger.d("trackingDeeplinkOpentime-onFailed", responseJO == null ?"":responseJO.toString());
                            }
                        });
                    }
                }

                // Copies the "cart_upsells" array from the current activity model's JSON, when a
                // model exists.
                McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
                if (model != null) {
                    try {
                        deeplinkObj.put("cart_upsells", new JSONObject(model.getJsonString())
                                .optJSONArray("cart_upsells"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Replaces any earlier upsell parameters; presentUpsellPage consumes them.
                upsellParams = deeplinkObj;
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup",
                        deeplinkUrl, "handle deeplink", 1L);
            }

            try {
                // Every accepted link rewrites the promo deadline. A link without "promo_expiry"
                // removes the old one, which makes the promo unlimited.
                savePromoExpiry(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Replaces the stored items with the one-item list and persists it at once.
            this.deepLinks = deepLinks;
            saveDeepLinks();

            // Runs the partner check again, then records UTM data only when the URL text contains
            // "utm".
            trackCampaign(deeplinkUrl, source, lastPartner);

            if (!TextUtils.isEmpty(getUserSource())) {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }

            if (!TextUtils.isEmpty(item.overlayUrl)) {
                // shouldShowOverlay can clear all link data when the deadline is already past. For
                // example, "overlay_expiry=-1" sets it one hour back, so the link just stored is
                // wiped and no broadcast is sent. A URL already in the launched history is not
                // broadcast again either.
                boolean shouldPresnet = shouldShowOverlay();
                boolean isExisted = isLaunchedOverlayExisted(item.overlayUrl);
                if (shouldPresnet && !isExisted) {
                    PromoOverlayManager.getInstance().broadcastPromoSuccess();
                }
            }
        }

        return false;
    }

    /**
     * A null data string reaches openDeepLink, which returns false for it.
     */
    public boolean openFromIntent(Intent intent) {
        String url = intent.getDataString();
        return openDeepLink(url, DeepLinkSource.OTHERS);
    }

    /**
     * Compares full URLs ignoring case. A null on either side gives false, and so does an applied
     * item, because getCurrentDeepLink skips it.
     */
    public boolean isCurrentDeepLink(String url) {
        DeepLinkItem item = getCurrentDeepLink();

        if (item != null) {
            String item_url = item.url;
            if (url != null && item_url != null) {
                if (url.compareToIgnoreCase(item_url) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * TYPE_NONE when there is no current item. Otherwise the stored type, which is 0 for a link
     * that set neither a jump nor an overlay.
     */
    public int getJumpType() {
        int type = TYPE_NONE;
        DeepLinkItem item = getCurrentDeepLink();
        if (item != null) {
            type = item.type;
        }
        return type;
    }

    /**
     * Scans from the front, so the first unapplied item in list order wins. Null when the list is
     * empty or every item is applied.
     */
    public DeepLinkItem getCurrentDeepLink() {
        // the first deeplink that has not been applied yet.
        DeepLinkItem item;
        for (int i = 0; i < deepLinks.size(); i++) {
            item = deepLinks.get(i);
            if (!item.applied) {
                return item;
            }
        }
        return null;
    }

    public void presentUpsell(Activity activity, UpsellSource source) {
        // Always uses the animated variant, which is the only one that starts a screen.
        presentUpsellPage(activity, source, true);
    }

    /**
     * Acts only when a "pcu" product is pending. "holidaycard" opens the holiday card flow; any
     * other product needs upsellParams from a link with products, banner or background.
     */
    public void presentUpsellPage(Activity activity, UpsellSource source, boolean animate) {
        if (!TextUtils.isEmpty(upsellProduct)) {
            if (sharedController().upsellProduct.compareToIgnoreCase("holidaycard") == 0) {
                // Without a login and a last order number, upsellProduct is kept, so a later call
                // can try again.
                if (AccountManager.hasLogin() && !TextUtils.isEmpty(AccountManager.getLastOrderNo())) {
                    // only if already logged in.
                    MyDealsUpsellManager.getInstance().openHolidayCardFromDeeplink(activity, animate);
                    upsellProduct = null;
                }
            } else if (upsellParams != null) {
                // The current item's URL is given to McActivityManager. Failures here only skip
                // tracking and never block the screen start below.
                String url = "";
                try {
                    DeepLinkItem item = getCurrentDeepLink();
                    if (item != null) {
                        url = item.url;

                        McActivityManager.getInstance().setUrl(url);
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup",
                                url, "go to loading page", 1L);
                    } else {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup",
                                upsellParams.toString(), "go to loading page", 1L);
                    }
                } catch (Exception e) {
                    // do nothing.
                }


                Intent intent = new Intent(activity, LoadingActivity.class);
                intent.putExtra("PARAM_UPSELL_OBJ", upsellParams.toString());
                intent.putExtra("PARAM_FROM", source);
                // Only the animated case starts LoadingActivity. The fields below are cleared
                // either way.
                if (animate) {
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
                }

                // release it ASAP.
                upsellParams = null;
                upsellProduct = null;
            }
        }
    }

    public void handleJallatorUrl(final BaseActivity activity, String url, final RewardsManager.EntryPoint entryPoint) {
        if (url.startsWith("freeprintsapp://")) {
            url = url.replaceFirst("freeprintsapp://", "");

            HashMap<String, String> params = urlGetParameters(url);
            // keys are removed after iterating to avoid a ConcurrentModificationException.
            ArrayList<String> keysToRemove = new ArrayList<>();
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                    // A promo key replaces the stored items with a single promo item. The
                    // replacement lives in memory until something calls saveDeepLinks.
                    if (key.compareToIgnoreCase("promo") == 0) {
                        final DeepLinkItem item = new DeepLinkItem();
                        item.promoCode = params.get(key);
                        item.applied = false;
                        List<DeepLinkItem> deepLinks = new ArrayList<>();
                        deepLinks.add(item);
                        this.deepLinks = deepLinks;
                        keysToRemove.add(key);
                    }
                }
            }
            for (String key : keysToRemove) {
                params.remove(key);
            }

            // Each remaining key may start a screen, so several keys can start several screens in
            // one call. When only promo keys were present, the map is now empty and the else
            // branch navigates back.
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                    if ((key.compareToIgnoreCase("pcu") == 0 && params.get(key).contains("holidaycard"))) {
                        MyDealsUpsellManager.getInstance().openHolidayCardFromDeeplink(activity, true);
                    } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("invite_and_earn")) {
                        RewardsManager.getInstance().openRewards(activity, entryPoint, "");
                    } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("earn_bonus_prints")) {
                        RewardsManager.getInstance().openInviteAndEarn(activity, entryPoint);
                    } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("account_settings")) {
                        // Account settings open only after AccountManager.requestUpdate succeeds.
                        // An error leaves the user where they are.
                        AccountManager.requestUpdate(new JallaTorApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject responseJO) {
                                jumpStartToPageOne(activity);
                            }

                            @Override
                            public void onError(JSONObject responseJO) {

                            }
                        });
                    } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("shoppingcart")) {
                        // The cart opens for a logged-in user with items and a valid account or
                        // cart address. It shows the upload progress screen until the cart is
                        // upsell-ready. Otherwise the user is navigated back, and break stops the
                        // remaining keys.
                        boolean hasValidAdd = AccountManager.hasAddress();
                        if (!hasValidAdd && Cart.getInstance().getShippingAddress() != null) {
                            hasValidAdd = Cart.getInstance().getShippingAddress().isValid();
                        }
                        if (AccountManager.hasLogin() && hasValidAdd) {
                            List<Cart.CartItem> items = Cart.getInstance().getItems();
                            if (items != null && items.size() > 0) {
                                // only if already logged in.
                                Intent intent;
                                AccountManager.setPreSelectedAddress();
                                if (!Cart.getInstance().isUpsellReady()) {
                                    intent = new Intent(activity, FBYUploadingProgressActivity.class);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                } else {
                                    intent = new Intent(activity, ShoppingCartActivity.class);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                }
                            } else {
                                navigateAfterDeepLink(activity, entryPoint);
                                break;
                            }

                        } else {
                            navigateAfterDeepLink(activity, entryPoint);
                            break;
                        }
                    } else if ((key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("orderhistory")) &&
                            AccountManager.hasLogin()) {
                        // Order history opens only for a logged-in user. Otherwise this key does
                        // nothing.
                        Intent intent = new Intent(activity, OrderHistoryActivity.class);
                        intent.putExtra("from_where", "from_my_orders");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
            } else {
                // Reached when the link had no parameters, or only promo keys.
                navigateAfterDeepLink(activity, entryPoint);
            }
        } else {
            // We have a valid, non-JallaTor url
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }

    /**
     * Returns the user according to the entry point. DRAWER opens rewards inside StartActivity or
     * finishes with RESULT_BACK_TO_HOME. ORDER_SUMMARY records a reorder reason and restarts
     * StartActivity on top of a cleared stack. DEEP_LINK finishes with the same result. Any other
     * entry point does nothing.
     */
    private void navigateAfterDeepLink(final BaseActivity activity, final RewardsManager.EntryPoint entryPoint) {
        // navigate back based on where you're coming from
        if (entryPoint == RewardsManager.EntryPoint.DRAWER) {
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).openRewards();
            } else {
                activity.setResult(MyLockedRewardsFragment.RESULT_BACK_TO_HOME);
                activity.finish();
            }
        } else if (entryPoint == RewardsManager.EntryPoint.ORDER_SUMMARY) {
            NavigationTracker.getInstance().track(Cart.getInstance().getCartId(),
                    NavigationTracker.ReorderReason.REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY);
            PurpleRainApp.getLastInstance().setNavigationTarget(PurpleRainApp.NavigationTarget.BacktoHome);
            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            activity.finish();
        } else if (entryPoint == RewardsManager.EntryPoint.DEEP_LINK) {
            activity.setResult(MyLockedRewardsFragment.RESULT_BACK_TO_HOME);
            activity.finish();
        }
    }

    /**
     * Acts only when url equals the current stored link, ignoring case, and then branches on its
     * jump type. Several targets need a login and quietly return without one, while my deals and
     * account settings send the user to sign-in instead.
     */
    public void navigateToJumpTarget(Activity activity, String url) {
        if (isCurrentDeepLink(url)) {
            if (getJumpType() == TYPE_ORDER_HISTORY) {
                if (AccountManager.hasLogin()) {
                    Intent intent = new Intent(activity, OrderHistoryActivity.class);
                    intent.putExtra("from_where", "from_my_orders");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            } else if (getJumpType() == TYPE_SIGN_UP) {
                // Sign-up and sign-in both open SigninActivity, with SelectPage 0 and 1
                // respectively, and both return at once for a user who is already logged in.
                if (AccountManager.hasLogin()) {
                    return;
                }
                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 0);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if (getJumpType() == TYPE_SIGN_IN) {
                if (AccountManager.hasLogin()) {
                    return;
                }
                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if (getJumpType() == TYPE_SHOPPING_CART) {
                // A valid address comes from the account or, failing that, from a valid cart
                // shipping address. The screen opens only for a logged-in user with cart items;
                // otherwise nothing happens.
                boolean hasValidAdd = AccountManager.hasAddress();

                if (!hasValidAdd) {
                    if (Cart.getInstance().getShippingAddress() != null) {
                        hasValidAdd = Cart.getInstance().getShippingAddress().isValid();
                    }
                }

                if (AccountManager.hasLogin() && hasValidAdd) {
                    List<Cart.CartItem> items = Cart.getInstance().getItems();
                    if (items != null && items.size() > 0) {
                        // only if already logged in.
                        AccountManager.setPreSelectedAddress();
                        Intent intent;
                        if (!Cart.getInstance().isUpsellReady()) {
                            intent = new Intent(activity, FBYUploadingProgressActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                        } else {
                            intent = new Intent(activity, ShoppingCartActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    }
                }
            } else if (getJumpType() == TYPE_INVITE_AND_EARN) {
                if (!AccountManager.hasLogin()) {
                    return;
                }

                HashMap<String, String> params = urlGetParameters(url);
                // perk_name is null when the link does not carry it, and is passed on unchanged.
                String perkName = params.get("perk_name");
                RewardsManager.getInstance().openRewards(activity, RewardsManager.EntryPoint.DEEP_LINK, perkName);
            } else if (getJumpType() == TYPE_EARN_BONUS_PRINTS) {
                if (!AccountManager.hasLogin()) {
                    return;
                }
                RewardsManager.getInstance().openInviteAndEarn(activity, RewardsManager.EntryPoint.DEEP_LINK);
            } else if (getJumpType() == TYPE_CONTACT_US) {
                try {
                    // The cast throws ClassCastException when activity is not a StartActivity; it
                    // is caught and nothing opens. Feedback is shown 500 ms later on the main
                    // thread.
                    final StartActivity homeActivity = (StartActivity) activity;
                    PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpStartToPageTwo(homeActivity);
                        }
                    }, 500L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (getJumpType() == TYPE_MYDEALS) {
                HashMap<String, String> params = urlGetParameters(url);
                String ui = null;
                // The optional "ui" value is passed on to LoadingActivity, directly or inside
                // jumpParam for after sign-in.
                if (params != null && params.containsKey("ui")) {
                    ui = params.get("ui");
                }
                // The upsell state is reset before either path.
                UpsellManager.getInstance().reset();
                if (AccountManager.hasLogin()) {
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    intent.putExtra("PARAM_FROM", UpsellSource.DEALS_FROM_DEEPLINK);
                    if (!TextUtils.isEmpty(ui)) {
                        intent.putExtra("ui", ui);
                        activity.overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
                    }
                    activity.startActivity(intent);
                } else {
                    // go to signin in page.
                    Intent intent = new Intent(activity, SigninActivity.class);
                    // A user who is not logged in gets sign-in with a forward target and the
                    // upsell parameters bundled, so the deals page can follow sign-in.
                    intent.putExtra("SelectPage", 1);
                    // ForwardPage carries the class name without the
                    // "com.alnoro.jallator." prefix.
                    intent.putExtra("ForwardPage", LoadingActivity.class.getName().replace("com.alnoro.jallator.", ""));
                    intent.putExtra("fromDeepLink", true);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("PARAM_FROM", UpsellSource.DEALS_FROM_DEEPLINK);
                    if (!TextUtils.isEmpty(ui)) {
                        bundle.putSerializable("ui", ui);
                    }
                    intent.putExtra("jumpParam", bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            } else if (getJumpType() == TYPE_ACCOUNT_SETTINGS) {
                if (AccountManager.hasLogin()) {
                    // Settings open after the account refresh succeeds. A refresh error leaves the
                    // screen unchanged, and users who are not logged in are sent to sign-in.
                    AccountManager.requestUpdate(new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject responseJO) {
                            jumpStartToPageOne(activity);
                        }

                        @Override
                        public void onError(JSONObject responseJO) {

                        }
                    });
                } else {
                    // go to signin in page.
                    Intent intent = new Intent(activity, SigninActivity.class);
                    intent.putExtra("SelectPage", 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                }
            } else if (getJumpType() == TYPE_SELECT_PHOTO) {
                // Restarts StartActivity over a cleared stack, with flags asking for the home view
                // and the photo picker.
                Intent intent = new Intent(activity, StartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", true);
                intent.putExtra("INTENT_PARAM_SHOW_HOME", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        }
    }

    /**
     * Inside StartActivity the account settings are shown in place; from any other screen
     * StartActivity is restarted with JUMP_TO_PAGE 1.
     */
    private void jumpStartToPageOne(Activity activity) {
        if (activity instanceof StartActivity) {
            ((StartActivity) activity).showAccountSettingsWhenReady();
        } else {
            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("JUMP_TO_PAGE", 1);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Same pattern as jumpStartToPageOne, for feedback and JUMP_TO_PAGE 2.
     */
    private void jumpStartToPageTwo(Activity activity) {
        if (activity instanceof StartActivity) {
            ((StartActivity) activity).showFeedbackWhenReady();
        } else {
            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("JUMP_TO_PAGE", 2);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Result depends only on getPromoCode, so expiry and applied flags both apply.
     */
    private boolean hasPromoCode(int index) {
        String promoCode = getPromoCode();
        return !TextUtils.isEmpty(promoCode);
    }

    public static HashMap<String, String> urlGetParameters(String strQuery) {
        HashMap<String, String> parms = new HashMap<String, String>();
        if (TextUtils.isEmpty(strQuery)) {
            return parms;
        }

        // With several "?" only the last segment is read, so "a?b=1?c=2" yields just {c=2}.
        String[] querys = strQuery.split("\\?");
        strQuery = querys[querys.length - 1];

        String[] splits = strQuery.split("&");
        for (int i = 0; i < splits.length; i++) {
            String name;
            String value;
            String[] sp = splits[i].split("=");

            // Pieces that do not split into exactly two parts are dropped. Since String.split
            // discards trailing empty strings, "a=" gives one part and is dropped, and "a=b=c"
            // gives three and is dropped too.
            if (sp.length == 2) {
                name = sp[0];
                try {
                    value = URLDecoder.decode(sp[1], "UTF-8");
                } catch (Exception ex) {
                    value = sp[1];
                    ex.printStackTrace();
                }
                parms.put(name, value);
            } else {
                // ignore this one.
            }
        }
        return parms;
    }

    /**
     * Records UTM attribution for a link from an allowed partner. The URL, its expiry time and the
     * partner label are stored, and the first such URL is also kept as "initiate_utm".
     */
    public void trackCampaign(String url, DeepLinkSource source, String partner) {
        Logger.i("campaign", "Receive: " + url);
        if (!isSourceAllowed(partner, source)) {
            return;
        }

        if (!TextUtils.isEmpty(url) && url.contains("utm")) {
            HashMap<String, String> params = urlGetParameters(url);
            if (params != null && !params.isEmpty()) {

                // The default lifetime is 7 days for "Facebook", 3 for "empty" and 2 for every
                // other label. "Branch_Facebook" is not "Facebook", so it gets 2.
                int overFlowDay = 2;
                if (partner != null
                        && partner.equalsIgnoreCase("Facebook")) {
                    overFlowDay = 7;
                } else if (partner != null
                        && partner.equalsIgnoreCase("empty")) {
                    overFlowDay = 3;
                }

                Calendar c = Calendar.getInstance();

                try {
                    // "utm_expiry" is read in hours: for example, "24" expires one day from now. A
                    // value that fails to parse falls back to 3 days, whatever the partner.
                    if (params.containsKey("utm_expiry")) {
                        try {
                            c.add(Calendar.HOUR, Integer.parseInt(params.get("utm_expiry")));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            c.add(Calendar.DATE, 3); // 3 days.
                        }
                    } else {
                        c.add(Calendar.DATE, overFlowDay);
                    }
                    Date dt = c.getTime();

                    PreferenceStore.instance().putLong("utm_expiry", dt.getTime());
                    PreferenceStore.instance().putString("utm", url);
                    if (!TextUtils.isEmpty(partner)) {
                        PreferenceStore.instance().putString("last_ad_partner", partner);
                    }

                    // Set once and never overwritten. clearAttribution leaves it too, so
                    // getInitiateUtm keeps returning the first UTM link.
                    if (!PreferenceStore.instance().contains("initiate_utm")) {
                        PreferenceStore.instance().putString("initiate_utm", url);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Allows a link unless its partner ranks lower in attributionPriority than the stored
     * "last_ad_partner". With no stored partner everything passes. indexOf is case-sensitive, and
     * an unknown label ranks -1: an unknown stored partner lets everything through, and an unknown
     * incoming partner is blocked by any known stored one.
     */
    private boolean isSourceAllowed(String partner, DeepLinkSource source) {
        String lastDeepPartner = PreferenceStore.instance().getString("last_ad_partner", "");
        if (TextUtils.isEmpty(lastDeepPartner)) {
            return true;
        }

        List<String> list = attributionPriority;
        int lastPartnerPriority = list.indexOf(lastDeepPartner);
        int partnerPriority = list.indexOf(partner);

        if (partnerPriority < lastPartnerPriority) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the stored UTM link only while its expiry lies in the future. It gives null when
     * either value is missing or the time has passed, without deleting anything.
     */
    public String getUtmCampaign() {
        long timeStamp = PreferenceStore.instance().getLong("utm_expiry", -1L);
        String utmStr = PreferenceStore.instance().getString("utm", null);
        if (timeStamp == -1 || TextUtils.isEmpty(utmStr)) {
            return null;
        }

        Calendar now = Calendar.getInstance();
        Date nowTime = now.getTime();
        now.setTimeInMillis(timeStamp);

        Date expireTime = now.getTime();
        if (nowTime.after(expireTime)) {
            return null;
        }

        return utmStr;
    }

    public String getInitiateUtm() {
        return PreferenceStore.instance().getString("initiate_utm", null);
    }

    /**
     * Drops UTM data, Branch ordering state and the ranked partner, so the next link from any
     * source is accepted. "initiate_utm" is kept.
     */
    public void clearAttribution() {
        PreferenceStore.instance().remove("utm");
        PreferenceStore.instance().remove("utm_expiry");

        PreferenceStore.instance().remove("last_branch_click_timestamp");
        PreferenceStore.instance().remove("last_branch_partner");

        PreferenceStore.instance().remove("last_ad_partner");
        lastBranchClickTimestamp = 0L;
        lastBranchPartner = null;
    }


    /**
     * "promo_expiry" is read in hours from now; for example, "48" sets a deadline two days ahead.
     * A missing or unparsable value removes the key, and isPromoExpired then treats the promo as
     * unlimited.
     */
    public void savePromoExpiry(HashMap<String, String> params) {
        Calendar c = Calendar.getInstance();

        try {
            if (params.containsKey("promo_expiry")) {
                try {
                    c.add(Calendar.HOUR, Integer.parseInt(params.get("promo_expiry")));
                    Date dt = c.getTime();
                    PreferenceStore.instance().putLong("promo_expiry", dt.getTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PreferenceStore.instance().remove("promo_expiry");
                }
            } else {
                PreferenceStore.instance().remove("promo_expiry");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No stored deadline means the promo never expires. Otherwise it is expired once the current
     * time is after the deadline.
     */
    public boolean isPromoExpired() {
        long timeStamp = PreferenceStore.instance().getLong("promo_expiry", -1L);
        if (timeStamp == -1) {
            // unlimited.
            return false;
        }

        Calendar now = Calendar.getInstance();
        Date nowTime = now.getTime();
        now.setTimeInMillis(timeStamp);

        Date expireTime = now.getTime();
        if (nowTime.after(expireTime)) {
            return true;
        }
        return false;
    }

    /**
     * "overlay_expiry" is read in hours. A missing or unparsable value gives 2 days from now, so
     * an overlay link always gets a deadline.
     */
    public void saveOverlayExpiry(HashMap<String, String> params) {
        Calendar c = Calendar.getInstance();

        try {
            if (params.containsKey("overlay_expiry")) {
                try {
                    c.add(Calendar.HOUR, Integer.parseInt(params.get("overlay_expiry")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    c.add(Calendar.DATE, 2); // 2 days.
                }
            } else {
                c.add(Calendar.DATE, 2);
            }
            Date dt = c.getTime();
            PreferenceStore.instance().putLong("overlay_expiry", dt.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opposite default from isPromoExpired: with no stored deadline the overlay counts as expired.
     */
    public boolean isOverlayExpired() {
        long timeStamp = PreferenceStore.instance().getLong("overlay_expiry", -1L);
        if (timeStamp == -1) {
            return true;
        }

        Calendar now = Calendar.getInstance();
        Date nowTime = now.getTime();
        now.setTimeInMillis(timeStamp);

        Date expireTime = now.getTime();
        if (nowTime.after(expireTime)) {
            return true;
        }
        return false;
    }

    /**
     * Not a pure check. When the overlay has expired and a URL is still current, it removes the
     * deadline and calls clearAll, which wipes the stored links and promo. Otherwise it returns
     * whether a current overlay URL exists.
     */
    public boolean shouldShowOverlay() {
        boolean isExpired = isOverlayExpired();
        String url = getOverlayUrl();

        if (isExpired && !TextUtils.isEmpty(url)) {
            // clear all overlay data & clear overlay settings.
            PreferenceStore.instance().remove("overlay_expiry");
            clearAll();
            return false;
        }
        return !TextUtils.isEmpty(url);
    }

    public boolean isReadyToShow() {
        // Can trigger the clearing in shouldShowOverlay. With override_newuser set, the result
        // also waits for PromoOverlayManager to report loaded and then ready.
        boolean isReady = hasActivePromo() || shouldShowOverlay();
        if (isReady) {
            if (isOverrideNewUser()) {
                if (!PromoOverlayManager.getInstance().isLoaded()) {
                    isReady = false;
                } else if (!PromoOverlayManager.getInstance().isReady()) {
                    isReady = false;
                }
            }
        }
        return isReady;
    }

    /**
     * Appends {"url": url} to the JSON history on every call, so repeats produce duplicate
     * entries. clearAll removes the whole history.
     */
    public void saveLaunchedOverlayUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "saveLaunchedOverlayUrl--->url==null!");
            return;
        }
        try {
            String lauchedoverlayurlStr = PreferenceStore.instance().getString("lauchedoverlayurl_history", null);
            JSONArray lauchedoverlayurlJson;
            if (TextUtils.isEmpty(lauchedoverlayurlStr)) {
                lauchedoverlayurlJson = new JSONArray();
            } else {
                lauchedoverlayurlJson = new JSONArray(lauchedoverlayurlStr);
            }
            JSONObject urlJson = new JSONObject();
            urlJson.put("url",url);
            lauchedoverlayurlJson.put(urlJson);

            PreferenceStore.instance().putString("lauchedoverlayurl_history", lauchedoverlayurlJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches ignoring case and sends a tracking event on the first hit. Empty input, no history
     * or a history that fails to parse all give false.
     */
    public boolean isLaunchedOverlayExisted(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "isLaunchedOverlayExisted--->url==null!");
            return false;
        }
        try {
            String lauchedoverlayurlStr = PreferenceStore.instance().getString("lauchedoverlayurl_history", null);
            if (!TextUtils.isEmpty(lauchedoverlayurlStr)) {
                JSONArray lauchedoverlayurlJson = new JSONArray(lauchedoverlayurlStr);
                for(int i=0;i<lauchedoverlayurlJson.length();i++){
                    JSONObject entry = (JSONObject) lauchedoverlayurlJson.opt(i);
                    if (entry != null) {
                        String optString = entry.optString("url");
                        if (!TextUtils.isEmpty(optString)) {
                            if (optString.equalsIgnoreCase(url)) {
                                try {
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Lunchmeat","Android-Deeplink existed!",
                                            "url="+url+ ", "+UrlConfig.getInstallID(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no current item. A stored item may still hold a
     * null url, for example one built by applyPoDeepLink.
     */
    public String getCurrentDeepLinkUrl() {
        DeepLinkItem item = getCurrentDeepLink();
        return item != null ? item.url : "";
    }

    // The names the promo overlay, the API and the upsell loading screen use for the members above.

    public String getDeepLink() {
        return getCurrentDeepLinkUrl();
    }

    public DeepLinkItem getDeepLinkInfo() {
        return getCurrentDeepLink();
    }

    public DeepLinkItem getPendingDeepLink() {
        return getCurrentDeepLink();
    }

    public int getPendingDeepLinkType() {
        return getJumpType();
    }

    public boolean isPendingDeepLinkHandled() {
        return isJumped();
    }

    public String getInviteUrlValue() {
        return getInviteUrl();
    }

    public boolean hasActivePromoCode() {
        return hasActivePromo();
    }

    public boolean isPromoCodeFromPushPO() {
        return isToDeeplinkPromo();
    }

    /**
     * Ignores overlay expiry, unlike shouldShowOverlay, and never clears anything.
     */
    public boolean hasOverlayUrl() {
        return !TextUtils.isEmpty(getOverlayUrl());
    }

    public boolean shouldOverridePromoOverlay() {
        return isOverrideNewUser();
    }

    public boolean isOverlayUrlExpired() {
        return isOverlayExpired();
    }

    public boolean isOverlayUrlShown(String url) {
        return isLaunchedOverlayExisted(url);
    }

    public void markOverlayUrlShown(String url) {
        saveLaunchedOverlayUrl(url);
    }

    /**
     * Both this and isMcCampaignLink reduce to the same non-empty "from" test.
     */
    public boolean isFromSender() {
        return hasFromSender();
    }

    public boolean isMcCampaignLink() {
        return hasFromCampaign();
    }

    /** True when url names an upsell product (a non-empty "pcu" parameter, any case). */
    public boolean isUpsellLink(String url) {
        // Parses any link through urlGetParameters, so a string without "?" is read as a bare
        // query.
        for (Map.Entry<String, String> param : urlGetParameters(url).entrySet()) {
            if (param.getKey().compareToIgnoreCase("pcu") == 0 && !TextUtils.isEmpty(param.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the partner label in processDeepLinkParams: FACEBOOK, BRANCH and APPSFLYER have labels
     * of their own, and PUSH and OTHERS both count as "empty". The lowercased name is also sent
     * with deep-link tracking.
     */
    public enum DeepLinkSource {
        BRANCH,
        FACEBOOK,
        OTHERS,
        PUSH,
        APPSFLYER
    }
}
