/*
 * Singleton facade that host code configures and then uses to open the address screen and to query
 * or change saved addresses. The config setters hand JSON or flags to static stores and return
 * this for chaining. setUserInfo has to come before any start method, because checkConfigured
 * refuses to launch without user info and a user email. Each launch registers the caller's
 * callback in AddressCache under a tag made from the calling activity's class and puts that tag
 * into the Intent for ShippingAddressActivity; releaseActivity and the broadcasts use the same
 * tag. Address lookups, saves and validation go through the AddressRepository singleton.
 */
package com.jallator.shippingaddress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.jallator.shippingaddress.data.CorrectionalFacilityStore;
import com.jallator.shippingaddress.data.CountryRepository;
import com.jallator.shippingaddress.data.KnownFromRepository;
import com.jallator.shippingaddress.data.OutsideStateStore;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.data.ValidationRules;
import com.jallator.shippingaddress.entity.KnownFrom;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShippingAddressManager {
    /**
     * Created lazily in getInstance, under the class lock on first creation.
     */
    private static ShippingAddressManager instance;
    /**
     * Null until setUserInfo; getReferral, setEmail and checkConfigured treat null as not
     * configured.
     */
    private ShippingAddressUtils userInfo;

    private ShippingAddressManager() {
    }

    /**
     * The outer null check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static ShippingAddressManager getInstance() {
        if (instance == null) {
            synchronized (ShippingAddressManager.class) {
                if (instance == null) {
                    instance = new ShippingAddressManager();
                }
            }
        }
        return instance;
    }

    //---set config methods start--//
    public ShippingAddressManager setOutsideStates(JSONObject jBody) {
        OutsideStateStore.setOutsideStateList(jBody);
        return this;
    }

    public ShippingAddressManager setCountries(JSONObject jBody) {
        CountryRepository.setCountryList(jBody);
        return this;
    }

    public ShippingAddressManager setToggleSsBusinessAddress(boolean toggleSsBusinessAddress) {
        ShippingAddressStore.setIsToggleSsBusinessAddress(toggleSsBusinessAddress);
        return this;
    }

    public ShippingAddressManager setStreetAutoComplete(boolean streetAutoComplete) {
        ShippingAddressStore.setIsStreetAutoComplete(streetAutoComplete);
        return this;
    }

    public ShippingAddressManager setAddressValidationMap(JSONObject validationJson) {
        ShippingAddressStore.setAddressValidationMap(validationJson);
        return this;
    }

    public ShippingAddressManager setAddressValidationDpvMap(JSONObject validationJson) {
        ShippingAddressStore.setAddressValidationDpvMap(validationJson);
        return this;
    }

    public ShippingAddressManager setCorrectionalFacilities(JSONObject jBody) {
        CorrectionalFacilityStore.setCorrectionalFacilityData(jBody);
        return this;
    }

    public ShippingAddressManager setKnownFromList(JSONArray jBody) {
        KnownFromRepository.setKnownFromListByJson(jBody);
        return this;
    }

    public ShippingAddressManager setBlockZips(JSONArray jBody) {
        ValidationRules.setBlockZips(jBody);
        return this;
    }

    public ShippingAddressManager setAddressFieldLimits(JSONObject jBody) {
        ValidationRules.setAddressFieldLimits(jBody);
        return this;
    }
    //---set config methods end--//


    public ShippingAddressManager setUserInfo(ShippingAddressUtils userInfo) {
        this.userInfo = userInfo;
        // Changing the user clears the cached last-edited address and the outside-picked address
        // id, so one user's selection does not carry over to the next.
        AddressCache.setLastEditAddress(null);
        AddressCache.setOutsideSelectAddressId(null);
        return this;
    }

    /**
     * copyAddressFrom is used as the referral id when it is a real id. When it is null, "-1" or
     * "0", the referral name is matched against the known-from list, ignoring case, both as given
     * and with '+' turned into spaces, so "Friend+Ads" matches "Friend Ads". An empty referral, a
     * null list or no match gives "-1".
     */
    public ShippingAddressManager applyReferral(String copyAddressFrom, String referral) {
        String referralId = copyAddressFrom;
        // get the referral id.
        List<KnownFrom> knowFroms = KnownFromRepository.getKnownFromListALL();
        if ((copyAddressFrom == null || copyAddressFrom.equals("-1") || copyAddressFrom.equals("0"))) {
            // if empty
            if (TextUtils.isEmpty(referral) || knowFroms == null) {
                referralId = "-1";
            }
            // match the referral by name.
            else {
                String referralNoSpace = referral.replace("+", " ");
                int index = 0;
                for (; index < knowFroms.size(); index++) {
                    String name = knowFroms.get(index).name;
                    if (name.compareToIgnoreCase(referral) == 0 || name.compareToIgnoreCase(referralNoSpace) == 0) {
                        referralId = knowFroms.get(index).id;
                        break;
                    }
                }
                // The loop reached the end without breaking, so no name matched.
                if (index >= knowFroms.size()) {
                    referralId = "-1";
                }
            }
        }
        // mark the user as new or existing
        if ((referralId == null) || referralId.equals("-1") || referralId.equals("0")) {
            ShippingAddressUtils.setIsNewUser(true);
        } else {
            ShippingAddressUtils.setIsNewUser(false);
            KnownFromRepository.saveReferral(referralId);
        }
        return this;
    }

    //---address operation---//
    public String getReferral() {
        // Returns null until setUserInfo has run, even if a referral was saved earlier.
        if (userInfo != null) {
            return KnownFromRepository.getReferral();
        }
        return null;
    }

    /**
     * The signed-in user's email, for addresses saved from now on.
     */
    public ShippingAddressManager setEmail(String email) {
        if (userInfo != null) {
            userInfo.email = email;
        }
        return this;
    }

    /**
     * The address the book starts from; null drops the one picked before, so the user's default
     * address is used.
     */
    public void setDefaultAddress(ShippingAddress address) {
        AddressCache.setOutsideSelectAddressId(address == null ? null : address.id);
    }

    public ShippingAddressUtils getUserInfo() {
        return userInfo;
    }

    public void deleteAddress(String emailWithAddressId) {
        // The id is resolved to an address before deleting. The callback ignores success, failure
        // and finish, so the caller is not told the outcome.
        AddressRepository.getInstance().deleteAddress(getAddress(emailWithAddressId), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(String msg) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public ShippingAddress getAddress(String addressId) {
        return AddressRepository.getInstance().getAddress(addressId);
    }

    public ShippingAddress findAddress(String userEmail) {
        // The address picked from outside is returned only if it exists, its email matches
        // userEmail after both are trimmed, and its hidden flag is not "Y". Otherwise the
        // repository's default address for that email is used.
        String addressId = AddressCache.getOutsideSelectAddressId();
        if (addressId != null) {
            ShippingAddress address = getAddress(addressId);
            if (address != null) {
                String tempEmail = address.email.trim();
                String compareEmail = userEmail.trim();
                if (compareEmail.equals(tempEmail)) {
                    if (!"Y".equals(address.hidden)) {
                        return address;
                    }
                }
            }
        }
        return AddressRepository.getInstance().getDefaultAddress(userEmail);
    }

    public void setOutsideSelectAddressId(String emailWithAddressId) {
        AddressCache.setOutsideSelectAddressId(emailWithAddressId);
    }

    public void setStartAddressSource(AddressCache.AddressSource addressSource) {
        AddressCache.setStartAddressSourceName(addressSource);
    }

    public void setLastEditAddress(ShippingAddress address) {
        AddressCache.setLastEditAddress(address);
    }

    public boolean hasAddress(String email) {
        return AddressRepository.getInstance().hasAddress(email);
    }

    public void saveAddress(ShippingAddress address, ShippingAddressStore.AddressCallback callback) {
        AddressRepository.getInstance().saveAddress(address, callback);
    }
    /**
     * The server's validation reply tells whether the address is a prison address.
     */
    public void checkPrisonAddress(ShippingAddress address, ShippingAddressStore.AddressCallback callback) {
        AddressRepository.getInstance().validateAddress(address, callback);
    }
    //---open address activity interface ---//

    public void startAddressActivity(Activity activity, ShippingAddressCallback callback) {
        // checkConfigured returns true when setup is missing, after showing a toast, so the launch
        // is abandoned.
        if (checkConfigured(activity, callback)) {
            return;
        }
        // Every launch resets the start source to Unknown, which replaces any value set earlier
        // through setStartAddressSource.
        AddressCache.setStartAddressSourceName(AddressCache.AddressSource.Unknown);
        Intent intent = createIntent(activity);
        activity.startActivity(intent);

    }

    public void selectAddress(Activity activity, String emailWithAddressId, boolean needCheckCancelAddress, ShippingAddressCallback callback) {
        String contextTag = activity.getClass().toString();
        // If the address screen's class name contains the name AppConfig reports for the current
        // activity, no new screen opens. A "goto_manage_address" broadcast carries the caller's
        // tag instead, and no callback is registered.
        if (ShippingAddressActivity.class.getName().contains(AppConfig
                .getThisActivityName())) {
            Intent intent = new Intent("goto_manage_address");
            intent.putExtra("contextTag", contextTag);
            activity.sendBroadcast(intent);
        } else {
            if (checkConfigured(activity, callback)) {
                return;
            }
            AddressCache.setStartAddressSourceName(AddressCache.AddressSource.Unknown);
            Intent intent = createIntent(activity);
            // Opens in select mode with the preselected address id and the cancel-check flag.
            intent.putExtra("selectAddress", true);
            intent.putExtra("addressId", emailWithAddressId);
            intent.putExtra("needCheckCancelAddress", needCheckCancelAddress);
            activity.startActivity(intent);
        }
    }

    public void newAddress(Activity activity, boolean isDuplicate, ShippingAddressCallback callback) {
        if (checkConfigured(activity, callback)) {
            return;
        }
        AddressCache.setStartAddressSourceName(AddressCache.AddressSource.Unknown);
        Intent intent = createIntent(activity);
        intent.putExtra("newAddress", true);
        // isDuplicate travels as "useLastEdit", which pairs with the address stored through
        // setLastEditAddress.
        intent.putExtra("useLastEdit", isDuplicate);
        activity.startActivity(intent);
    }

    public void releaseActivity(Activity activity) {
        String contextTag = activity.getClass().toString();
        // Releases what AddressCache keeps under this activity's tag, then broadcasts finish with
        // the same tag.
        AddressCache.release(contextTag);
        broadcastFinish(activity, contextTag);

    }

    public void broadcastFinish(Activity activity, String contextTag) {
        Intent intent = new Intent("finish_activity");
        intent.putExtra("contextTag", contextTag);
        activity.sendBroadcast(intent);
    }

    //----private method---//
    private boolean checkConfigured(Context context, ShippingAddressCallback callback) {
        if (getUserInfo() == null) {
            Toast.makeText(context, "please set ShippingAddressConfiguration", Toast.LENGTH_LONG).show();
            return true;
        }
        if (TextUtils.isEmpty(ShippingAddressUtils.getUserEmail())) {
            Toast.makeText(context, "please set ShippingAddressConfiguration's useInfo", Toast.LENGTH_LONG).show();
            return true;
        }
        String contextTag = context.getClass().toString();
        AddressCache.setCallback(contextTag, callback);
        return false;
    }

    private Intent createIntent(Context context) {
        // The tag is built the same way as in checkConfigured, so the opened screen can find the
        // callback stored under it.
        String contextTag = context.getClass().toString();
        Intent intent = new Intent(context, ShippingAddressActivity.class);
        intent.putExtra("contextTag", contextTag);
        return intent;
    }

}
