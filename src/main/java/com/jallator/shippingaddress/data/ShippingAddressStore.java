/*
 * Keeps the cart's address-check state in static fields: the entered address, a corrected address,
 * two feature flags, per-key validation rules and sets of validation options. Setting either
 * address also writes its string form into DataCache, or removes the key on null, so the cache
 * mirrors the field. Each call rebuilds a validation map from JSON after clearing its previous
 * contents. setErrorFields turns a set of options into a JSON array of form field names and stores
 * it in the cache. The sets and maps are handed out as the same instances, so callers read and
 * change the shared state directly.
 */
package com.jallator.shippingaddress.data;

import com.jallator.shippingaddress.entity.AddressError;
import com.jallator.shippingaddress.entity.DpvValidation;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.data.DataCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址信息
 */
public class ShippingAddressStore {
    /**
     * No setter replaces these sets; they are reached only through the getters, which return the
     * live instances.
     */
    static private final HashSet<AddressError.ValidationOption> noticeOptionEnums = new HashSet<>();
    static private final HashSet<AddressError.ValidationOption> errorOptionEnums = new HashSet<>();

    private static ShippingAddress originAddress = null;
    private static ShippingAddress smartAddress = null;
    private static boolean toggleSsBusinessAddress = false;
    /**
     * Stays on until setIsStreetAutoComplete is called with false.
     */
    private static boolean streetAutoComplete = true;

    public static void setIsToggleSsBusinessAddress(boolean toggleSsBusinessAddress) {
        ShippingAddressStore.toggleSsBusinessAddress = toggleSsBusinessAddress;
    }

    public static boolean isIsToggleSsBusinessAddress() {
        return toggleSsBusinessAddress;
    }

    public static boolean isIsStreetAutoComplete() {
        return streetAutoComplete;
    }

    public static void setIsStreetAutoComplete(boolean streetAutoComplete) {
        ShippingAddressStore.streetAutoComplete = streetAutoComplete;
    }

    private final static HashMap<String, AddressError> addressValidationMap = new HashMap<>();

    private final static HashMap<String, DpvValidation> addressValidationDpvMap = new HashMap<>();

    /**
     * The field and the cache entry are updated together, and null clears both.
     */
    public static void setOriginAddress(ShippingAddress address) {
        originAddress = address;

        if (originAddress != null) {
            DataCache.instance().putString("cart_orignal_address", originAddress.toString());
        } else {
            DataCache.instance().remove("cart_orignal_address");
        }
    }

    public static ShippingAddress getOriginAddress() {
        return originAddress;
    }

    /**
     * Same pairing as setOriginAddress, under a separate cache key.
     */
    public static void setSmartAddress(ShippingAddress address) {
        smartAddress = address;

        if (smartAddress != null) {
            DataCache.instance().putString("cart_corrected_address", smartAddress.toString());
        } else {
            DataCache.instance().remove("cart_corrected_address");
        }
    }

    public static ShippingAddress getSmartAddress() {
        return smartAddress;
    }

    public static HashSet<AddressError.ValidationOption> getErrorOptionEnums() {
        return errorOptionEnums;
    }

    public static HashSet<AddressError.ValidationOption> getNoticeOptionEnums() {
        return noticeOptionEnums;
    }

    public static HashMap<String, AddressError> getAddressValidationMap() {
        return addressValidationMap;
    }

    public static HashMap<String, DpvValidation> getAddressValidationDpvMap() {
        return addressValidationDpvMap;
    }

