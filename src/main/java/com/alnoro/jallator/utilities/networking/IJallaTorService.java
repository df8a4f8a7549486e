/*
 * Declares the Retrofit calls to the server: form-encoded and multipart POSTs that differ only in
 * how their fields are supplied, plus GETs of any URL. Each method returns a Call, and nothing is
 * sent until the caller executes or enqueues it. Returning JSONObject needs a matching converter
 * registered on the Retrofit instance.
 */
package com.alnoro.jallator.utilities.networking;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The server's classic API: every call posts to "api/" under the server URL, naming the method in
 * the _method query parameter of the query map (see JallaTorApi.getMethodNameQueryMap).
 */
public interface IJallaTorService {
    @FormUrlEncoded
    @POST("api/")
    Call<JSONObject> postRequest(@QueryMap Map<String, String> query, @FieldMap Map<String, String> body);

    /**
     * Each list item is sent as its own productLineIDs[] field, all with that one name; an empty
     * list adds no field.
     */
    @FormUrlEncoded
    @POST("api/")
    Call<JSONObject> postRequest_withOptionIDs(@QueryMap Map<String, String> query, @FieldMap Map<String, String> body,
                                               @Field("productLineIDs[]") List<String> optionIds);

    /**
     * Object values are turned into strings by Retrofit's string converter (toString by default)
     * before form encoding.
     */
    @FormUrlEncoded
    @POST("api/")
    Call<JSONObject> postRequestCustomType(@QueryMap Map<String, String> query, @FieldMap Map<String, Object> body);

    @FormUrlEncoded
    @POST("api/")
    Call<JSONObject> postRequestSync(@QueryMap Map<String, String> query, @FieldMap Map<String, String> body);

    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(@Url String fullUrl, @QueryMap Map<String, String> query, @FieldMap Map<String, String> body);

    /**
     * Each map entry becomes a part named by its key; each MultipartBody.Part in files is added as
     * is, with its own name and filename.
     */
    @Multipart
    @POST("api/")
    Call<JSONObject> postRequestUpload(@QueryMap Map<String, String> query, @PartMap Map<String, RequestBody> parts,
                                       @Part List<MultipartBody.Part> files);

    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
