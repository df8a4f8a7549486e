package com.jallator.shippingaddress.data;

import com.jallator.shippingaddress.entity.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The states and provinces the form offers, from the configuration: each key is a state code and
 * its value the name shown.
 */
public class OutsideStateStore {
    static private final List<State> stateList = new ArrayList<>();

    public static void setOutsideStateList(JSONObject json) {
        stateList.clear();
        if (json == null) {
            return;
        }
        for (String code : (Iterable<String>) json::keys) {
            stateList.add(new State(code, json.optString(code)));
        }
    }

    public static List<State> getStateList() {
        return stateList;
    }
}
