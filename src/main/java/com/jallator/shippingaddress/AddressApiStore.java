/*
 * Declares the address-book requests as a Retrofit interface: each method posts a form-encoded
 * body to a path under /api/customer., and Retrofit supplies the implementation. All but
 * getCraftyClicks return an RxJava Observable that sends the request when subscribed and emits the
 * JSON reply. getCraftyClicks returns a Call, which the caller must execute or enqueue itself.
 */
package com.jallator.shippingaddress;

import io.reactivex.Observable;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The address book's requests, resolved by RetrofitHelper against the app's server URL. Field
 * names follow ShippingAddress.writeToPostData.
 */
public interface AddressApiStore {
    /**
     * Lists the saved addresses for one country code.
     */
    @FormUrlEncoded
    @POST("/api/customer.get_address_list")
    Observable<JSONObject> getAddressList(@Field("country") String countryCode);

    /**
     * Deletes the server copy of the address with this id.
     */
    @FormUrlEncoded
    @POST("/api/customer.del_address")
    Observable<JSONObject> delAddress(@Field("id") String id);

    /**
     * Stores where the user heard of the service, as an id plus free text for the other choice.
     */
    @FormUrlEncoded
    @POST("/api/customer.set_referred_from")
    Observable<JSONObject> setReferredFrom(@Field("referredFromId") String referredFromId, @Field("referredFromOtherText") String referredOtherText);

    /**
     * Saves a full address; String fields given as null are left out of the form, while the two
     * int fields are always sent as numbers.
     */
    @FormUrlEncoded
    @POST("/api/customer.update_address")
    Observable<JSONObject> updateAddress(@Field("id") String id, @Field("first_name") String firstName, @Field("last_name") String lastName,
                                         @Field("inmate") String inmate, @Field("addr1") String address1, @Field("addr2") String address2,
                                         @Field("addr3") String address3, @Field("via") String via, @Field("city") String city,
                                         @Field("county") String county, @Field("state") String state, @Field("country") String country,
                                         @Field("zip") String zipCode, @Field("phone") String phone, @Field("numero_civico") String numeroCivico,
                                         @Field("referredFromId") int referredFromId, @Field("referredFromOtherText") String referredOtherText,
                                         @Field("finish_correctional_facility") int finishCorrectionalFacility);

    /**
     * Asks the server to validate a US address; candidates and check_prison travel as text, not
     * numbers.
     */
    @FormUrlEncoded
    @POST("/api/customer.smartystreets_address_validate")
    Observable<JSONObject> smartStreetAddressValidate(@Field("addr1") String address1, @Field("addr2") String address2, @Field("city") String city,
                                                      @Field("state") String state, @Field("zip") String zipCode, @Field("candidates") String candidates,
                                                      @Field("inmate") String inmate, @Field("check_prison") String checkPrison);

    /**
     * Looks up addresses for a UK postcode; as a plain Call, it runs only when the caller executes
     * or enqueues it.
     */
    @FormUrlEncoded
    @POST("/api/customer.get_crafty_clicks")
    Call<JSONObject> getCraftyClicks(@Field("postcode") String postcode);
}
