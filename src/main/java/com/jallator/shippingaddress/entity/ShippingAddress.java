/*
 * A shipping address that is filled from server JSON, written back out as a JSON object or as form
 * parameters, checked for required fields, and rendered as multi-line or one-line text. loadByJson
 * accepts either snake_case or camelCase spellings for several keys, builds address1 from via and
 * numeroCivico for IT, BE and NL, and normalizes the country. jsonExport and writeToPostData use
 * different key names for the same fields (for example "address1" against "addr1", "zipCode"
 * against "zip"). Loading and both text renderers read the current region from RegionUtils each
 * time they run, so the same object can load or render differently when the region changes.
 */
package com.jallator.shippingaddress.entity;

import android.text.TextUtils;

import com.jallator.shippingaddress.ShippingAddressUtils;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All fields are public and mutable, so callers may edit them directly as well as through the
 * BaseAddress getters and setters.
 */
public class ShippingAddress  extends BaseAddress implements Serializable, Cloneable {
    public String id;
    public String firstName;
    public String lastName;
    public String address1;
    public String address2;
    public String city;
    public String address3;
    public String state;
    public String country;

    public String zipCode;
    public String phone;
    public String email;

    public String via;
    public String numeroCivico;

    public String county;

    public boolean isDefault;
    public boolean lastUsed;
    /**
     * hidden and inmate are kept as the raw strings from JSON and are never parsed into booleans.
     */
    public String hidden;
    public String inmate;
    public boolean isPrisonAddress;
    public String displayName;
    /**
     * Defaults to 0. jsonExport always writes it, and writeToPostData skips it only when it is -1.
     */
    public int finish_correctional_facility;
    /**
     * jsonExport treats both 0 and -1 as unset, while writeToPostData skips only -1 and so sends
     * the default 0.
     */
    public int referredFromId=0;
    public String referredOtherText;

    /**
     * Builds an address for a new entry: only email and country are set, with country taken from
     * the current region, and every other string field stays null.
     */
    public static ShippingAddress obtain(){
        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.email = ShippingAddressUtils.getUserEmail();
        //set default country
        shippingAddress.country = RegionUtils.getCountry();
        return shippingAddress;
    }

    /**
     * The email is set before loadByJson runs, and loadByJson never reads or changes email, so the
     * given value is kept.
     */
    public static ShippingAddress obtain(String email,JSONObject jsonObject){
        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.email = email;
        shippingAddress.loadByJson(jsonObject);
        return shippingAddress;
    }

    @Override
    public void loadByJson(JSONObject jsonObject) {
        // optString below returns null for a key that is missing or JSON null, so absent fields
        // stay null instead of becoming "" or "null".
        id = optString(jsonObject,"id");
        // The snake_case key wins whenever it is present. readMultipleStringValue explains what
        // happens when it is present but null.
        this.firstName = readMultipleStringValue(jsonObject,"first_name","firstName");
        this.lastName = readMultipleStringValue(jsonObject,"last_name","lastName");
        this.address1 = readMultipleStringValue(jsonObject,"addr1","address1");
        this.address2 = readMultipleStringValue(jsonObject,"addr2","address2");
        this.address3 = readMultipleStringValue(jsonObject,"addr3","address3");
        via = optString(jsonObject, "via");
        numeroCivico = optString(jsonObject, "numero_civico");
        this.city = optString(jsonObject,"city");
        county = optString(jsonObject, "county");
        country = optString(jsonObject, "country");
        this.state = optString(jsonObject,"state");
        this.zipCode = readMultipleStringValue(jsonObject,"zip","zipCode");
        this.phone = optString(jsonObject,"phone");
        // Only the exact string "1" counts as default. A missing key reads as "", which gives
        // false.
        this.isDefault = "1".equals(jsonObject.optString("is_default"));
        // Any positive integer marks the address as last used. A missing or non-numeric value
        // reads as 0, which gives false.
        this.lastUsed = (0 < jsonObject.optInt("last_used"));
        this.hidden = optString(jsonObject, "hidden");
        this.inmate = optString(jsonObject, "inmate");
        this.isPrisonAddress = "1".equals(jsonObject.optString("is_prison"));
        // Must run after address1 is read, because it overwrites it. For example, in IT with via
        // "Via Roma" and numeroCivico "12", address1 becomes "Via Roma 12" whatever addr1 held.
        if((RegionUtils.isIT()||RegionUtils.isBE()||RegionUtils.isNL()) && !TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)){
            this.address1 = via+" "+numeroCivico;
        }

