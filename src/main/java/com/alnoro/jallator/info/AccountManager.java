/*
 * Keeps the signed-in customer's account as one static JSONObject, accountJson, and saves it as a
 * string in the "AccountInfo" preference store so that hasLogin and the lazy getters can reload it
 * after a restart. The create-account, login, auto-login, invite and customer-refresh paths each
 * receive server JSON from JallaTorApi or MergeApiClient. On success they assign accountJson, save
 * it through saveAccountInfo, resync the shipping address book and, in most paths, store the
 * session key in the "pref_autologin" file for later auto-login; on failure they record
 * failReason. The getters read single fields from that JSON and fall back to defaults when a field
 * is absent. The logout paths all end in clearAccountState, which tells the server, deletes the
 * saved JSON and removes many per-user preferences; every field is static and unsynchronized.
 */
package com.alnoro.jallator.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.google.api.client.util.Base64;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.KeyCrypto;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.account.FacebookLogin;
import com.alnoro.jallator.workflow.pages.home.HomeSettings;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the account state is shared by every caller in the process.
 */
public class AccountManager {

    /**
     * Field names of free-product flags in the account JSON; hasFreeMug and hasFreeMagnet read
     * them.
     */
    public static String hasFreeMugKey = "has_free_mug";
    public static String hasFreeMagnetKey = "has_free_magnet";
    public static String hasFreeShipMagnetKey = "has_free_ship_magnet";
    public static String hasDeeplinkFreeMagnetKey = "has_deeplink_free_magnet";
    public static String hasFreeDeluxeCanvasKey = "has_free_deluxe_canvas";
    public static String hasFreeShipDeluxeCanvasKey = "has_free_ship_deluxe_canvas";
    public static String hasDeeplinkFreeDeluxeCanvasKey = "has_deeplink_free_deluxe_canvas";
    /**
     * Set to true by requestUpdate and back to false only by broadcastResultOfUpdateAccountInfo,
     * so it stays true until some path sends that broadcast.
     */
    public static boolean updateInProgress = false;

    /**
     * Null means either no one is logged in or the saved copy has not been loaded yet; hasLogin
     * and several getters reload it from the "AccountInfo" preferences on demand.
     */
    private static JSONObject accountJson = null;
    /**
     * Captured once when the class initializes; while it is null, saveAccountInfo, loadAccountInfo
     * and rememberGoogleWalletAddress return without touching preferences.
     */
    private static Context appContext = PurpleRainApp.getLastInstance();

    /**
     * Mode passed to getSharedPreferences by each method here that opens "pref_autologin"; from
     * API 24 it is MODE_PRIVATE.
     */
    private static final int prefsMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;
    private static final int legacyPrefsMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_WRITEABLE;
    /**
     * Message of the latest failure. Successful logins reset it to null, and the synchronous
     * invite resets it to "" before its request.
     */
    private static String failReason;

    /**
     * Whole error answer of the latest failure; only recordFailure sets it.
     */
    private static JSONObject failLoginJson;

    /**
     * Filled from ref_invite_code by updateAccountInfo and reset to "" by clearAccountState.
     */
    private static String refInviteCode = new String();
    /**
     * Taken from remain_reprint_count by updateAccountInfo (0 when absent) and lowered locally by
     * decreaseRemainReprintCount.
     */
    private static int remainReprintCount = 0;

    /**
     * Names of the success flag and error message fields in server answers, used by
     * updateAccountInfo and the failure handlers.
     */
    private static String resultKey = "result";
    private static String messageKey = "message";
    private static String timeStampKey = "timeStamp";

    /**
     * Names the nested address object in the account JSON; the default*Key names below are fields
     * inside it.
     */
    public static String defaultValuesKey = "defaultValues";
    public static String emailKey = "email";
    public static String freeNumKey = "freeNum";
    /** Key of the free print count in a customer-info answer (the same key as freeNumKey). */
    public static final String FREE_COUNT_KEY = "freeNum";
    /** Key of the address object in a customer-info answer (the same key as defaultValuesKey). */
    public static final String ADDRESS_KEY = "defaultValues";
    /** True while a merged request is fetching the customer (account) info. */
    public static volatile boolean customerRefreshing = false;
    public static String bonusFreeNumKey = "bonusFreeNum";
    /**
     * Of these address field names, getShippingAccountRef reads defaultReferIdKey and
     * getAccountPhoneNumber reads defaultPhoneKey; the others are not read in this class.
     */
    public static String defaultNameKey = "defaultName";
    public static String defaultLastNameKey = "defaultLastName";
    public static String defaultAddress1Key = "defaultAddress1";
    public static String defaultAddress2Key = "defaultAddress2";
    public static String defaultCityKey = "defaultCity";
    public static String defaultCountyKey = "defaultCounty";
    public static String defaultStateKey = "defaultState";
    public static String defaultZipKey = "defaultZip";
    public static String defaultPhoneKey = "defaultPhone";
    public static String defaultReferIdKey = "defaultReferId";
    /**
     * A non-empty last_order_no marks a returning user and makes several success paths call
     * Cart.setInitialPhotoCount(-1).
     */
    public static String lastOrderNoKey = "last_order_no";
    /**
     * Array of cart ids from earlier orders, compared with the current cart by isDuplicatedCartID.
     */
    public static String lastCartIdsKey = "last_cart_ids";

    /**
     * Created lazily by getAddressBook and kept for the rest of the process.
     */
    private static ShippingAddressFlow addressBook;

    /**
     * Loaded from a raw resource on first use by encryptEmail; if loading fails it stays null and
     * the next call tries again.
     */
    private static PublicKey publicKey;
    /**
     * Called after each successful login or account creation so that the shipping address module
     * follows the new account.
     */
    static void refreshAddressBook(){
        syncAddressBook();
    }

    /**
     * onSuccess receives the server's success JSON and onFailure the error JSON; both are
     * optional, because every caller here checks the callback for null first.
     */
    public static interface AccountCallback{
        public void onSuccess(JSONObject json);
        public void onFailure(JSONObject json);
    }

    /**
     * Expects a non-null json, because optString is called on it directly.
     */
    private static void recordFailure(JSONObject json) {
        failLoginJson = json;
        failReason = json.optString(messageKey);
    }


