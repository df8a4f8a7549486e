package com.alnoro.wrenda.commonlibrary.base;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A postal address the server knows: read from and written to its JSON form, posted as form
 * fields, checked for completeness and shown as text.
 */
public abstract class BaseAddress implements Serializable {

    public abstract void loadByJson(JSONObject jsonObject);

    public abstract JSONObject jsonExport();

    public abstract void writeToPostData(HashMap<String, String> params);

    /** The address lines as the country writes them, one line a line. */
    public abstract String toAddressString();

    /** True when every field the country needs is filled in. */
    public abstract boolean isValid();

    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getAddress1();

    public abstract String getAddress2();

    public abstract String getCity();

    public abstract String getCounty();

    public abstract String getZipCode();

    public abstract String getState();

    public abstract String getPhone();

    public abstract int getReferredFromId();

    public abstract void setFirstName(String firstName);

    public abstract void setLastName(String lastName);

    public abstract void setAddress1(String address);

    public abstract void setAddress2(String address);

    public abstract void setCity(String city);

    public abstract void setCounty(String county);

    public abstract void setZipCode(String zipCode);

    public abstract void setState(String state);

    public abstract void setPhone(String phone);

    public abstract void setReferredFromId(int referredFromId);
}
