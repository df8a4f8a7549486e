package com.jallator.shippingaddress.data;

import com.jallator.shippingaddress.entity.KnownFrom;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "how did you hear of us" choices from the configuration, and the referral the user came
 * with.
 */
public class KnownFromRepository {
    static private final List<KnownFrom> knownFromList = new ArrayList<>();
    private static String referral;
    private static String referralOther;
    private static ShippingAddress savedFirstAddress;

    /**
     * Always clears the list first. Each element is an object with "id" and "name"; others are
     * skipped.
     */
    public static void setKnownFromListByJson(JSONArray json) {
        knownFromList.clear();
        if (json == null) {
            return;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                knownFromList.add(new KnownFrom(item.optString("id"), item.optString("name")));
            }
        }
    }

    public static List<KnownFrom> getKnownFromListALL() {
        return knownFromList;
    }

    public static List<KnownFrom> getKnownFromList() {
        return knownFromList;
    }

    public static void saveReferral(String referralId) {
        referral = referralId;
    }

    public static String getReferral() {
        return referral;
    }

    public static String getReferralOther() {
        return referralOther;
    }

    /**
     * The first address typed before the user had one saved; nothing in this build keeps one, so
     * the form starts empty.
     */
    public static ShippingAddress getSavedFirstAddress() {
        return savedFirstAddress;
    }
}
