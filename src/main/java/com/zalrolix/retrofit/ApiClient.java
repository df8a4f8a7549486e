/*
 * Turns string fields and files into a multipart form, posts it asynchronously to the holiday card
 * server URL, and returns the parsed JSON answer on the main thread. postWithFiles builds and
 * enqueues the request on the shared OkHttp client for the old holiday card API. The OkHttp
 * callback parses the body and decides success, and deliver hands the outcome to mainHandler. One
 * shared instance comes from getInstance.
 */
package com.zalrolix.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.zalrolix.fplib.constants.ApiConstants;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts forms with files to the holiday card server (the old API), as multipart form data.
 */
public class ApiClient {
    /**
     * Called on the main thread. onFailed gets the server's answer, or an object with only
     * "error" when there was none.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject jsonObject);

        void onFailed(JSONObject jsonObject);
    }

    /**
     * Every file part is sent with this generic type, whatever the file holds.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static ApiClient instance;
    /**
     * OkHttp calls back on its own worker threads; this handler moves each outcome onto the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Being synchronized means concurrent first calls still create a single instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The answer counts as success when the server answers 2xx with a JSON object whose "result"
     * is not false.
     */
    public void postWithFiles(Map<String, String> params, Map<String, File> files, final ApiCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key or value are skipped, because a form part needs both. The
            // params map itself must be non-null.
            if (entry.getKey() != null && entry.getValue() != null) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // Files that are null or not on disk are skipped silently, so the request can
                // carry fewer parts than the map holds.
                if (file != null && file.exists()) {
                    body.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
                }
            }
        }
        // a form with no field at all cannot be built
        if (params.isEmpty() && (files == null || files.isEmpty())) {
            body.addFormDataPart("empty", "");
        }
        Request request = new Request.Builder().url(AppConfig.getHolidayCardServerUrl()).post(body.build()).build();
        RetrofitHelper.getOkHttpClient(RetrofitHelper.ApiType.OldAPI_HolidayCard).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no answer arrived at all, for example no connection or a timeout;
                // the callback gets only the exception message under "error".
                deliver(callback, false, error(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try {
                    // A missing body becomes an empty string. JSONObject rejects that, just as it
                    // rejects HTML or a JSON array, so the answer is reported with its HTTP code.
                    // For example, a 500 with an HTML page gives {"error":"bad answer: 500"}.
                    String text = response.body() != null ? response.body().string() : "";
                    json = new JSONObject(text);
                } catch (Exception e) {
                    deliver(callback, false, error("bad answer: " + response.code()));
                    return;
                }
                // A 200 answer with result false fails. A 200 answer without the key succeeds,
                // because optBoolean defaults to true. A 404 with a JSON body fails, but onFailed
                // still receives that body.
                boolean ok = response.isSuccessful() && json.optBoolean(ApiConstants.CALLBACK_RESULT, true);
                deliver(callback, ok, json);
            }
        });
    }

    private static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", message);
        } catch (Exception ignored) {
            // a string value always fits
        }
        return json;
    }

    private void deliver(final ApiCallback callback, final boolean success, final JSONObject json) {
        // With a null callback the request still runs, but its outcome is dropped.
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            if (success) {
                callback.onSuccess(json);
            } else {
                callback.onFailed(json);
            }
        });
    }
}
