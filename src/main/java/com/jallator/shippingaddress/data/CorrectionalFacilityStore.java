/*
 * Holds the inmate-address screen settings parsed from one configuration object, kept in a static
 * field until the next set.
 */
package com.jallator.shippingaddress.data;

import com.google.gson.Gson;
import com.jallator.shippingaddress.entity.CorrectionalFacility;

import org.json.JSONObject;

/**
 * The inmate-address screen's settings from the configuration.
 */
public class CorrectionalFacilityStore {
    private static CorrectionalFacility correctionalFacility;

    public static void setCorrectionalFacilityData(JSONObject json) {
        // A null object clears the settings; otherwise Gson maps the JSON text onto
        // CorrectionalFacility by field name.
        correctionalFacility = json == null ? null : new Gson().fromJson(json.toString(), CorrectionalFacility.class);
    }

    public static CorrectionalFacility getCorrectionalFacilityData() {
        return correctionalFacility;
    }
}