    /**
     * Creates an account and logs it in; accountJson is assigned first, because getSessionKey,
     * getLastOrderNo and the address sync all read the in-memory object rather than the saved
     * copy.
     */
    public static void tryCreateAccount(String emailAddr, String password, String firstName, String lastName, String phone, String referralCode, final AccountCallback callback) {
        JallaTorApi.getsInstance().createAccount(firstName, lastName, emailAddr,
                password, phone, referralCode, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        accountJson = json;
                        PurpleRainApp.resetLaunchTimes();
                        // A new account starts with no remembered payment method, marked by -1.
                        PreferenceStore.instance().put("payment_remeber_pay_method", -1);
                        refreshAddressBook();
                        saveAccountInfo(json);
                        // If the server already knows an earlier order for this email, the cart's
                        // initial photo count is set to -1.
                        if (!TextUtils.isEmpty(getLastOrderNo())) {
                            Cart.getInstance().setInitialPhotoCount(-1);
                        }

                        UserAttributes.setUserAttributes();

                        // Copies the session key from the new JSON into "pref_autologin";
                        // setAutoLoginSessionKey does nothing when the key is missing or empty.
                        setAutoLoginSessionKey(getSessionKey());
                        // The callback runs last, so listeners see the account already saved and
                        // synced.
                        if (callback != null) {
                            callback.onSuccess(json);
                        }
                    }

                    @Override
                    public void onError(JSONObject json) {
                        recordFailure(json);
                        if (callback != null) {
                            callback.onFailure(json);
                        }
                    }
                });
    }

    /**
     * Email and password login. On success it clears the MyDeals BC info before saveAccountInfo
     * logs the new user into MyDeals. On error only the in-memory account is dropped; the saved
     * copy is left in place, so the next hasLogin call reloads it.
     */
    public static void tryLogin(String emailAddr, String password, final AccountCallback callback) {
        JallaTorApi.getsInstance().login(emailAddr, password, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                accountJson = json;
                PurpleRainApp.resetLaunchTimes();
                failReason = null;
                MyDealsFacade.getInstance().clearBcInfo();
                saveAccountInfo(json);
                refreshAddressBook();
                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }

                UserAttributes.setUserAttributes();
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(JSONObject json) {
                accountJson = null;
                failReason = json.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }

    /**
     * Trades a stored client id and session key for fresh account JSON. Unlike the interactive
     * logins, it neither resets launch times, re-stores the session key nor sets user attributes.
     * The callback fires before the initial photo count is adjusted.
     */
    public static void tryAutoLogin(String clientId, String sessionKey, final AccountCallback callback) {
        JallaTorApi.getsInstance().generateSessionKey(clientId, sessionKey, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                accountJson = json;
                failReason = null;
                saveAccountInfo(json);
                refreshAddressBook();

                if (callback != null) {
                    callback.onSuccess(json);
                }
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }
            }

            @Override
            public void onError(JSONObject json) {
                accountJson = null;
                failReason = json.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }

    /**
     * Same exchange as tryAutoLogin, but it also resets launch times and refreshes user attributes
     * after the callback has run.
     */
    public static void tryAutoLoginWithFcInfo(String clientId, String sessionKey, final AccountCallback callback) {
        JallaTorApi.getsInstance().generateSessionKey(clientId, sessionKey, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                accountJson = json;
                PurpleRainApp.resetLaunchTimes();
                failReason = null;

                saveAccountInfo(json);
                refreshAddressBook();

                if (callback != null) {
                    callback.onSuccess(json);
                }
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }

                UserAttributes.setUserAttributes();
            }

            @Override
            public void onError(JSONObject json) {
                accountJson = null;
                failReason = json.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }


    /**
     * Creates or logs in an account from the googleToken argument and the profile fields; success
     * and failure handling match tryCreateAccount, apart from the payment-method reset.
     */
    public static void tryLoginUsingGoogleSignToken(final String emailAddr, final String googleToken, final String firstName, final String lastName, final String id, String phoneNumber, final AccountCallback callback) {

        JallaTorApi.getsInstance().createAccountGoogle(googleToken, firstName, emailAddr, lastName, id, phoneNumber, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {

                accountJson = json;
                PurpleRainApp.resetLaunchTimes();

                //save
                saveAccountInfo(json);
                refreshAddressBook();
                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }

                UserAttributes.setUserAttributes();

                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(JSONObject json) {
                recordFailure(json);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }


    /**
     * Argument order differs from createAccountGoogle (names first, then token and email), so the
     * call must follow JallaTorApi's createAccountFacebook signature.
     */
    public static void tryLoginUsingFacebookToken(final String emailAddr, final String fbToken, final String firstName, final String lastName, final String id, String phoneNumber, final AccountCallback callback) {

        JallaTorApi.getsInstance().createAccountFacebook(firstName, lastName, fbToken, emailAddr, id, phoneNumber, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {

                accountJson = json;
                PurpleRainApp.resetLaunchTimes();

                //save
                saveAccountInfo(json);
                refreshAddressBook();

                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }

                UserAttributes.setUserAttributes();

                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(JSONObject json) {
                recordFailure(json);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }


    /**
     * Never returns null: when no one is logged in, or the field is absent, it returns a new empty
     * object.
     */
    public static JSONObject getInviteJson() {

        if (accountJson != null && accountJson.optJSONObject("invite_earn_message") != null) {
            return accountJson.optJSONObject("invite_earn_message");
        }

        return new JSONObject();
    }


    /**
     * The invite answer replaces the whole account. When it lacks a session key, the current key
     * is copied in so that saving it does not drop the session. If the put throws, the stack trace
     * is printed and the callback is not called.
     */
    public static void inviteAndEarnWithEmail(final String email, final String sender, final AccountCallback callback) {
        JallaTorApi.getsInstance().inviteAndEarn(email, sender, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                String sessionKey = json != null ? json.optString("sessionKey") : null;
                try {
                    if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                        json.put("sessionKey", getSessionKey());
                    }
                    accountJson = json;
                    saveAccountInfo(json);

                    if (callback != null) {
                        callback.onSuccess(json);
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject json) {
                recordFailure(json);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }


    /**
     * Blocks the calling thread until the answer arrives. failReason is cleared to "" first so
     * that a caller can test it afterwards. Only answers whose result flag is true replace the
     * account; a null answer leaves failReason as "".
     */
    public static void inviteAndEarnWithEmailSync(final String email, final String sender) {
        failReason = "";
        JSONObject json = JallaTorApi.getsInstance().inviteAndEarnSync(email, sender);
        if (json != null && json.optBoolean(NetworkRequests.RESULT_KEY)) {

            String sessionKey = json.optString("sessionKey");
            try {
                if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                    json.put("sessionKey", getSessionKey());
                }
                accountJson = json;
                saveAccountInfo(json);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (json != null) {
            // A failed answer is not stored; only its message is kept.
            failReason = json.optString(NetworkRequests.MESSAGE_KEY);
        }


    }


    /**
     * The key is saved under expired_sessionkey before clearAccountState runs, because once
     * accountJson is cleared getSessionKey returns null.
     */
    public static void logoutBySessionExpired() {
        if (!TextUtils.isEmpty(getSessionKey())) {
            PreferenceStore.instance().put("expired_sessionkey", getSessionKey());
        }
        NavigationTracker.getInstance().trackReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_SESSIONEXPIRED);
        clearAccountState();
    }

    /**
     * The reason is tracked even when no one is logged in; the account is cleared only when
     * hasLogin, which may first reload the saved copy, reports a login.
     */
    public static void logoutByUserByLocale() {
        NavigationTracker.getInstance().trackReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_LOGOUT_LOCALE);
        if (hasLogin()) {
            clearAccountState();
        }
    }

    /**
     * Same steps as logoutBySessionExpired, tracked under a different reorder reason.
     */
    public static void logoutByUser() {
        if (!TextUtils.isEmpty(getSessionKey())) {
            PreferenceStore.instance().put("expired_sessionkey", getSessionKey());
        }
        NavigationTracker.getInstance().trackReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_LOGOUT);
        clearAccountState();

    }

    /**
     * Shared teardown for all logout paths; afterwards hasLogin returns false, because the saved
     * JSON is gone as well.
     */
    private static void clearAccountState() {
        UpsellManager.getInstance().leaveUpsellMode();
        // Must run while accountJson still holds the session key, since sendLogoutToServer returns
        // early when getSessionKey is empty.
        sendLogoutToServer();
        accountJson = null;
        AmplitudeTracker.resetUser();
        refInviteCode = "";
        // Passing null deletes the saved JSON; saveAccountInfo then also pushes a null session key
        // to AppConfig and null user fields to MyDeals.
        saveAccountInfo(null);
        FPABTestRepository.setIsReady(false);
        // Blanks the saved shipping and payment form fields so that the next user starts with
        // empty forms.
        clearLocalInstanceInfo();

        // Without this, the next launch could log the previous user back in from "pref_autologin".
        removeAutoLoginSessionKey();
        HomeSettings.INSTANCE.setEnabled(true);
        HomeSettings.INSTANCE.updateFromJson(null);

        //clear data that login user dependent
        if (!GoogleAPIProvider.getSignStatus()) {
            FacebookLogin.logoutByUser(FBYActivity.getLastPossibleActivity());
        }

        BraintreeDeviceData.clearBrainTreeCorrelationId();
        PreferenceStore.instance().remove("select_matte_finish");
        PreferenceStore.instance().remove("homeBanner");
        PreferenceStore.instance().remove("banners_on_order_page");
        PreferenceStore.instance().remove("banners_on_contact_page");

        Cart.getInstance().clearUpsellingState();
        Cart.getInstance().clearScreenIndex();

        //mydeals
        MDCardCacheManager.clearCardItems();
        MDCardCacheManager.getInstance().clearLastClicked();

        // The notice flag is overwritten with false only when a string value is stored under that
        // key.
        if (PreferenceStore.instance().getString("holidaycard_notice", null) != null) {
            PreferenceStore.instance().put("holidaycard_notice", false);
        }
        RewardsManager.getInstance().clearCache();

        PreferenceStore.instance().remove("Sign_page_show_password");
        PreferenceStore.instance().remove("Sign_page_name");
        PreferenceStore.instance().remove("Sign_page_password");

        PreferenceStore.instance().remove("pament_upgrade_shipping");
        PreferenceStore.instance().remove("latest_pay_method");
        PreferenceStore.instance().remove(AccountManager.getEmail() + "crafty_original_select_data");

        PreferenceStore.instance().remove("photo_reminder_had_show");
        // Removes the preference named by the promo code of the select_sizes_sale_experiment test,
        // when that test has a non-empty code.
        FPABTestRepository.ABTestModel tsModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");
        if (tsModel != null && !TextUtils.isEmpty(tsModel.getPromo_code())) {
            PreferenceStore.instance().remove(tsModel.getPromo_code());
        }


        // With these flags removed, the drawer badges and notices read their defaults again for
        // the next user.
        PreferenceStore.instance().remove("is_first_see_drawer_mydeals");
        PreferenceStore.instance().remove("is_drawer_mydeals_clicked");
        PreferenceStore.instance().remove("is_drawer_reward_clicked");
        PreferenceStore.instance().remove("key_seen_in_drawer_reward");
        PreferenceStore.instance().remove("key_seen_in_drawer_pb");
        PreferenceStore.instance().remove("key_seen_in_drawer_fp");
        PreferenceStore.instance().remove("key_seen_in_drawer_ink");
        PreferenceStore.instance().remove("key_seen_in_drawer_gift");
        PreferenceStore.instance().remove("key_seen_in_drawer_fc");

        PreferenceStore.instance().remove("is_first_see_drawer_account");

        PreferenceStore.instance().remove("mystery_gift_seen_in_drawer");

        PreferenceStore.instance().remove("mystery_gift_click_drawer");

    }

    /**
     * Fields are overwritten with "" (and the reference and pay method with -1) rather than
     * removed, so readers see empty values instead of missing keys.
     */
    public static void clearLocalInstanceInfo() {
        PreferenceStore.instance().put("shippingaddress_first_name", "");
        PreferenceStore.instance().put("shippingaddress_last_name", "");
        PreferenceStore.instance().put("shippingaddress_address_line1", "");
        PreferenceStore.instance().put("shippingaddress_address_via", "");
        PreferenceStore.instance().put("shippingaddress_address_numerocivico", "");
        PreferenceStore.instance().put("shippingaddress_address_line2", "");
        PreferenceStore.instance().put("shippingaddress_city", "");
        PreferenceStore.instance().put("shippingaddress_county", "");
        PreferenceStore.instance().put("shippingaddress_state", "");
        PreferenceStore.instance().put("shippingaddress_reference", -1);
        PreferenceStore.instance().put("shippingaddress_zipcode", "");
        PreferenceStore.instance().put("shippingaddress_phone", "");
        PreferenceStore.instance().put("payment_remeber_pay_method", -1);
        PreferenceStore.instance().put("payment_credit_number", "");
        PreferenceStore.instance().put("payment_credit_expiration_date", "");
        PreferenceStore.instance().put("referralOther", "");
    }

    /**
     * Persists the account, or deletes it when json is null, then pushes the current session and
     * user to AppConfig, Amplitude and MyDeals. hasFreeMagnet and the other getters called here
     * read accountJson, not the json argument, so callers assign accountJson first.
     */
    public static void saveAccountInfo(JSONObject json) {
        if (appContext == null) return;
        PreferenceStore prefs = PurpleRainApp.getLastInstance().getPreferences("AccountInfo");
        if (json == null) {
            prefs.remove("json");
        } else {
            prefs.putString("json", json.toString());

            // When the account has no free magnet, the magnet upsell data is consumed.
            if (!AccountManager.hasFreeMagnet()) {
                UpsellManager.getInstance().consumeUpsellData(ProductType.MAGNET);
            }

        }

        if (AccountManager.getBaseId() != null) {
            AmplitudeTracker.setUserId(AccountManager.getBaseId());
        }

        AppConfig.setSessionKey(getSessionKey());
        // The sign page's saved name and password are cleared on every save, including logout.
        PreferenceStore.instance().remove("Sign_page_name");
        PreferenceStore.instance().remove("Sign_page_password");
        PreferenceStore.instance().remove("pament_upgrade_shipping");
        MyDealsFacade.getInstance().loginUser(AccountManager.getSessionKey(), null, AccountManager.getAccountFirstName(), AccountManager.getEmail(), AccountManager.getAccountLastName());

        if (json != null) {
            MyDealsRepository.getInstance().getMyDealsListFromService();
            // Device data is requested 5 * 1000 = 5000 ms later on the main thread, and only after
            // a real account was saved.
            PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    BraintreeDeviceData.requestDeviceDataAtLaunch(null);
                }
            }, 5 * 1000);
        }


        // Each ab_test entry becomes the user property "ABTest.<key>". A string value is used
        // directly, an object value contributes its ab_result, and any other type is skipped; for
        // example {"checkout":"B"} sets ABTest.checkout to "B".
        if (json != null) {
            JSONObject abTestJson = json.optJSONObject("ab_test");
            if (abTestJson != null) {
                Iterator<String> keys = abTestJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object val = abTestJson.opt(key);
                    if (val instanceof String) {
                        AmplitudeTracker.setUserProperty("ABTest." + key, (String) val);
                    } else if (val instanceof JSONObject) {
                        AmplitudeTracker.setUserProperty("ABTest." + key, ((JSONObject) val).optString("ab_result"));
                    }
                }

            }
        }
    }

    /**
     * Returns null when nothing is saved, because parsing the "" default throws and the catch
     * returns null; it also returns null when appContext is null.
     */
    public static JSONObject loadAccountInfo() {
        if (appContext == null) return null;
        PreferenceStore prefs = PurpleRainApp.getLastInstance().getPreferences("AccountInfo");
        try {
            return new JSONObject(prefs.getString("json", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes only the in-memory account, not the saved copy; hasLogin may first reload the saved
     * account to decide whether the update applies.
     */
    public static void updateShippingAddress(JSONObject shippingAddress) {
        if (hasLogin()) {
            try {
                accountJson.put(defaultValuesKey, shippingAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the address under "gwaddr" in the same "AccountInfo" store, or removes it when null
     * is passed.
     */
    public static void rememberGoogleWalletAddress(JSONObject googleWalletAddress) {
        if (appContext == null) return;
        PreferenceStore prefs = PurpleRainApp.getLastInstance().getPreferences("AccountInfo");
        if (googleWalletAddress == null) {
            prefs.remove("gwaddr");
        } else {
            prefs.putString("gwaddr", googleWalletAddress.toString());
        }
    }

    /**
     * In-memory only, and ignored when no account is loaded.
     */
    public static void updateFreeCount(int freeCount) {
        if (accountJson == null) return;
        try {
            accountJson.put(freeNumKey, freeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides lazy loading, a reload that finds a session key writes it back into
     * "pref_autologin", so calling this has side effects on the first call after a restart.
     */
    public static boolean hasLogin() {
        if (accountJson == null) {
            // load

            accountJson = loadAccountInfo();

            if (!TextUtils.isEmpty(getSessionKey())) {
                setAutoLoginSessionKey(getSessionKey());
            }
        }
        return accountJson != null;
    }

    public static String getFailReason() {
        return failReason;
    }

    public static JSONObject getFailLoginJson() {
        return failLoginJson;
    }

    /**
     * Starts from ProductController's default count and keeps it when no account is loaded or
     * freeNum is missing or not an integer.
     */
    public static int getFreeCount() {
        int freeNum = ProductController.sharedController().getDefaultFreeCount();
        if (accountJson != null) {
            try {
                freeNum = accountJson.getInt(freeNumKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return freeNum;
    }

    /**
     * Reads the integer under the given name inside the free_num_multy object; returns 0 when
     * either is missing.
     */
    public static int getAppFreeCount(String name) {

        if (accountJson != null) {
            try {
                return accountJson.getJSONObject("free_num_multy").getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public static int getFreePhotoPrintedCount() {

        if (accountJson != null) {

            try {
                return accountJson.getInt("free_photo_printed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }


    public static boolean isMyDealsFromDrawerEnabled() {
        boolean isEnable = false;
        if (accountJson != null) {
            isEnable = JsonUtils.optBoolean(accountJson, "mydeals_drawer_enable", false);
        }

        return isEnable;
    }


    /**
     * Logged out gives false; logged in without the field gives true, because the default passed
     * to optBoolean is true.
     */
    public static boolean hasFreeMug() {
        boolean hasFreeMug = false;
        if (accountJson != null) {
            hasFreeMug = JsonUtils.optBoolean(accountJson, hasFreeMugKey, true);
        }
        return hasFreeMug;
    }

    /**
     * With a current deep link URL, only the account field named by its magnet_activity_switch
     * parameter counts and the stored magnet flags are ignored, and isMcMagnetBday forces true.
     * Otherwise any of the three flags set to true gives true, and no flag at all also gives true.
     * Example: {"has_free_magnet":false} gives false, while {} gives true.
     */
    public static boolean hasFreeMagnet() {
        if (accountJson == null) return false;

        boolean hasFreeMagnet = false;

        if (DeepLinkManager.sharedController().getCurrentDeepLink() != null && !TextUtils.isEmpty(DeepLinkManager.sharedController().getCurrentDeepLink().url)) {
            HashMap<String, String> parameters = DeepLinkManager.sharedController().urlGetParameters(DeepLinkManager.sharedController().getCurrentDeepLink().url);
            if (parameters.containsKey("magnet_activity_switch")) {
                String key = parameters.get("magnet_activity_switch");
                // has() is checked first because optBoolean with a true default would otherwise
                // count a missing field as a free magnet.
                if (accountJson.has(key) && JsonUtils.optBoolean(accountJson, key, true)) {
                    hasFreeMagnet = true;
                }
            }
            if (HomeAnimatorUtils.isMcMagnetBday()) {
                return true;
            }
            return hasFreeMagnet;
        }

        if (accountJson.has(hasFreeMagnetKey) && JsonUtils.optBoolean(accountJson, hasFreeMagnetKey, true)) {
            hasFreeMagnet = true;
        }

        if (accountJson.has(hasFreeShipMagnetKey) && JsonUtils.optBoolean(accountJson, hasFreeShipMagnetKey, true)) {
            hasFreeMagnet = true;
        }

        if (accountJson.has(hasDeeplinkFreeMagnetKey) && JsonUtils.optBoolean(accountJson, hasDeeplinkFreeMagnetKey, true)) {
            hasFreeMagnet = true;
        }

        // without any magnet flag the magnet counts as free
        if (!accountJson.has(hasFreeMagnetKey) && !accountJson.has(hasFreeShipMagnetKey) && !accountJson.has(hasDeeplinkFreeMagnetKey)) {
            return true;
        }

        return hasFreeMagnet;
    }

    public static String getRefInviteCode() {
        return refInviteCode;
    }

    public static int getRemainReprintCount() {
        return remainReprintCount;
    }

    /**
     * Lowers only the in-memory count; the next updateAccountInfo replaces it with the server
     * value.
     */
    public static void decreaseRemainReprintCount() {
        remainReprintCount--;
    }

    public static int getEarnedFreedCount() {
        if (accountJson != null) {
            try {
                return accountJson.getInt("share_earn_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns null when no account is loaded or the email field is missing or JSON null.
     */
    public static String getEmail() {
        String email = null;
        if (accountJson != null && !accountJson.isNull(emailKey)) {
            try {
                email = accountJson.getString(emailKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return email;
    }

    public static String getBaseId() {
        String id = null;
        if (accountJson != null && !accountJson.isNull("customer_base_id")) {
            try {
                id = accountJson.getString("customer_base_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return id;
    }

    /**
     * Read with optString after the isNull check, so no exception path is needed.
     */
    public static String getExtBaseId() {
        String id = null;
        if (accountJson != null && !accountJson.isNull("ext_base_id")) {
            id = accountJson.optString("ext_base_id");
        }

        return id;
    }

    public static String getAvatar() {
        String avatar = null;
        if (accountJson != null && !accountJson.isNull("customer_avatar")) {
            try {
                avatar = accountJson.getString("customer_avatar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return avatar;
    }

    public static String getLastOrderNo() {
        String lastOrderNum = null;
        if (accountJson != null && !accountJson.isNull(lastOrderNoKey)) {
            try {
                lastOrderNum = accountJson.getString(lastOrderNoKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lastOrderNum;
    }

    public static boolean hasPlacedHolidayCardOrderThisYear() {
        boolean result = false;
        if (accountJson != null && !accountJson.isNull("is_holiday_card_ordered_this_year")) {
            result = JsonUtils.optBoolean(accountJson, "is_holiday_card_ordered_this_year", false);
        }

        return result;
    }

    /**
     * Always returns a list, which is empty when no account is loaded or last_cart_ids is absent.
     */
    public static ArrayList<String> getLastCartIDs() {
        ArrayList<String> list = new ArrayList<String>();
        if (accountJson != null && !accountJson.isNull(lastCartIdsKey)) {
            try {
                JSONArray array = accountJson.optJSONArray(lastCartIdsKey);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Compares the current cart id with each earlier cart id, ignoring case; an empty list gives
     * false.
     */
    public static boolean isDuplicatedCartID() {
        ArrayList<String> list = getLastCartIDs();
        if (list == null || list.size() <= 0) {
            return false;
        }

        String cartId = Cart.getInstance().getCartId();
        for (String s : list) {
            if (cartId.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the duplicate check to one run per process.
     */
    private static boolean duplicateChecked = false;

    /**
     * The flag is set before the login test, so a user who logs in later in the same process is
     * not checked. When the current cart id matches an earlier order's cart, the app navigates
     * back to the default target. The finally block clears the checkout-clicked state even if
     * navigation throws.
     */
    public static void checkDuplicatedCartID() {
        if (duplicateChecked) {
            return;
        }

        duplicateChecked = true;

        if (!hasLogin()) {
            return;
        }

        if (!isDuplicatedCartID()) {
            return;
        }

        try {
            NavigationTracker.getInstance().trackReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_DUPLICATED);
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HomeState.setCheckoutClicked(false);
        }
    }

    public static boolean isReturningUser() {
        return !TextUtils.isEmpty(getLastOrderNo());
    }

    /**
     * Returns null when no account is loaded or cc_num is missing.
     */
    public static String getCCNumber() {
        String ccNumber = null;
        if (accountJson != null) {
            try {
                ccNumber = accountJson.getString("cc_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ccNumber;
    }

    /**
     * A missing recharge_agreement_id or cc_num makes getString throw; the exception is reported
     * and the result stays false.
     */
    public static boolean getRememberForUser() {
        boolean bRemember = false;
        if (accountJson != null) {
            try {
                String recharge_agreement_id = accountJson.getString("recharge_agreement_id");
                String cc_number = accountJson.getString("cc_num");

                //当两项都具有具体有效的数据时，才认为是单独记住了remember for payment
                if (!recharge_agreement_id.isEmpty() && !cc_number.isEmpty())
                    bRemember = true;

            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }
        return bRemember;
    }

    /**
     * Unlike getRememberForUser, this reads the stored switch flag remembered_for_user directly.
     */
    public static boolean getRememberSwitchValue() {
        boolean bRemember = false;
        if (accountJson != null) {
            bRemember = JsonUtils.optBoolean(accountJson, "remembered_for_user", false);
        }

        return bRemember;
    }

    /**
     * Returns "" rather than null when nothing is available.
     */
    public static String getRechargeAgreementId() {
        String agreementId = "";
        if (accountJson != null && !accountJson.isNull("recharge_agreement_id")) {
            try {
                agreementId = accountJson.getString("recharge_agreement_id");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return agreementId;
    }

    /**
     * Reads defaultReferId inside the defaultValues object; a missing field is reported and "" is
     * returned.
     */
    public static String getShippingAccountRef() {
        String referId = "";
        if (accountJson != null && !accountJson.isNull(defaultValuesKey)) {
            try {
                JSONObject defaultObj = accountJson.getJSONObject(defaultValuesKey);
                referId = defaultObj.getString(defaultReferIdKey);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return referId;
    }

    public static String getAccountLastName() {
        String lastName = null;
        if (accountJson != null && !accountJson.isNull("last_name")) {
            try {
                lastName = accountJson.getString("last_name");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return lastName;
    }

    public static String getDateCreated() {
        String date = null;
        if (accountJson != null && !accountJson.isNull("date_created")) {
            try {
                date = accountJson.getString("date_created");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return date;
    }

    /**
     * True unless is_customer_pb holds a non-zero integer, so it is also true when no account can
     * be loaded.
     */
    public static boolean isNewToPB() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int isCustomerPb = 0;
        if (accountJson != null && !accountJson.isNull("is_customer_pb")) {
            try {
                isCustomerPb = accountJson.getInt("is_customer_pb");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return isCustomerPb == 0;
    }

    /**
     * Lazily loads the account, then reports true only when pt_purchase_count is a positive
     * integer; a missing, null or non-numeric value counts as 0.
     */
    public static boolean isUserBuyOnPT() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("pt_purchase_count")) {
            try {
                data = accountJson.getInt("pt_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same pattern as isUserBuyOnPT, reading pb_purchase_count.
     */
    public static boolean isUserBuyOnPB() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("pb_purchase_count")) {
            try {
                data = accountJson.getInt("pb_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same pattern, reading fp_purchase_count.
     */
    public static boolean isUserBuyOnFP() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("fp_purchase_count")) {
            try {
                data = accountJson.getInt("fp_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same pattern, reading ink_purchase_count.
     */
    public static boolean isUserBuyOnInk() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("ink_purchase_count")) {
            try {
                data = accountJson.getInt("ink_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same pattern, reading gift_purchase_count.
     */
    public static boolean isUserBuyOnGift() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("gift_purchase_count")) {
            try {
                data = accountJson.getInt("gift_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same pattern, reading fc_purchase_count.
     */
    public static boolean isUserBuyOnFcuk() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int data = 0;
        if (accountJson != null && !accountJson.isNull("fc_purchase_count")) {
            try {
                data = accountJson.getInt("fc_purchase_count");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return data > 0;
    }

    /**
     * Same rule as isNewToPB, applied to is_customer_pt.
     */
    public static boolean isNewToPT() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int isCustomerPT = 0;
        if (accountJson != null && !accountJson.isNull("is_customer_pt")) {
            try {
                isCustomerPT = accountJson.getInt("is_customer_pt");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return isCustomerPT == 0;
    }


    /**
     * Returns false only when the boolean field is_customer_fc is true; this and the next three
     * methods read boolean flags rather than integer counts.
     */
    public static boolean isNewToFC() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        boolean result = false;
        if (JsonUtils.optBoolean(accountJson, "is_customer_fc", false)) {
            result = true;
        }

        return !result;
    }


    public static boolean isNewToInk() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        boolean result = false;
        if (JsonUtils.optBoolean(accountJson, "is_customer_ink", false)) {
            result = true;
        }

        return !result;
    }

    /**
     * Reads is_real_customer_ink, a different field from the one isNewToInk reads.
     */
    public static boolean isNewToInkMyOrders() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        boolean result = false;
        if (JsonUtils.optBoolean(accountJson, "is_real_customer_ink", false)) {
            result = true;
        }

        return !result;
    }


    public static boolean isNewToGift() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        boolean result = false;
        if (JsonUtils.optBoolean(accountJson, "is_customer_fg", false)) {
            result = true;
        }

        return !result;
    }

    /**
     * Loads the account if needed and hands it to HomeSettings, even when it is still null.
     */
    public static void loadSweepstakesDrawerInfo() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }
        HomeSettings.INSTANCE.updateFromJson(accountJson);

    }

    public static boolean isPolicyAccepted() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        boolean policyAccepted = false;
        if (accountJson != null) {

            policyAccepted = JsonUtils.optBoolean(accountJson, "policy_accepted", false);
        }

        return policyAccepted;
    }

    /**
     * Only the exact integer 1 enables the card; a missing field or any other number counts as 0
     * or disabled.
     */
    public static boolean shouldShowHolidayCard() {
        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        int isHolidayCardEnable = 0;
        if (accountJson != null && !accountJson.isNull("holiday_card_enable")) {
            try {
                isHolidayCardEnable = accountJson.getInt("holiday_card_enable");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return isHolidayCardEnable == 1;
    }

    public static String getAccountFirstName() {
        String firstName = null;
        if (accountJson != null && !accountJson.isNull("first_name")) {
            try {
                firstName = accountJson.getString("first_name");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return firstName;
    }

    /**
     * Reads defaultPhone inside the defaultValues object; returns null when either is missing.
     */
    public static String getAccountPhoneNumber() {
        String phone = null;
        if (accountJson != null && !accountJson.isNull(defaultValuesKey)) {
            try {
                JSONObject defaultObj = accountJson.getJSONObject(defaultValuesKey);
                phone = defaultObj.getString(defaultPhoneKey);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return phone;
    }

    public static String getInviteCode() {
        String code = null;
        if (accountJson != null) {
            try {
                code = accountJson.getString("invite_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return code;
    }

    /**
     * Maps email_verify_status to a code: "email_verify_needed" gives 1, "email_verify_sent" gives
     * 2, and anything else, missing or empty gives 0.
     */
    public static int getEmailStatus() {
        int status = 0;

        if (accountJson != null && !accountJson.isNull("email_verify_status")) {
            String statusString = accountJson.optString("email_verify_status");
            if (!TextUtils.isEmpty(statusString)) {
                if ("email_verify_needed".equals(statusString)) {
                    status = 1;
                } else if ("email_verify_sent".equals(statusString)) {
                    status = 2;
                }
            }
        }

        return status;
    }

    /**
     * Uses getBoolean, so a value that is not a boolean is reported and the result is false.
     */
    public static boolean isTestCC() {
        boolean isTestCC = false;
        if (accountJson != null && !accountJson.isNull("test_cc_num")) {
            try {
                isTestCC = accountJson.getBoolean("test_cc_num");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }

        return isTestCC;
    }

    private static boolean elvChargeback = false;

    /**
     * Copies each entry of the elv object into a map as a string. Returns null when no elv is
     * present or on any exception, including a NullPointerException when no account is loaded.
     */
    public static HashMap<String, String> getELVInforamtions() {
        try {
            if (accountJson.has("elv")) {
                JSONObject json = accountJson.getJSONObject("elv");
                HashMap<String, String> result = new HashMap<String, String>();

                JSONArray names = json.names();
                for (int i = 0; i < names.length(); i++) {
                    String key = (String) names.get(i);
                    result.put(key, json.getString(key));
                }

                return result;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Stores the flag in elvChargeback.
     */
    public static void setIsELVChargeback(boolean isChargeback) {
        elvChargeback = isChargeback;
    }

    public static void requestUpdate() {
        requestUpdate(null);
    }

    /**
     * When no account is loaded, the callback's onError(null) is called at once. Otherwise it sets
     * updateInProgress and asks MergeApiClient for the "customer" data. Only the exception path
     * here broadcasts; otherwise the broadcast comes from onUpdateSuccess or onUpdateFailed.
     */
    public static void requestUpdate(final JallaTorApi.ApiCallback callback) {
        if (accountJson == null) {
            if (callback != null) {
                callback.onError(null);
            }
        } else {
            try {
                updateInProgress = true;
                List<String> types = new ArrayList<String>();
                types.add("customer");
                MergeApiClient.getInstance().fetchMergedData(false, false, types, callback);
            } catch (Exception e) {
                broadcastResultOfUpdateAccountInfo(false);
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onError(null);
                }
            }
        }
    }

    /**
     * Entry point for a finished customer refresh; updateAccountInfo sends the broadcast on its
     * success path and on most failures.
     */
    public static void onUpdateSuccess(JSONObject json) {
        updateAccountInfo(json);
    }

    public static void onUpdateFailed(JSONObject json) {
        broadcastResultOfUpdateAccountInfo(false);
    }

    /**
     * Returns null when no account is loaded or the JSON has no sessionKey; any exception is
     * swallowed.
     */
    public static String getSessionKey() {

        try {
            if (accountJson != null && accountJson.has("sessionKey")) {
                return accountJson.getString("sessionKey");
            }

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Skipped when there is no session key. A failed logout only shows the server message in a
     * toast; the local account is cleared by the caller either way.
     */
    public static void sendLogoutToServer() {
        if (TextUtils.isEmpty(getSessionKey())) {
            return;
        }

        try {
            JallaTorApi.getsInstance().logout(new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    Logger.debug("Logout", json.toString());
                }

                @Override
                public void onError(JSONObject json) {
                    ToastMaker.makeText(appContext, json.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
                    Logger.debug("Logout", json.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.error(e.toString());
        }
    }

    public static void updateDirectly(JSONObject json) {
        if (accountJson == null || json == null) {
            return;
        }

        try {
            if (getEmail().equalsIgnoreCase(json.getString(AccountManager.emailKey))) {
                String sessionKey = json.optString("sessionKey");
                if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                    json.put("sessionKey", getSessionKey());
                }
                accountJson = json;
                saveAccountInfo(accountJson);
                Logger.error("Account", "account info updated");

                //Since account info updated then user info need update too
                UserAttributes.setUserAttributes();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * A true result replaces the account while keeping the current session key when the answer
     * lacks one, updates the derived fields, saves and syncs, then broadcasts true. Error 3 only
     * shows the server message and sends no broadcast, so updateInProgress is not reset on that
     * path. Any other failure throws to the catch block, which broadcasts false.
     */
    public static void updateAccountInfo(JSONObject json) {

        try {
            if (json != null && json.getBoolean(resultKey)) {
                String sessionKey = json.optString("sessionKey");
                if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                    json.put("sessionKey", getSessionKey());
                }
                accountJson = json;
                remainReprintCount = accountJson.optInt("remain_reprint_count", 0);
                refInviteCode = accountJson.optString("ref_invite_code");

                // HomeSettings is updated before saving, so home settings follow the new JSON even
                // if later steps throw.
                HomeSettings.INSTANCE.updateFromJson(accountJson);
                saveAccountInfo(accountJson);

                syncAddressBook();
                Logger.error("Account", "account info updated");
                broadcastResultOfUpdateAccountInfo(true);
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setInitialPhotoCount(-1);
                }

                //Since account info updated then user info need update too
                UserAttributes.setUserAttributes();
            } else {
                if (json != null && !json.getBoolean(resultKey)) {
                    if (json.optInt("error") == 3) {
                        if (json.optString(messageKey) != null && FBYActivity.getLastPossibleActivity() != null) {
                            ToastMaker.makeText(FBYActivity.getLastPossibleActivity(), json.optString(messageKey), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        throw new Exception("Exception-getAccountInfo");
                    }
                } else {
                    throw new Exception("Exception-getAccountInfo");
                }
            }
        } catch (Exception e) {
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Ends an update: it clears updateInProgress and sends the local broadcast
     * "refresh_remain_count" with the extra isGetAccountInfoSuccessfully.
     */
    public static void broadcastResultOfUpdateAccountInfo(boolean isSuccess) {
        updateInProgress = false;
        Intent intent = new Intent();
        intent.setAction("refresh_remain_count");
        intent.putExtra("isGetAccountInfoSuccessfully", isSuccess);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Writes client_id only when it differs from the stored value, which avoids a needless commit.
     */
    public static void setAutoLoginInstallId(String clientID) {
        SharedPreferences prefSep = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        String id = prefSep.getString("client_id", "");
        if (!clientID.equals(id)) {
            SharedPreferences.Editor ed = prefSep.edit();
            ed.putString("client_id", clientID);
            ed.commit();

        }

    }

    /**
     * Writes the auto-login data in one commit: session key, install id, country, the language
     * under "launguage" when set, and the email encrypted with the bundled public key. An empty
     * key returns before anything is written.
     */
    public static void setAutoLoginSessionKey(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }

        SharedPreferences prefSep = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);


        SharedPreferences.Editor ed = prefSep.edit();
        ed.putString("autologin_sessionkey", sessionKey);
        ed.putString("client_id", UrlConfig.getInstallID());
        ed.putString("country", LocaleUtils.getCountry());

        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getLanguage())) {
            ed.putString("launguage", LocaleManager.sharedManager().getLanguage());
        }
        if (!TextUtils.isEmpty(AccountManager.getEmail())) {
            String encryptResult = encryptEmail(AccountManager.getEmail());
            // When encryption fails, the email field is not written in this commit.
            if (!TextUtils.isEmpty(encryptResult)) {
                ed.putString("email", encryptResult);
            }
        }
        ed.commit();


        // AppConfig's auto-login customer id comes from ext_base_id, not customer_base_id.
        AppConfig.setAutoLoginCustomerId(getExtBaseId());
    }

    /**
     * Loads the public key on first use, encrypts the email's bytes in the platform default
     * charset, and returns them Base64-encoded; it returns null if the key cannot be loaded or
     * encryption throws.
     */
    private static String encryptEmail(String email) {
        if (publicKey == null) {
            InputStream inPublicKey = null;
            inPublicKey = PurpleRainApp.getLastInstance().getResources().openRawResource(R.raw.sec_key);
            try {
                publicKey = KeyCrypto.loadPublicKey(inPublicKey);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if (publicKey != null) {
            try {
                byte[] data = email.getBytes();
                byte[] encryptedData = KeyCrypto.encryptData(data, publicKey);
                return Base64.encodeBase64String(encryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Commits each value only when it changed; an empty language leaves the stored one unchanged.
     */
    public static void setAutoLoginCountry(String country, String launguage) {
        SharedPreferences prefSep = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        String savedCountry = prefSep.getString("country", "");
        if (!country.equals(savedCountry)) {
            SharedPreferences.Editor ed = prefSep.edit();
            ed.putString("country", country);
            ed.commit();
        }

        if (!TextUtils.isEmpty(launguage)) {
            String saveLaunguage = prefSep.getString("launguage", "");
            if (!launguage.equals(saveLaunguage)) {
                SharedPreferences.Editor ed = prefSep.edit();
                ed.putString("launguage", launguage);
                ed.commit();
            }
        }

    }

    /**
     * True when logged out, when there is no ab_test object, when the key is missing (the default
     * is "A") or when its value is "A". An object value, which saveAccountInfo reads through
     * ab_result, is turned into its JSON text here and so gives false.
     */
    public static boolean isVariationBaseline(String abTestKey) {
        if (accountJson != null) {
            JSONObject abTestJson = accountJson.optJSONObject("ab_test");
            if (abTestJson != null) {
                return abTestJson.optString(abTestKey, "A").equals("A");
            }
        }
        return true;
    }

    /**
     * Same rule as isVariationBaseline.
     */
    public static boolean isPopUpVariationBaseline(String abTestKey) {
        if (accountJson != null) {
            JSONObject abTestJson = accountJson.optJSONObject("ab_test");
            if (abTestJson != null) {
                return abTestJson.optString(abTestKey, "A").equals("A");
            }
        }
        return true;
    }

    /**
     * Removes only the session key; client_id, country, language and email stay in
     * "pref_autologin".
     */
    public static void removeAutoLoginSessionKey() {
        SharedPreferences prefSep = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        SharedPreferences.Editor ed = prefSep.edit();
        ed.remove("autologin_sessionkey");
        ed.commit();

        AppConfig.removeAutoLoginCustomerId();
    }


    public static void hasSeenDrawerAccount() {

        PreferenceStore.instance().put("is_first_see_drawer_account", false);
    }

    /**
     * Defaults to true until hasSeenDrawerAccount stores false; clearAccountState removes the flag
     * again at logout.
     */
    public static boolean showDrawerAccountNotice() {

        return PreferenceStore.instance().getBoolean("is_first_see_drawer_account", true);
    }

    /**
     * Builds a drawer item from each entry of free_pcu_items and marks it as a free PCU item; the
     * result is empty when no account can be loaded or the array is missing or empty.
     */
    public static List<Price.DrawerItem> getFreePCUDrawerItems() {

        if (accountJson == null) {
            accountJson = loadAccountInfo();
        }

        List<Price.DrawerItem> freeItems = new ArrayList<Price.DrawerItem>();
        if (accountJson != null) {
            JSONArray freeItemsArray = accountJson.optJSONArray("free_pcu_items");
            if (freeItemsArray != null && freeItemsArray.length() > 0) {
                for (int i = 0; i < freeItemsArray.length(); i++) {
                    Price.DrawerItem item = Price.DrawerItem.loadFromJson(freeItemsArray.optJSONObject(i));
                    item.setFreePCUItem(true);
                    freeItems.add(item);
                }

            }

        }

        return freeItems;
    }

    /**
     * Inserts the free items right after the first "home" item, keeping their order; without a
     * home item they go in from index 1. Example: [home, orders] plus [a, b] gives [home, a, b,
     * orders]. The list passed in is changed and returned.
     */
    public static ArrayList<Price.DrawerItem> addFreePCUItemIfHave(ArrayList<Price.DrawerItem> drawerItems) {

        List<Price.DrawerItem> freePCUItems = getFreePCUDrawerItems();
        if (freePCUItems == null || freePCUItems.size() <= 0) {
            return drawerItems;
        }

        int homeIndex = 0;
        for (int i = 0; i < drawerItems.size(); i++) {
            if ("home".equalsIgnoreCase(drawerItems.get(i).getId())) {
                homeIndex = i;
                break;
            }
        }
        for (int j = 0; j < freePCUItems.size(); j++) {
            drawerItems.add(homeIndex + 1 + j, freePCUItems.get(j));
        }
        return drawerItems;
    }

    /**
     * User info is set before the referral is applied; the account's shipping reference and the
     * deep-link referral code go to applyReferral, and the current email is set on its result.
     */
    private static void syncAddressBook() {
        setAddressUserInfo();
        String referral = DeepLinkManager.sharedController().getReferralCode();
        String ref = getShippingAccountRef();
        ShippingAddressManager.getInstance().applyReferral(ref, referral).setEmail(AccountManager.getEmail());
    }

    /**
     * Rebuilds the shipping module's user info when it has none or when the logged-in email
     * differs from the one it holds; a null email leaves existing info untouched.
     */
    public static void setAddressUserInfo() {

        if (ShippingAddressManager.getInstance().getUserInfo() == null || ((AccountManager.getEmail() != null && !AccountManager.getEmail().equals(ShippingAddressUtils.getUserEmail())))) {
            ShippingAddressUtils.ShippingAddressBuilder shippingAddress = new ShippingAddressUtils.ShippingAddressBuilder();
            shippingAddress.setUserInfo(AccountManager.getAccountFirstName(), AccountManager.getAccountLastName(), AccountManager.getEmail());

            ShippingAddressManager.getInstance().setUserInfo(shippingAddress.build());
        }
    }

    public static ShippingAddressFlow getAddressBook() {
        if (addressBook == null) {
            addressBook = new ShippingAddressFlow();
        }
        return addressBook;
    }


    /**
     * Asks ShippingAddressManager whether an address exists for the current email, which may be
     * null.
     */
    public static boolean hasAddress() {
        return ShippingAddressManager.getInstance().hasAddress(AccountManager.getEmail());
    }

    public static boolean isValidPassword(String password) {
        return true;
    }

    /**
     * Copies the address book's saved address into the cart; any exception is reported and not
     * rethrown.
     */
    public static void setPreSelectedAddress() {
        try {
            ShippingAddress shippingAddress = AccountManager.getAddressBook().getSavedAddress();
            Cart.getInstance().setShippingAddress(shippingAddress);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * A successful reset request leaves the account state untouched; a failure is recorded in
     * failReason and failLoginJson before the callback runs.
     */
    public static void tryResetPassword(String emailAddr, final AccountCallback callback) {
        JallaTorApi.getsInstance().forgotPassword(emailAddr, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(JSONObject json) {
                recordFailure(json);
                if (callback != null) {
                    callback.onFailure(json);
                }
            }
        });
    }

}
