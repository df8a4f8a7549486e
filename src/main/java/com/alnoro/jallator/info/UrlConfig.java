/*
 * Builds the strings the app uses to reach its backend: full URLs for in-app static pages, web-pay
 * pages and API calls, plus fixed dotted backend method names. Host choice runs from serverKind()
 * and the device locale through serverName() into urlServer(), which urlForStaticPage() and
 * apiBaseUrl() build on; urlMethod() then appends a parameter map to the API base. All state is
 * static: the version name should be set before getClientID() is used, or the client id ends in
 * "-null". Checkout and pricing names switch on the upsell eligibility check each time they are
 * asked for.
 */
package com.alnoro.jallator.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class UrlConfig {
    private static ServerKind currentServerKind = ServerKind.LIVE;
    public static String debugConfigUrl = "https://s3.amazonaws.com/client-config.example/debug";

    /**
     * Read only by getClientID(); set through setVersionName().
     */
    private static String versionName;
    private static String versionCode;
    public static String sessionKeyName = "_sessionKey";

    private static String fallbackServerName;

    public static String getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(String versionCode) {
        UrlConfig.versionCode = versionCode;
    }

    /**
     * Reads AppConfig on every call, so a change of server kind takes effect on the next URL
     * built.
     */
    public static ServerKind serverKind() {
        return AppConfig.getServerKind();
    }

    public static String getServerURL() {
        return AppConfig.getServerUrl();
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static String getInstallID() {
        return Installation.getInstalledId();
    }

    /**
     * Joins the fixed prefix, the country from LocaleUtils and "-" plus versionName; for example a
     * country of "US" and version "5.2" give "Android-FPUS-5.2".
     */
    public static String getClientID() {
        String internalVersion = "-" + versionName;
        return "Android-FP" + LocaleUtils.getCountry() + internalVersion;
    }

    /**
     * Both formatters use UTC, so the result changes at the start of each UTC month rather than
     * local month. The unseparated month goes into the path, while the hyphenated month is what
     * gets hashed.
     */
    public static String getDebugPWUrl() {
        Date date = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM", Locale.getDefault());
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String res = "https://cdn.example/client/dbg_" + sf.format(date.getTime()) + "_";
        sf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String yyyyMM = String.valueOf(sf.format(date.getTime()));

        String sha256 = "";
        try {
            // Only the first 16 characters of the digest are kept; if hashing or the substring
            // throws, sha256 stays empty and the URL ends with a bare "_".
            sha256 = HashUtils.getSHA256("DEBUG_PW_SALT_PLACEHOLDER" + yyyyMM).substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        res = res + sha256;
        return res;
    }
    /**
     * The eligibility check runs on every call, so the returned method name can change between
     * calls as upsell state changes.
     */
    public static String urlCheckout() {
        if (isMcMenuCheckoutEnabled()) {
            return urlMcMenuCheckout();
        } else {
            return "prints.checkout";
        }
    }

    public static String urlFAQ() {
        return urlForStaticPage("FAQs.php");
    }

    public static String urlImprint() {
        return urlForStaticPage("impressum.php");
    }

    public static String urlServer() {
        if (serverKind() == ServerKind.CUSTOM) {
            if (!TextUtils.isEmpty(getServerURL())) {
                return getServerURL();
            }
        }
        return "https://" + serverName();
    }

    /**
     * The starting value is the live US host, and the LIVE chain has no final else, so a LIVE
     * locale matching none of the checks keeps that host. Every listed non-US LIVE locale maps to
     * the same EU host. Any kind other than STAGE, LIVE or CUSTOM takes the pre-production branch.
     */
    public static String serverName() {
        String tmpServerName = "api-us.example";

        if (serverKind() == ServerKind.STAGE) {
            if (LocaleUtils.isUS()) {
                tmpServerName = "api-stage-us.example";
            } else {
                tmpServerName = "api-stage-eu.example";
            }
        } else if (serverKind() == ServerKind.LIVE) {
            if (LocaleUtils.isUS()) {
                tmpServerName = "api-us.example";
            } else if (LocaleUtils.isUK()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isDE()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isFR()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isIT()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isES()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isIE()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isNL()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isBE()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isPL()) {
                tmpServerName = "api-eu.example";
            } else if (LocaleUtils.isAT()) {
                tmpServerName = "api-eu.example";
            }
        } else if (serverKind() == ServerKind.CUSTOM) {
            // Only the host of the stored URL is kept, so its scheme, port and path are dropped; a
            // malformed URL yields an empty name.
            URL url = null;
            try {
                url = new URL(getServerURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                tmpServerName = url.getHost();
            } else {
                tmpServerName = "";
            }
        } else {
            // pre-production servers
            if (LocaleUtils.isUS()) {
                tmpServerName = "api-pre-us.example";
            } else {
                tmpServerName = "api-pre-eu.example";
            }
        }

        return tmpServerName;
    }

    /**
     * Only STAGE changes the host; LIVE, CUSTOM and pre-production all keep the default site host.
     */
    public static String sepaServerName() {
        String serverName = "eu-site.example";

        if (serverKind() == ServerKind.STAGE) {
            // SEPA always uses the EU api
            serverName = "api-stage-eu.example";
        }
        return serverName;
    }

    public static String urlCheckOrder() {
        return "site.query_order";
    }

    public static String urlFPYourWorldTracking() {
        return "site.your_world_tracking";
    }

    /**
     * The static page URL already carries a query, so the tracking values are joined with "&".
     * urlByInsertingLocalId() then finds ".php?" and puts locale first, giving
     * "...tracking_order.php?locale=<id>&_device=...&deliveryNo=T1&orderID=O2". The values are not
     * URL-encoded.
     */
    public static String getTrackShipmentUrl(String trackNo, String orderNo){
        String url = urlForStaticPage("tracking_order.php");
        return urlByInsertingLocalId(String.format("%s&deliveryNo=%s&orderID=%s", url, trackNo, orderNo));
    }

    public static String urlByWebPayInsertingStaff(String url, JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", url, 1l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String locale = LocaleUtils.LocalIdentifier();
        String ver = "";

        // Needs a live application instance from PurpleRainApp. When the package lookup fails or
        // has no versionName, the fixed version string below is sent instead.
        PackageManager manager = PurpleRainApp.getLastInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null || info.versionName == null) {
            ver = "1.6.4.0";
        } else {
            ver = info.versionName;
        }

        StringBuilder parameters = new StringBuilder();
        parameters.append("locale=" + locale + "&");
        parameters.append("android_version=" + ver + "&");

        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            String key = "";
            String value = "";
            while (keys.hasNext()) {
                key = keys.next();
                // optString gives "" for a missing key, so empty values are skipped. Keys and
                // values are appended without URL encoding.
                if (TextUtils.isEmpty(jsonObject.optString(key)))
                    continue;
                value = jsonObject.optString(key);
                parameters.append(key + "=" + value + "&");
            }
        }

        String params = buildQueryString(parameters);

        String publicUrl;
        // insert the parameters at the start of the url's query
        if(url.indexOf("?") == -1) {
            publicUrl = String.format("%s?%s", url, params);
        } else {
            // The regex needs "\\?" because "?" is a metacharacter. quoteReplacement keeps any "$"
            // or "\" in parameter values literal. Only the first "?" is replaced.
            publicUrl = url.replaceFirst("\\?", Matcher.quoteReplacement("?" + params));
        }

        if (jsonObject != null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", publicUrl, 2l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return publicUrl;
    }

    /**
     * Appends each non-empty entry of the API query map, after the session key has been added to
     * it, to the caller's builder and returns the whole text. A null or empty map leaves the
     * builder unchanged. Entry order follows HashMap iteration, so it is not fixed.
     */
    private static String buildQueryString(StringBuilder queryParts) {
        HashMap<String, String> artisanParams = com.alnoro.jallator.utilities.networking.JallaTorApi.getQueryMap();
        com.alnoro.jallator.utilities.networking.JallaTorApi.addSessionKeyIfHave(artisanParams);
        if (artisanParams != null && artisanParams.size() > 0) {
            for (Map.Entry<String, String> entry : artisanParams.entrySet()) {
                if (TextUtils.isEmpty(entry.getValue()))
                    continue;
                queryParts.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
        }

        return queryParts.toString();
    }

    /**
     * There are three cases. With ".php?" present, locale becomes the first parameter followed by
     * "&". With ".php" but no "?", a new query "?locale=<id>" is started. Without ".php" the URL
     * is returned unchanged. String.replace rewrites every occurrence, not only the first.
     */
    public static String urlByInsertingLocalId(String url) {
        String result = url;
        String localId = LocaleUtils.LocalIdentifier();

        if (result.indexOf(".php?") == -1) {
            if (result.indexOf(".php") != -1) {
                result = result.replace(".php", ".php?locale=" + localId);
            }
        } else {
            result = result.replace(".php?", ".php?locale=" + localId + "&");
        }
        return result;
    }

    /**
     * The check short-circuits, so eligibility is only evaluated when the manager reports itself
     * enabled.
     */
    private static boolean isMcMenuCheckoutEnabled() {
        return McActivityManager.getInstance().isEnabled()
                && McActivityManager.getInstance().isEligible(UpsellManager.getInstance().getUpsellSource(),
                McActivityManager.getInstance().getUrl());
    }

    /**
     * Uses the same check as urlCheckout(), so pricing and checkout switch to the product variants
     * together for a given state.
     */
    public static String urlGetPrice() {
        if (isMcMenuCheckoutEnabled()) {
            return urlGetPriceForMcMenu();
        } else {
            return "prints.get_price";
        }
    }

    /**
     * Produces server + "/services/inapp/" + page + "?_device=...&_app=...&_language=...". The
     * result always contains "?", so callers add further parameters with "&". The page name is
     * inserted unescaped.
     */
    public static String urlForStaticPage(String page) {
        AccountManager.getSessionKey();
        String urlParameters = "_device=" + getInstallID() + "&_app=" + getClientID() + "&_language=" + LocaleUtils.getLocaleString();
        String url = urlServer() + "/services/inapp/" + page + "?" + urlParameters;
        Logger.s("", page);

        return url;
    }

    /**
     * Picks "?" or "&" depending on whether a query already exists. The last segment is a bare
     * timestamp with no name, so calls made in different milliseconds yield different URLs.
     */
    public static String appendAdditionalParams(String url) {
        if (url.contains("?")) {
            url += "&_app=" + getClientID() + "&_language=" + LocaleUtils.getLocaleString() + "&" + System.currentTimeMillis();
        } else {
            url += "?_app=" + getClientID() + "&_language=" + LocaleUtils.getLocaleString() + "&" + System.currentTimeMillis();

        }

        return url;
    }

    /**
     * Starts from the API base; the first key gets "?" unless the base already holds one, which a
     * CUSTOM server URL with a query could supply. Values are not encoded, and a null value is
     * appended as "null". An empty map returns the bare base. Parameter order follows HashMap
     * iteration.
     */
    public static String urlMethod(HashMap<String, String> params) {
        StringBuffer sb = new StringBuffer(apiBaseUrl());
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (sb.indexOf("?") < 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
        }
        Logger.s("", sb.toString());
        return sb.toString();
    }

    /**
     * Same joining rules as urlMethod(), but the base comes from AppConfig.urlUpload() instead of
     * the API server.
     */
    public static String urlMethodForNewUpload(HashMap<String, String> params) {
        StringBuffer sb;
        sb = new StringBuffer(AppConfig.urlUpload());
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (sb.indexOf("?") < 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
        }
        Logger.s("", sb.toString());
        return sb.toString();
    }

    private static String apiBaseUrl() {
        return urlServer() + "/api/";
    }

    public static String userAgent() {
        return "user-agent=JallaTor";
    }

    // user registration
    public static String urlAccountVerify() {
        return "account.login";
    }

    public static String urlAccountCreate() {
        return "account.create";
    }

    public static String urlForgetPasword() {
        return "account.forgot_password";
    }

    public static String urlTrackAndroidId(){
        return "tmp.update_device";
    }

    // customize album methods
    public static String urlGetAlbumInfo() {
        return "albums.album";
    }

    public static String urlGetPrintablePhotos() {
        return "customer.get_printable_photos";
    }

    // prints methods
    public static String urlServerUpload() {
        return "prints.upload.remote";
    }

    public static String urlLocalUpload() {
        return "prints.upload.local";
    }

    /**
     * Returned by urlCheckout() instead of the prints name when the menu checkout check passes.
     */
    public static String urlMcMenuCheckout() {
        return "products.checkout";
    }

    /**
     * Returned by urlGetPrice() under the same condition that switches urlCheckout().
     */
    public static String urlGetPriceForMcMenu() {
        return "products.get_price";
    }

    // upsell
    public static String urlPreCheckout() {
        return "prints.pre_checkout";
    }

    public static String urlCheckoutUpsell() {
        return "prints.checkout_upsell";
    }

    public static String urlNoUpsell() {
        return "prints.no_upsell";
    }


    public static String urlGetSelectPhotoNumbers() {
        return "site.get_select_photo_numbers";
    }

    public static String urlUpdateCart() {
        return "prints.update_cart";
    }

    public static String urlCartStartOver() {
        return "site.cart_start_over";
    }

    public static String urlCollectCartId() {
        return "customer.track_cart_abandon";
    }

    public static String urlMarketCollect() {
        return "site.track_events";
    }

    public static String urlPTADTracking() {
        return "site.pt_ad_tracking";
    }

    public static String urlTrackMugs() {
        return "site.deeplink_tracking";
    }

    public static String urlTrackingDeeplinkOpentime() {
        return "customer.tracking_deeplink_opentime";
    }

    public static String urlTrackingInvalidCard() {
        return "customer.tracking_invalid_card";
    }

    public static String urlTrackDrawerPartnerClick() {
        return "site.track_drawer_partner_click";
    }

    public static String urlTrackDrawerPartnerImpression() {
        return "site.track_drawer_partner_impression";
    }

    public static String urlVaultCreditCard() {
        return "prints.vault_credit_card";
    }

    public static String urlHCPriceTable() {
        return "padesign.get_price_table";
    }

    public static String urlGetBtToken() {
        return "prints.get_bt_token";
    }


    public static String urlGenerateSessionKey() {
        return "site.generate_session_key";
    }

    public static String urlGetMultiData() {
        return "app.launch";
    }


    public static String urlGetCountryFromServer() {
        return "site.get_region";
    }


    public static String urlCreateFeedback() {
        return "site.create_feedback";
    }


    //orders
    public static String urlCancelOrder() {
        return "selfservice.cancel_order";
    }

    public static String urlSelfServiceChangeOrderAddress() {
        return "selfservice.change_order_address";
    }

    public static String urlSelfServiceReprint() {
        return "selfservice.reprint";
    }

    public static String urlOrder() {
        return "customer.get_order";
    }

    public static String urlReorder() {
        return "customer.reorder";
    }

    public static String urlOrderHistory() {
        return "customer.get_orders";
    }


    public static String urlResendEmailVerification() {
        return "customer.resend_email_verification";
    }


    // push token
    public static String urlRegisterPushToken() {
        return "site.register_push";
    }

    public static String uploadFacebookEmailUrl() {
        return "site.upload_facebook_email";
    }

    public static String uploadGoogleEmailUrl() {
        return "site.upload_google_email";
    }

    // account related
    public static String urlChangeInfo() {
        return "customer.change_info";
    }

    public static String urlLogout() {
        return "customer.logout";
    }

    // payload protection
    public static String urlPayloadProtectionFeedback() {
        return "site.push_notification_echo";
    }

    public static String urlBonusHistory() {
        return "customer.earn_history";
    }

    public static String urlAPITestForBackendNewFramework() {
        return "site.api_test";
    }

    public static String urlGetThreeDNonce() {
        return "prints.get_bt_3ds_nonce";
    }


    // Reward
    public static String urlUploadAvatar() {
        return "perks.upload_avatar";
    }

    public static String urlRegisterModule() {
        return "perks.register_module";
    }

    public static String urlRedeemReward() {
        return "perks.redeem_reward";
    }

    public static String urlGetLockedAndEarned() {
        return "perks.get_locked_and_earned";
    }

    // Invite & earn
    public static String urlCustomerTypeInviteAndEarn() {
        return "perks.customer_tapped_invite_button";
    }

    public static String urlInviteAndEarn() {
        return "customer.shared";
    }

    // view for inviteAndEarn business
    public static String urlInviteAndEarnViewed() {
        return "perks.customer_viewed_ie";
    }

    public static String urlCustomerViewed() {
        return "perks.customer_viewed";
    }

    // overlay trigger
    public static String promoOverlayDisplayedUrl() {
        return "site.promo_overlay_displayed";
    }
}
