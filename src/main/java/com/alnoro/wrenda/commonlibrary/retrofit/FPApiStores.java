/*
 * Declares the server endpoints for Retrofit, each a POST except one GET, with form fields taken
 * from @Field or @FieldMap arguments. RetrofitHelper.getService builds it on the NewAPI client, so
 * every call passes through that client's interceptor. The interceptor moves the path after
 * "/api/" into the _method query parameter, adds session data and signs the request. Methods
 * returning Observable can be handed to RetrofitHelper.request, while those returning Call are run
 * by the caller. Every response body becomes a JSONObject through
 * RetrofitHelper.JsonConverterFactory, or null when it is not valid JSON.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface FPApiStores {
    /**
     * Under the NewAPI client this call goes to /api/ with the query parameter
     * _method=site.app_upgrade, and every fixed path below is rewritten the same way.
     */
    @FormUrlEncoded
    @POST("/api/site.app_upgrade")
    Observable<JSONObject> getAppUpdateInfo(@Field("latest_version") String latestVersion);

    @FormUrlEncoded
    @POST("/api/customer.get_invoice")
    Observable<JSONObject> getInvoice(@Field("order_id") String orderId, @Field("type") String type);

    /**
     * Without any parameter Retrofit posts an empty body, which the NewAPI interceptor replaces
     * with a form holding only _sessionKey when a session key is set; getStampPriceTable posts to
     * the same path with a field map.
     */
    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getHCPriceTable();

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's own path,
     * whereas the leading-slash paths replace that path.
     */
    @FormUrlEncoded
    @POST("api/padesign.get_templates_v2")
    Call<JSONObject> urlHCTemplate(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("/api/customer.update_gift_pcu_choice")
    Observable<JSONObject> updateGiftPCUChoice(@Field("choice_type") String choiceType);

    @FormUrlEncoded
    @POST("/api/customer.holidaycard_view_tracking")
    Observable<JSONObject> trackingHolidayCardView(@Field("holiday_id") String holidayId, @Field("source") String source);

    @FormUrlEncoded
    @POST("/api/customer.update_pcu_choice")
    Observable<JSONObject> trackingHolidayCardChoice(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("/api/sapi.update_sincerely_pca_choice")
    Observable<JSONObject> trackingPCUChoice(@Field("pca_type") String pcaType, @Field("login_hash") String loginHash, @Field("choice_type") String choiceType);

    @FormUrlEncoded
    @POST("/api/customer.get_gift_message_link")
    Observable<JSONObject> getGiftMessage(@Field("order_id") String orderId);

    @POST("/api/service.get_branch_url")
    Observable<JSONObject> getBranchUrl();

    @FormUrlEncoded
    @POST("/api/app.launch")
    Observable<JSONObject> getMultiData(@Field("client_params") String clientParams, @Field("experiment_names") String experimentNames, @Field("multiple_data") String multipleData);

    @FormUrlEncoded
    @POST("/api/customer.smartystreets_address_auto_complete")
    Call<JSONObject> smartStreetAddressAutoComplete(@Field("address1") String address1, @Field("city") String city, @Field("state") String state);

    @FormUrlEncoded
    @POST("/api/site.restore_device_id")
    Observable<JSONObject> restoreDeviceId(@Field("new_id") String newId, @Field("old_id") String oldId);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_category ")
    Observable<JSONObject> getShutterStocksCategories(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("/api/shutterstocks.search_images")
    Observable<JSONObject> searchShutterStockImages(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_contributor")
    Observable<JSONObject> getShutterStockContributor(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_more_curated")
    Observable<JSONObject> getMoreCurated(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_access_token")
    Observable<JSONObject> refreshShutterStockAccessToken(@FieldMap Map<String, String> map);

    /**
     * Two overloads share this path: this one sends any map, turning each value into text with
     * toString, and the next sends exactly pca_type and event_type.
     */
    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@Field("pca_type") String pcaType, @Field("event_type") String eventType);

    /**
     * trackEvents and trackEvent post to the same path; the map form can carry several fields, the
     * single-argument form only event.
     */
    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvents(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvent(@Field("event") String event);

    /**
     * The caller builds the single part, including its form name and media type, and Retrofit
     * wraps it in a multipart body.
     */
    @Multipart
    @POST("/api/slazzer.remove_image_background_with_binary")
    Call<JSONObject> uploadLocalPhotoForSlazzer(@Part MultipartBody.Part part);

    @Multipart
    @POST("/api/slazzer.remove_image_background_with_binary_v2")
    Call<JSONObject> uploadLocalPhotoForSlazzerV2(@Part MultipartBody.Part part);

    @FormUrlEncoded
    @POST("/api/slazzer.remove_image_background")
    Call<JSONObject> getSlazzerImageUrl(@FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("/api/slazzer.remove_image_background_v2")
    Call<JSONObject> getSlazzerImageByGuidV2(@FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getStampPriceTable(@FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("/api/albums.list")
    Call<JSONObject> getAlbumList(@Field("from") String from, @Field("limit") String limit);

    @FormUrlEncoded
    @POST("/api/albums.album")
    Call<JSONObject> getAlbumInfo(@Field("album_id") String albumId, @Field("include_album") String includeAlbum, @Field("from") String from, @Field("limit") String limit);

    @FormUrlEncoded
    @POST("/api/site.deeplink_tracking")
    Observable<JSONObject> trackMugs(@Field("type") String type);

    /**
     * The full URL comes from the caller and replaces the base URL; this is the only GET in the
     * interface.
     */
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);

    @FormUrlEncoded
    @POST("/api/service.get_instagram_access_token")
    Observable<JSONObject> getInstagramAccessToken(@Field("code") String code);

    @FormUrlEncoded
    @POST("/api/site.get_mydeals_drawer")
    Observable<JSONObject> getMyDealsList(@Field("upsellType") String upsellType);

    @FormUrlEncoded
    @POST("/api/prints.mydeals_tracking")
    Observable<JSONObject> trackingMyDealsListChoice(@Field("upsell_type") String upsellType, @Field("photobook_pcu_type") String photobookPcuType, @Field("source") String source, @Field("orig_order") String origOrder);

    /**
     * Both remoteUpload overloads send the same field map, this one to the fixed path and the next
     * to a URL the caller supplies.
     */
    @FormUrlEncoded
    @POST("/api/prints.upload.remote")
    Call<JSONObject> remoteUpload(@FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST
    Call<JSONObject> remoteUpload(@Url String url, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("/api/site.get_products")
    Observable<JSONObject> getProducts(@Field("client_params") String clientParams);

    /**
     * Each field is converted with toString, so sentences goes out as the JSON text of the object
     * and fullMatch as its decimal digits.
     */
    @FormUrlEncoded
    @POST("/api/service.check_bad_words")
    Observable<JSONObject> checkBadWords(@Field("sentences") JSONObject sentences, @Field("full_match") int fullMatch);

    @FormUrlEncoded
    @POST("/api/books.get_templates")
    Observable<JSONObject> getPCUTemplates(@Field("pcu_type") String pcuType);

    /**
     * This endpoint serves two grants: this overload sends an authorisation code with its redirect
     * URI, refreshGoogleAccessToken sends a refresh token, and grant_type tells them apart.
     */
    @FormUrlEncoded
    @POST("/api/service.get_google_access_token")
    Observable<JSONObject> getGoogleAccessToken(@Field("redirect_uri") String redirectUri, @Field("grant_type") String grantType, @Field("code") String code);

    @FormUrlEncoded
    @POST("/api/service.get_google_access_token")
    Call<JSONObject> refreshGoogleAccessToken(@Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

    /**
     * Like getHCPriceTable it declares no fields, so the only form content it can carry is the
     * _sessionKey the NewAPI interceptor adds.
     */
    @POST("/api/prints.get_bt_token")
    Observable<JSONObject> getBtToken();
}
