/*
 * Holds two rule sets in static fields: a list of blocked zip codes and per-field length limits.
 * Each set is replaced by its setter and read through getters, and a field limit falls back to -1
 * when no limit is known.
 */
package com.jallator.shippingaddress.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationRules {

    static private final ArrayList<String> blockZips = new ArrayList<>();
    static private final HashMap<String,Integer> addressFieldLimits = new HashMap<>();

    /**
     * A null array leaves the previous list untouched; only a non-null array clears and refills
     * it.
     */
    public static void setBlockZips(JSONArray json) {
        if (json != null) {
            blockZips.clear();
            for (int i = 0; i < json.length(); i++) {
                String zipCode = json.optString(i);
                blockZips.add(zipCode);
            }
        }
    }

    public static void setAddressFieldLimits(JSONObject json) {
        if (json != null) {
            addressFieldLimits.clear();
            for (String key : (Iterable<String>)json::keys) {
                // Integer.decode also accepts hex and leading-zero octal forms, so "0x20" gives 32
                // and "010" gives 8.
                Integer lengthLimit = Integer.decode(json.optString(key));
                addressFieldLimits.put(key, lengthLimit);
            }
        }
    }

    public static ArrayList<String> getBlockZips() {
        return blockZips;
    }

    public enum AddressField {
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldCity,
        FieldZip
    }

    /**
     * Returns -1 when no limits were loaded or when the field's key is absent, so -1 marks that no
     * limit is known.
     */
    public static int getAddressFieldLimit(AddressField field) {
        int limit = -1;

        if (addressFieldLimits.size() > 0) {
            switch (field) {
                case FieldAddr1: limit = lookupFieldLimit("addr1"); break;
                case FieldAddr2: limit = lookupFieldLimit("addr2"); break;
                case FieldAddr3: limit = lookupFieldLimit("addr3"); break;
                case FieldCity: limit = lookupFieldLimit("city"); break;
                case FieldZip: limit = lookupFieldLimit("zip"); break;
            }
        }

        return limit;
    }

    private static int lookupFieldLimit(String lookUpTerm) {
        if (addressFieldLimits.get(lookUpTerm) != null) {
            return addressFieldLimits.get(lookUpTerm);
        } else {
            return -1;
        }
    }
}
