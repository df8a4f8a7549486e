package com.alnoro.wrenda.commonlibrary.retrofit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one block of the server's launch data (app.launch) by its key. The callback gets the
 * whole response: "result" and, on success, the block under its key.
 */
public class ApiService {
    public static final String PREFERENCES = "preferences";

    public static void getDataFromService(String key, ApiCallback<JSONObject> callback) {
        JSONObject multipleData = new JSONObject();
        try {
            multipleData.put(key, new JSONObject().put("refresh", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class)
                .getMultiData(new JSONObject().toString(), new JSONArray().toString(), multipleData.toString()), callback);
    }
}