    public static void setAddressValidationMap(JSONObject json) {
        // The map is cleared before the null check, so passing null empties it rather than keeping
        // the old rules.
        addressValidationMap.clear();
        if(json == null) {
            return;
        }
        try {
            // Any exception stops the whole loop. Entries added before it remain, and later keys
            // are dropped. An entry without "opt_idx" gets an empty option list.
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject child = json.optJSONObject(key);
                if(child == null) {
                    continue;
                }

                // optInt yields 0 when "action" is missing or not numeric, so such entries get
                // whatever getAction returns for 0.
                AddressError.ValidationAction action = AddressError.ValidationAction.getAction(child.optInt("action"));
                JSONArray options = child.optJSONArray("opt_idx");
                ArrayList<AddressError.ValidationOption> optionss = new ArrayList<>();
                for (int i = 0; options != null && i < options.length(); i++) {
                    optionss.add(AddressError.ValidationOption.getOption(options.optInt(i)));
                }
                AddressError error = new AddressError(action, optionss);
                addressValidationMap.put(key, error);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void setAddressValidationDpvMap(JSONObject json) {
        // As in setAddressValidationMap, the old rules are cleared first and null leaves the map
        // empty.
        addressValidationDpvMap.clear();
        if(json == null) {
            return;
        }
        try {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject child = json.optJSONObject(key);
                if(child == null) {
                    continue;
                }

                DpvValidation.DpvAction action = DpvValidation.DpvAction.getAction(child.optInt("action"));
                JSONArray options = child.optJSONArray("opt_idx");
                // Here each "opt_idx" element is an object holding its own "action" and "field"
                // list, not a plain index as in setAddressValidationMap.
                ArrayList<DpvValidation.DpvActionEntry> optionss = new ArrayList<>();
                for (int i = 0; i < options.length(); i++) {
                    JSONObject jsonObject = options.optJSONObject(i);
                    // Elements that are not JSON objects are skipped, so the entry list may be
                    // shorter than the array.
                    if (jsonObject == null) {
                        continue;
                    }
                    DpvValidation.DpvAction dpvaction = DpvValidation.DpvAction.getAction(jsonObject.optInt("action"));
                    ArrayList<String> field = new ArrayList<>();
                    // A missing "field" array gives an empty field list.
                    JSONArray fieldArray = jsonObject.optJSONArray("field");
                    for (int j = 0; fieldArray != null && j < fieldArray.length(); j++) {
                       field.add(fieldArray.optString(j));
                    }
                    DpvValidation.DpvActionEntry dpvActionEntry = new DpvValidation.DpvActionEntry(field, dpvaction);
                    optionss.add(dpvActionEntry);
                }
                DpvValidation error = new DpvValidation(action, optionss);
                addressValidationDpvMap.put(key, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the array in the set's iteration order, so field order is not fixed. The three
     * address2 options all map to "address2". For example, a set holding OPTION_INDEX_ADDRESS1,
     * OPTION_INDEX_ADDRESS2 and OPTION_INDEX_ADDRESS2_REQUIRED gives "address1", "address2",
     * "address2" in some order. Options not named in the switch add nothing.
     */
    public static void setErrorFields(HashSet<AddressError.ValidationOption> options) {
        JSONArray errorFieldsArray = new JSONArray();

        for(AddressError.ValidationOption optionEnum:options) {
            switch(optionEnum) {
                case OPTION_INDEX_ADDRESS1:
                    errorFieldsArray.put("address1");
                    break;

                case OPTION_INDEX_ADDRESS2_EXISTING:
                case OPTION_INDEX_ADDRESS2_REQUIRED:
                case OPTION_INDEX_ADDRESS2:
                    errorFieldsArray.put("address2");
                    break;

                case OPTION_INDEX_CITY:
                    errorFieldsArray.put("city");
                    break;

                case OPTION_INDEX_STATE:
                    errorFieldsArray.put("state");
                    break;

                case OPTION_INDEX_ZIPCODE:
                    errorFieldsArray.put("zipCode");
                    break;

                case OPTION_INDEX_INUMTE:
                    errorFieldsArray.put("is_prison");
                    break;
            }
        }

        // An empty result, whether from an empty set or from unmapped options alone, removes the
        // cache key instead of storing an empty array.
        if (errorFieldsArray.length() > 0) {
            DataCache.instance().putString("cart_error_fields", errorFieldsArray.toString());
        } else {
            DataCache.instance().remove("cart_error_fields");
        }
    }

    /**
     * Unlike the address setters, this passes the value to the cache as given, with no null check
     * or removal path.
     */
    public static void setFootNotes(String footnotes) {
        DataCache.instance().putString("cart_footnotes", footnotes);
    }
    public static void setDpvFootNotes(String dpvFootnotes) {
        DataCache.instance().putString("cart_dpvfootnotes", dpvFootnotes);
    }

    /**
     * Callback for an address check: onAddressChecked delivers the resulting address with four
     * flags, and onMessage delivers text.
     */
    public interface AddressCallback {
        void onAddressChecked(ShippingAddress newAddress, boolean isPrisonOrQParcel, boolean isVerified, boolean isChanged, boolean shouldEdit);

        void onMessage(String message);
    }

}
