package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Requests to full URLs (banners, files, third-party JSON), made with RetrofitHelper's URL client.
 */
public interface ApiStores {
    @GET
    Observable<JSONObject> getJSONFromUrl(@Url String url);

    @Streaming
    @GET
    Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFileSync(@Url String url);
}
