/*
 * Builds and caches the Retrofit instances behind the API interfaces, together with the OkHttp
 * client each one uses. getService picks an ApiType, and createRetrofit resolves the base URL from
 * AppConfig and returns a Retrofit cached per type, country and base URL. getOkHttpClient installs
 * an interceptor that, by type, rewrites the request into the /api/ form with session query
 * parameters, adds the session key to form bodies and signs it through getSign. request runs an
 * Observable on the io scheduler with results on the main thread, but refuses when no Retrofit was
 * built for the current country.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.SignatureHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitHelper {
    /**
     * Created by the static block, with createRetrofit repeating the null check; it serves only to
     * hold signKey.
     */
    private static volatile RetrofitHelper instance;
    /**
     * Country seen by the last createRetrofit call; request compares it by identity with
     * AppConfig.getCountry(), so nothing is requested until a service has been created for the
     * current country.
     */
    private static Country lastCountry = null;
    /**
     * Only read and written inside the synchronized createRetrofit, so the class lock guards it.
     */
    private static final HashMap<String, Retrofit> retrofitByKey = new HashMap<>();
    /**
     * Loaded on first need by getSign and kept once non-empty, so a later change of AppConfig's
     * key is not picked up.
     */
    private String signKey;

    static {
        if (instance == null) {
            instance = new RetrofitHelper();
        }
    }

    /**
     * ApiStores gets the URL type, whose client has the disk cache; every other interface gets
     * NewAPI and with it the rewriting, signing interceptor.
     */
    public static <T> T getService(Class<T> cls) {
        if (cls == ApiStores.class) {
            return createRetrofit(ApiType.URL).create(cls);
        }
        return createRetrofit(ApiType.NewAPI).create(cls);
    }

    public static <T> T getService(ApiType apiType, Class<T> cls) {
        return createRetrofit(apiType).create(cls);
    }

    private static synchronized Retrofit createRetrofit(ApiType type) {
        String baseUrl;
        if (instance == null) {
            instance = new RetrofitHelper();
        }
        // Cached Retrofit instances are per country; drop them when the country changes
        if (AppConfig.getCountry() != lastCountry) {
            retrofitByKey.clear();
        }
        lastCountry = AppConfig.getCountry();
        if (type == ApiType.OldAPI_HolidayCard) {
            baseUrl = AppConfig.getHolidayCardServerUrl();
        } else if (type == ApiType.DebugMenuBranchList) {
            baseUrl = AppConfig.getDebugMenuBranchUrl();
        } else {
            baseUrl = AppConfig.getServerUrl();
        }
        // The base URL is part of the key, so switching the server takes effect at once.
        String key = type.name() + lastCountry + baseUrl;
        // Building the client only on a miss means all calls under one key share one OkHttp client
        // and its connection pool.
        if (retrofitByKey.get(key) == null) {
            OkHttpClient okHttpClient = getOkHttpClient(type);
            // Callbacks are delivered on the main thread, as Retrofit does on a device; on another
            // host it would call them on OkHttp's threads.
            retrofitByKey.put(key, new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(JsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(okHttpClient)
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post).build());
        }
        return retrofitByKey.get(key);
    }

    public enum ApiType {
        URL,
        NewAPI,
        OldAPI_Normal,
        OldAPI_HolidayCard,
        DebugMenuBranchList
    }

    /**
     * On the guard's path onFailure and then onFinish run on the caller's thread and nothing is
     * subscribed; an equal but distinct Country object also fails this identity check.
     */
    public static void request(Observable source, ApiCallback apiCallback) {
        if (lastCountry == null || AppConfig.getCountry() != lastCountry) {
            apiCallback.onFailure("app country is null, please try again later");
            apiCallback.onFinish();
            return;
        }
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(apiCallback);
    }

    /**
     * Each call builds a separate client; only the URL type gets a cache, kept in the external app
     * cache directory.
     */
    public static OkHttpClient getOkHttpClient(final ApiType apiType) {
        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder();
        if (apiType == ApiType.URL) {
            // 5 MB cache
            newBuilder.cache(new Cache(new File(DeviceUtils.getExternalAppCachePath()), 5242880L));
        }
        // NewAPI and DebugMenuBranchList requests are rewritten and signed, OldAPI_Normal and
        // OldAPI_HolidayCard keep their URL but are signed, and URL requests are not signed.
        newBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl httpUrl = request.url();
                Request.Builder builder = request.newBuilder();
                if (apiType != ApiType.NewAPI && apiType != ApiType.DebugMenuBranchList) {
                    if (apiType != ApiType.OldAPI_Normal && apiType != ApiType.OldAPI_HolidayCard) {
                        if (apiType == ApiType.URL) {
                            request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=60").build();
                        }
                    } else {
                        request = signRequest(httpUrl, builder);
                    }
                } else {
                    // Path without the leading "/api/" is the method name
                    String method = httpUrl.url().getPath().substring(5);
                    String thisActivityName = AppConfig.getThisActivityName();
                    // Scheme, host and port are kept, so a server on a non-default port is
                    // reached.
                    String host = httpUrl.scheme() + "://" + httpUrl.host() + ":" + httpUrl.port();
                    // Example: /api/site.app_upgrade on an https server gives method
                    // site.app_upgrade and, since port() fills in the scheme default, a new base
                    // ending in :443/api/; the request's original path and query parameters are
                    // not carried over, and a path shorter than five characters makes substring
                    // throw.
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(host + "/api/").newBuilder();
                    if (lastCountry != null) {
                        String countryCode = lastCountry.getCountryCode();
                        // %S upper-cases the code, so language en with country code us gives
                        // _language=en-US.
                        urlBuilder.addQueryParameter("_language", String.format("%s-%S", lastCountry.getLocale().getLanguage(), countryCode));
                    }
                    // _screen is sent as the text null when no activity name is set; _timestamp is
                    // in milliseconds and is signed along with _full_version, _device and _screen.
                    urlBuilder.addQueryParameter("_method", method)
                            .addQueryParameter("_app", AppConfig.getClientId())
                            .addQueryParameter("_device", AppConfig.getInstallId())
                            .addQueryParameter("_full_version", AppConfig.getAppFullVersion())
                            .addQueryParameter("_screen", thisActivityName == null ? "null" : thisActivityName)
                            .addQueryParameter("_timestamp", String.valueOf(System.currentTimeMillis()))
                            .addQueryParameter("_sessionId", BaseApplication.getSessionId());
                    RequestBody body = request.body();
                    if (body instanceof FormBody) {
                        if (!TextUtils.isEmpty(AppConfig.getSessionKey())) {
                            // Append the session key to the existing form fields
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("_sessionKey", AppConfig.getSessionKey());
                            FormBody sessionBody = formBuilder.build();
                            // The existing body is already URL-encoded, so plain joining works:
                            // order_id=7 becomes order_id=7&_sessionKey= plus the encoded key, and
                            // an empty form gets no leading ampersand.
                            String content = RetrofitHelper.bodyToString(body);
                            String merged = new StringBuilder().append(content).append(content.length() > 0 ? "&" : "")
                                    .append(RetrofitHelper.bodyToString(sessionBody)).toString();
                            builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), merged));
                        }
                    } else if ("POST".equalsIgnoreCase(request.method()) && body.contentLength() <= 0L
                            && !TextUtils.isEmpty(AppConfig.getSessionKey())) {
                        builder.post(new FormBody.Builder()
                                .add("_sessionKey", AppConfig.getSessionKey())
                                .build());
                    }
                    // Signing reads the query of the new URL, so it must come after every
                    // parameter has been added.
                    request = signRequest(urlBuilder.build(), builder);
                }
                Logger.i("apiRequest", request.url().toString());
                return chain.proceed(request);
            }

            // User-Agent is always added, and _sign only when getSign returns a non-empty value;
            // for the old API types httpUrl is the request's own URL.
            private Request signRequest(HttpUrl httpUrl, Request.Builder builder) {
                String sign = RetrofitHelper.getSign(httpUrl);
                return !TextUtils.isEmpty(sign) ? builder.addHeader("User-Agent", AppConfig.getUserAgent()).addHeader("_sign", sign).url(httpUrl).build() : builder.addHeader("User-Agent", AppConfig.getUserAgent()).url(httpUrl).build();
            }
        }).addInterceptor(new com.readystatesoftware.chuck.ChuckInterceptor(AppConfig.getApplication())).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS);
        return newBuilder.build();
    }

    /**
     * Gives the body as UTF-8 text for merging: empty for null, and the fixed text "did not work"
     * when writing fails.
     */
    private static String bodyToString(RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            }
            return "";
        } catch (IOException e) {
            return "did not work";
        }
    }

    public static String getSign(HttpUrl httpUrl) {
        // Only the first value of each of these four query parameters is signed; _method, _app,
        // _language and _sessionId stay out, and a missing parameter is simply absent from the
        // map.
        List<String> fullVersions = httpUrl.queryParameterValues("_full_version");
        List<String> devices = httpUrl.queryParameterValues("_device");
        List<String> screens = httpUrl.queryParameterValues("_screen");
        List<String> timestamps = httpUrl.queryParameterValues("_timestamp");
        HashMap<String, String> params = new HashMap<>();
        if (fullVersions.size() > 0) {
            params.put("_full_version", fullVersions.get(0));
        }
        if (devices.size() > 0) {
            params.put("_device", devices.get(0));
        }
        if (screens.size() > 0) {
            params.put("_screen", screens.get(0));
        }
        if (timestamps.size() > 0) {
            params.put("_timestamp", timestamps.get(0));
        }
        return getSign(params);
    }

    public static String getSign(HashMap<String, String> params) {
        // AppConfig is asked again on each call while the key is empty; if it is still empty the
        // method returns null and no _sign header is sent.
        if (TextUtils.isEmpty(instance.signKey)) {
            instance.signKey = AppConfig.getSignKey();
        }
        if (TextUtils.isEmpty(instance.signKey)) {
            return null;
        }
        return SignatureHelper.getInstance().sign(params, instance.signKey);
    }

    /**
     * Serves every declared return type by parsing the body as a JSONObject; it overrides no
     * request or string converter, so fields use Retrofit's built-in toString conversion.
     */
    public static class JsonConverterFactory extends Converter.Factory {
        public static JsonConverterFactory create() {
            return new JsonConverterFactory();
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return responseBody -> toJson(responseBody);
        }

        /**
         * Reads the whole body as one string; malformed JSON gives null instead of an error, while
         * a failed read still throws IOException.
         */
        private static Object toJson(ResponseBody responseBody) throws IOException {
            try {
                return new JSONObject(responseBody.string());
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