        // An empty, missing, JSON-null or literal "null" country falls back to the region default.
        // "gb" in any letter case is turned into "UK", and every other value is kept as sent.
        if (TextUtils.isEmpty(country) || "null".equalsIgnoreCase(country)) {
            country = RegionUtils.getCountry();
        } else if (country.equalsIgnoreCase("gb")) {
            country = "UK";
        }
    }

    @Override
    public JSONObject jsonExport(){
        // Uses camelCase key names. writeToPostData uses the short snake_case names for the same
        // fields.
        HashMap<String,String> data=new HashMap<>();
        data.put("id",this.id);
        data.put("firstName",this.firstName);
        data.put("lastName",this.lastName);
        data.put("inmate",this.inmate);
        data.put("is_prison",this.isPrisonAddress?"1":"0");
        data.put("finish_correctional_facility",String.valueOf(this.finish_correctional_facility));
        // Unlike loadByJson, this joins via and numeroCivico into address1 for every region
        // whenever both are non-empty.
        if(!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)){
            data.put("address1",via+" "+numeroCivico);
        }else {
            data.put("address1",this.address1);
        }
        data.put("via",via);
        data.put("numero_civico",numeroCivico);
        data.put("address2",this.address2);
        data.put("address3",this.address3);
        data.put("city",this.city);
        data.put("county",this.county);
        data.put("state",this.state);
        data.put("zipCode",this.zipCode);
        data.put("phone",this.phone);
        data.put("country",this.country);
        // Values 0 and -1 leave out both referral keys. The other-text key is added only when the
        // id is 8.
        if(referredFromId!=0&&referredFromId!=-1){
            data.put("referredFromId",""+referredFromId);
            if(referredFromId==8){
                data.put("referredFromOtherText",referredOtherText);
            }
        }
        return new JSONObject(data);
    }

    /**
     * Falls back to name2 only when name1 is absent. If name1 is present but JSON null, the result
     * is null and name2 is never read.
     */
    private String readMultipleStringValue(JSONObject jsonObject,String name1,String name2){
        if(jsonObject.has(name1)){
            return optString(jsonObject,name1);
        }else {
            return optString(jsonObject,name2);
        }
    }

    /**
     * Guard optString against "null" object case as null is valid object
     */
    private String optString(JSONObject jsonObject,String paramName){
        // isNull is true both for a missing key and for JSONObject.NULL. optString alone would
        // give "" or "null" in those cases.
        String value = null;
        if (!jsonObject.isNull(paramName)) {
            value = jsonObject.optString(paramName);
        }
        return value;
    }

    @Override
    public void writeToPostData(HashMap<String, String> params) {
        // A null map is ignored. Only non-null fields are put, so any entries already in params
        // are kept for fields that are null here.
        if(params !=null){
            if(null!=id){
                params.put("id", id);
            }

            if(null!=this.firstName){
                params.put("first_name", this.firstName);
            }

            if(null!=this.lastName){
                params.put("last_name", this.lastName);
            }

            if(null!=this.inmate){
                params.put("inmate", this.inmate);
            }

            if(null!=address1){
                params.put("addr1", address1);
            }
            if(null!=address2){
                params.put("addr2", address2);
            }
            if(null!=address3){
                params.put("addr3", address3);
            }
            if(null!=via){
                params.put("via", via);
            }
            if(null!=city){
                params.put("city", city);
            }
            if(null!=state){
                params.put("state", state);
            }
            if(null!=zipCode){
                params.put("zip", zipCode);
            }
            if(null!=county){
                params.put("county", county);
            }
            if(null!=country){
                params.put("country", country);
            }
            if(null!=phone){
                params.put("phone", phone);
            }
            // The flag is added only when true. "0" is never sent, so a key already in params
            // stays unchanged.
            if(isPrisonAddress){
                params.put("is_prison", "1");
            }

            if(null!=numeroCivico){
                params.put("numero_civico", numeroCivico);
            }

            // Unlike jsonExport, the default 0 is sent as "0". Only -1 is left out.
            if(referredFromId!=-1){
                params.put("referredFromId", ""+referredFromId);
            }

            // Sent whenever it is non-null, whatever referredFromId holds.
            if(null!=referredOtherText){
                params.put("referredFromOtherText", referredOtherText);
            }
            if(finish_correctional_facility!=-1){
                params.put("finish_correctional_facility", String.valueOf(finish_correctional_facility));
            }
        }
    }

    @Override
    public String toString() {
        // Null fields appear as the text "null" in the result.
        return address1 +" "+ address2+" "+city+" "+state+" "+zipCode+" "+referredFromId;
    }

    /**
     * True only when all three address lines and the city are empty. zipCode, county and state are
     * not checked.
     */
    public boolean isEmptyUKAddress(){
        return TextUtils.isEmpty(address1) && TextUtils.isEmpty(address2) && TextUtils.isEmpty(address3) && TextUtils.isEmpty(this.city);
    }

    @Override
    public String toAddressString() {
        // Chooses a layout by region, checked in the order US, IE, UK, IT/BE/NL, and otherwise a
        // default. A null address1 or zipCode is printed as "null", since only optional parts are
        // guarded.
        String addressString;
        if (RegionUtils.isUS()) {

            // US example: address1 "1 Main St", empty address2, city "Springfield", state "IL",
            // zip "62701" gives "1 Main St\nSpringfield, IL 62701". The ", " is printed even when
            // the city is empty.
            addressString = address1
                    + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                    + "\n" + (TextUtils.isEmpty(city) ? "" : city) + ", " + (TextUtils.isEmpty(state) ? "" : state) + " " + zipCode;

        } else if (RegionUtils.isIE()) {
                addressString = address1
                        +(TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        +"\n"+ (TextUtils.isEmpty(city) ? "" : city)
                        + (TextUtils.isEmpty(county) ? "" : "\n" + county )
                        + "\n" + zipCode;
        } else if (RegionUtils.isUK()) {
            // With no county, address3 is printed as its own line. With a county, address3 is left
            // out and the county takes a line between city and zip.
            if(TextUtils.isEmpty(county)){
                addressString = address1
                        +(TextUtils.isEmpty(address2) ?"" : "\n"+ address2)
                        +(TextUtils.isEmpty(address3) ?"" : "\n"+ address3)
                        + "\n"+ (TextUtils.isEmpty(city) ?"" : city)
                        + "\n"+ zipCode;
            }else {
                addressString = address1
                        + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + "\n" + (TextUtils.isEmpty(city) ? "" : city)
                        + (TextUtils.isEmpty(county) ? "" : "\n" + county)
                        + "\n" + zipCode;
            }
        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            // When via and numeroCivico are both non-empty they replace address1. The zip comes
            // before the city, followed by the state.
            if(!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)){
                addressString = via +" "+ numeroCivico
                        +(TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + "\n"+zipCode+" "+(TextUtils.isEmpty(city) ? "" : city)
                        +" "+(TextUtils.isEmpty(state) ? "" : state);
            }else {
                addressString = address1
                        +(TextUtils.isEmpty(address2) ?"" : "\n"+ address2)
                        + "\n"+zipCode+" "+(TextUtils.isEmpty(city) ? "" : city)
                        +" "+(TextUtils.isEmpty(state) ? "" : state);
            }
        } else {
            // Default layout: zip, then city, then the state only when it is present.
            addressString = address1
                    + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                    + "\n" + zipCode + " " + (TextUtils.isEmpty(city) ? "" : city) + (TextUtils.isEmpty(state) ? "" : " " + state);
        }
        return addressString;
    }

    //address string in one line,seperate by comma
    public String toOneLineAddressString() {
        String addressString;
        if (RegionUtils.isUS()) {

            // Tracing the US example from toAddressString: "1 Main St" + "" + ", Springfield" +
            // "," + " IL" + " 62701" gives "1 Main St, Springfield, IL 62701".
            addressString = address1
                    + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                    + (TextUtils.isEmpty(city) ? "" : ", " + city)+","
                    + (TextUtils.isEmpty(state) ? "" : " " + state)
                    + " " + zipCode;

        } else if (RegionUtils.isIE()) {

                addressString = address1
                        +(TextUtils.isEmpty(address2) ?"" : ", "+ address2)
                        +(TextUtils.isEmpty(city) ? "" : ", "+ city )
                        + (TextUtils.isEmpty(county) ?"" : " "+ county)
                        + " "+zipCode;

        } else if (RegionUtils.isUK()) {
            // Follows the same UK split as toAddressString: address3 is shown only when there is
            // no county. Either way, a comma comes before the city.
            if(TextUtils.isEmpty(county)){
                addressString = address1
                        +(TextUtils.isEmpty(address2) ? "" : ", "+ address2)
                        +(TextUtils.isEmpty(address3) ? "" : ", "+address3)+","
                        + (TextUtils.isEmpty(city) ?"" : " "+city)
                        + " " + zipCode;
            }else {
                addressString = address1
                        +(TextUtils.isEmpty(address2) ? "" : ", "+ address2)
                        +","+(TextUtils.isEmpty(city) ? "" : " " + city)
                        + (TextUtils.isEmpty(county) ?"" : " "+ county)
                        + " "+zipCode;
            }

        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            // Same rule as the multi-line form: via and numeroCivico win over address1 when both
            // are set, and the zip comes before city and state.
            if(!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)){
                addressString = via +" "+ numeroCivico
                        +(TextUtils.isEmpty(address2) ? "" : ", " + address2)
                        + ", "+zipCode+" "
                        +(TextUtils.isEmpty(city) ? "" : " "+city)
                        +(TextUtils.isEmpty(state) ? "" : " "+state);
            }else {
                addressString = address1
                        +(TextUtils.isEmpty(address2) ?"" : ", "+ address2)
                        + ", "+zipCode+" "
                        +(TextUtils.isEmpty(city) ? "" : " "+city)
                        +(TextUtils.isEmpty(state) ? "" : " "+state);
            }

        } else {
            // Default one-line form: the zip follows a comma and comes before city and state,
            // matching the multi-line default order.
            addressString = address1
                    + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                    + ", " + zipCode + " " + (TextUtils.isEmpty(city) ? "" : " " + city)
                    + (TextUtils.isEmpty(state) ? "" : " " + state);
        }
        return addressString;
    }

    @Override
    public boolean isValid() {
        // Requires first name, last name, a street, city and zip. Phone, state, country and email
        // are never checked.
        if (TextUtils.isEmpty(this.firstName)) {
            return false;
        }
        if (TextUtils.isEmpty(this.lastName)) {
            return false;
        }
        // A street is present if address1 is non-empty, or if via and numeroCivico are both
        // non-empty. Only one of the two parts is not enough.
        if (TextUtils.isEmpty(address1) && (TextUtils.isEmpty(via) ||TextUtils.isEmpty(numeroCivico))) {
            return false;
        }
        if (TextUtils.isEmpty(city)) {
            return false;
        }
        if (TextUtils.isEmpty(zipCode)) {
            return false;
        }
        return true;
    }

    /**
     * Accessors required by BaseAddress. setAddress1 does not clear via or numeroCivico, so in IT,
     * BE and NL the text renderers still use those two when both are set, and jsonExport does so
     * in any region.
     */
    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getAddress1() {
        return address1;
    }

    @Override
    public String getAddress2() {
        return address2;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCounty() {
        return county;
    }

    @Override
    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public int getReferredFromId() {
        return referredFromId;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void setAddress1(String address) {
        this.address1 = address;
    }

    @Override
    public void setAddress2(String address) {
        this.address2 = address;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public void setCounty(String county) {
        this.county = county;
    }

    @Override
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void setReferredFromId(int referredFromId) {
        this.referredFromId = referredFromId;
    }

    @Override
    public ShippingAddress clone() {
        // super.clone copies the fields one by one, so the copy shares the same String references.
        // If cloning throws, a blank ShippingAddress is returned instead of the exception being
        // passed on.
        ShippingAddress copy = null;
        try {
            copy = (ShippingAddress) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return  new ShippingAddress();
        }
        return copy;
    }

}
