/*
 * Builds the app's requests to its older backend API and turns the replies into success or error
 * callbacks. Each public request method starts from a shared query map with device, app, version,
 * language, current screen, timestamp and session values plus a `_method` name. It then fills a
 * body map with the session key and its own fields and hands both maps to a private helper. That
 * helper gets a Retrofit service of type OldAPI_Normal and either posts asynchronously or blocks
 * for the reply. Requests with files take a multipart path that runs on a background thread and
 * delivers the parsed reply on the main thread. `ApiCallback` decides success from the reply's
 * result flag, and the enqueue and execute helpers report an error instead of sending when the
 * locale region is empty.
 */
package com.alnoro.jallator.utilities.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.AdIdHelper;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The only state is the lazily created singleton and a constant field name. Every request method
 * builds fresh maps, so calls do not share mutable request data through this object.
 */
public class JallaTorApi {
	/**
	 * Holds the single shared instance, created on the first `getsInstance` call.
	 */
	private static JallaTorApi sInstance;

	/**
	 * Synchronized on the class so two threads calling at once cannot each create an instance.
	 * Later calls return the same object.
	 */
	public synchronized static JallaTorApi getsInstance() {
		if (null == sInstance) {
			sInstance = new JallaTorApi();
		}
		return sInstance;
	}

	/**
	 * Returns a new map on each call, so callers may add keys to it without affecting other
	 * requests. The map holds the install ID, client ID, version code, language, the simple class
	 * name of the last activity, the current time in milliseconds and the app session ID.
	 */
	public static HashMap<String, String> getQueryMap() {
		HashMap<String, String> map = new HashMap<>();
		map.put("_device", UrlConfig.getInstallID());
		map.put("_app", UrlConfig.getClientID());
		map.put("_full_version", UrlConfig.getVersionCode());
		map.put("_language", LocaleUtils.getLocaleString());
		// With no activity available the literal text "null" is sent rather than dropping the key,
		// so `_screen` is always present.
		BaseActivity activity = FBYActivity.getLastPossibleActivity();
		if (activity != null) {
			map.put("_screen", activity.getClass().getSimpleName());
		} else {
			map.put("_screen", "null");
		}
		// The timestamp is taken when the map is built, not when the request leaves. For multipart
		// requests it is sent later from a background thread.
		map.put("_timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("_sessionId", BaseApplication.getSessionId());
		return map;
	}

	/**
	 * Returns null for a null or empty method name. Otherwise it returns the common query map with
	 * `_method` added; for example, method name "x" yields the common keys plus `_method=x`.
	 */
	public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
		if (TextUtils.isEmpty(methodName)) {
			return null;
		}

		HashMap<String, String> queryMap = JallaTorApi.getQueryMap();
		queryMap.put("_method", methodName);
		return queryMap;
	}

	/**
	 * Writes the current session key under `UrlConfig.sessionKeyName` only when the key is
	 * non-empty, so logged-out requests carry no key entry. The map passed in is changed in place
	 * and nothing is returned.
	 */
	public static void addSessionKeyIfHave(HashMap<String, String> map) {
		if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
			if (null == map) {
				map = new HashMap<>();
			}
			map.put(UrlConfig.sessionKeyName, AccountManager.getSessionKey());
		}
	}

	/**
	 * Same rule as `addSessionKeyIfHave`, for Object-valued bodies used by the custom-type path,
	 * where values can be numbers as well as strings.
	 */
	public static void addSessionKeyAsCustomTypeIfHave(HashMap<String, Object> map) {
		if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
			if (null == map) {
				map = new HashMap<>();
			}
			map.put(UrlConfig.sessionKeyName, AccountManager.getSessionKey());
		}
	}
	/**
	 * Posts the query and body maps plus a separate list of option IDs through
	 * `postRequest_withOptionIDs`. Exceptions while getting the service or building the call are
	 * printed and swallowed, and the callback is not told in that case.
	 */
	private void enqueueWithOptionIds(HashMap<String, String> queryMap, HashMap<String, String> bodyMap, ArrayList<String> optionIds, final ApiCallback callback) {
		// With an empty region nothing is sent. The callback gets the standard error object at
		// once, on the caller's thread rather than through Retrofit.
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			if (callback != null) {
				callback.onError(NetworkRequests.handleJsonException());
			}
			return;
		}

		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequest_withOptionIDs(queryMap, bodyMap, optionIds);
			if (call != null) {
				// Retrofit's `enqueue` needs a non-null Callback, so a null callback is replaced
				// by an empty `ApiCallback` and the reply is discarded.
				if (callback == null) {
					//compatible no call back and exception null pointer
					call.enqueue(new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {

						}

						@Override
						public void onError(JSONObject obj) {

						}
					});
				} else {
					call.enqueue(callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The async path used by most request methods here. It form-posts the two maps through
	 * `postRequest` and routes the reply through `ApiCallback.onResponse` or `onFailure`. Callers
	 * may pass a null callback, as the 3ds tracking methods do.
	 */
	private void enqueuePost(final HashMap<String, String> queryMap, final HashMap<String, String> bodyMap, final ApiCallback callback) {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			if (callback != null) {
				callback.onError(NetworkRequests.handleJsonException());
			}
			return;
		}

		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequest(queryMap, bodyMap);
			if (call != null) {
				if (callback == null) {
					//compatible no call back and exception null pointer
					call.enqueue(new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {

						}

						@Override
						public void onError(JSONObject obj) {

						}
					});
				} else {
					call.enqueue(callback);
				}
			}
		} catch (Exception e) {
			// Exceptions from `getService` or from building the call end here, and no callback
			// runs.
			e.printStackTrace();
		}
	}

	/**
	 * Like `enqueuePost`, but the body map holds Object values. Numbers such as `first_launch` (0
	 * or 1) and the values given to `trackMarketCollectCustom` reach `postRequestCustomType`
	 * without being turned into strings here.
	 */
	private void enqueueCustomType(final HashMap<String, String> queryMap, final HashMap<String, Object> bodyMap, final ApiCallback callback) {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			if (callback != null) {
				callback.onError(NetworkRequests.handleJsonException());
			}
			return;
		}

		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequestCustomType(queryMap, bodyMap);
			if (call != null) {
				if (callback == null) {
					//compatible no call back and exception null pointer
					call.enqueue(new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {

						}

						@Override
						public void onError(JSONObject obj) {

						}
					});
				} else {
					call.enqueue(callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking post to an explicit full URL instead of the default endpoint; it must run off the
	 * main thread. It returns the parsed body. Retrofit's `body()` is null for a non-2xx reply, so
	 * the result is null then.
	 */
	private JSONObject executeSyncWithUrl(String fullUrl, HashMap<String, String> queryMap, HashMap<String, String> bodyMap) {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			return NetworkRequests.handleJsonException();
		}
		JSONObject result = null;
		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequestSync(fullUrl, queryMap, bodyMap);
			if (call != null) {
				// `execute()` blocks this thread until the reply arrives or the network fails.
				Response<JSONObject> response = call.execute();
				result = response.body();
			}
		} catch (IOException e1) {
			ErrorReporter.error(e1.getLocalizedMessage());
			result = NetworkRequests.handleJsonException();
		}

		return result;
	}

	/**
	 * Blocking form-post on the default endpoint, used by `executeSync` and `getAlbumInfo`. It
	 * returns null when no call was created or the HTTP reply is unsuccessful. It returns the
	 * standard error object on IOException or a missing region.
	 */
	private JSONObject executeSyncPost(final HashMap<String, String> queryMap, final HashMap<String, String> bodyMap) {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			return NetworkRequests.handleJsonException();
		}
		JSONObject result = null;
		try {
			long startTime = System.currentTimeMillis();
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequestSync(queryMap, bodyMap);
			if (call != null) {
				Response<JSONObject> response = call.execute();
				result = response.body();
				String api = queryMap.get("_method");
				long endTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			ErrorReporter.error(e.getLocalizedMessage());
			result = NetworkRequests.handleJsonException();
		}

		return result;
	}


	/**
	 * Async multipart upload. The query map goes into the URL, `partMap` supplies named parts and
	 * `files` supplies ready-built parts. `uploadAvatar` passes an empty `partMap` and puts
	 * everything in `files`.
	 */
	private void enqueueUpload(final HashMap<String, String> queryMap, final HashMap<String, RequestBody> partMap, final List<MultipartBody.Part> files, final ApiCallback callback) {
		if (TextUtils.isEmpty(LocaleManager.sharedManager().getLocaleRegion())) {
			if (callback != null) {
				callback.onError(NetworkRequests.handleJsonException());
			}
			return;
		}

		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequestUpload(queryMap, partMap, files);
			if (call != null) {
				if (callback == null) {
					//compatible no call back and exception null pointer
					call.enqueue(new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {

						}

						@Override
						public void onError(JSONObject obj) {

						}
					});
				} else {
					call.enqueue(callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The form field name under which `getPrice` attaches its file.
	 */
	private static String uploadFieldName = "Filedata";
	/**
	 * Sends form fields and files as one multipart request on a background thread via
	 * `postUrgentInBackground`, then posts the outcome to the main thread. Success needs a
	 * non-empty reply that parses as JSON and has a true result flag. An empty reply, bad JSON or
	 * any exception becomes the standard error object for `onError`. The callback is invoked
	 * directly, so it must be non-null.
	 */
	private void sendMultipartInBackground(final HashMap<String, String> methodQueryMap, final HashMap<String, String> fields, final HashMap<String, File> files, final ApiCallback callback) {
		PurpleRainApp.getLastInstance().postUrgentInBackground(new Runnable() {
			@Override
			public void run() {
				// The URL is built from the query map inside the background task, so query values
				// travel in the URL while the fields travel in the multipart body.
				String url = UrlConfig.urlMethod(methodQueryMap);

				JSONObject parsedResult;
				try {
					MultipartRequest request = new MultipartRequest(url, null);

					// Adds the session key just before sending. For callers that already added it,
					// this rewrites the same entry with the same value.
					addSessionKeyIfHave(fields);
					if (fields != null && !fields.isEmpty()) {
						for (Map.Entry<String, String> entry : fields.entrySet()) {
							// Entries with an empty key or value are skipped. A field set to "" is
							// not sent at all, such as `account` in `submitFeedback` when no email
							// is stored.
							if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
								request.addFormField(entry.getKey(), entry.getValue());
							}
						}
					}

					if (files != null && !files.isEmpty()) {
						for (Map.Entry<String, File> entry : files.entrySet()) {
							// A null or non-existent file is skipped, and the rest of the request
							// still goes out.
							if (entry.getValue() == null || !entry.getValue().exists()) {
								continue;
							}
							request.addFilePart(entry.getKey(), entry.getValue());
						}
					}

					// Runs the blocking upload on this background thread and returns the raw reply
					// text.
					String resultString = request.execute();
					if (TextUtils.isEmpty(resultString)) {
						parsedResult = NetworkRequests.handleJsonException();
					} else {
						try {
							parsedResult = new JSONObject(resultString);
						} catch (JSONException e) {
							e.printStackTrace();
							parsedResult = NetworkRequests.handleJsonException();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					parsedResult = NetworkRequests.handleJsonException();
				}

				// Copied into a final local so the main-thread Runnable can capture it.
				final JSONObject result = parsedResult;
				PurpleRainApp.getLastInstance().postOnMain(new Runnable() {
					@Override
					public void run() {
						// This path checks only the result flag. It does not send the
						// session-expired broadcast that `ApiCallback.onResponse` sends for error
						// 3.
						if (result != null && result.optBoolean(NetworkRequests.RESULT_KEY)) {
							callback.onSuccess(result);
						} else {
							callback.onError(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Shared by `checkout`, `preCheckout` and `checkoutUpsell`. It adds attribution and device
	 * fields to the caller's `fields` map, changing it, and sends it as multipart. `fields` is
	 * written without a null check, so it must be non-null.
	 */
	private void sendWithFiles(String methodName, final HashMap<String, String> fields, final HashMap<String, File> files, final ApiCallback callback) {
		final HashMap<String, String> methodQueryMap = JallaTorApi.getMethodNameQueryMap(methodName);

		// external source
		String source = getSource();
		if (!TextUtils.isEmpty(source)) {
			fields.put("source", source);
		}

		// Each identifier is added only when its getter returns a non-empty value. A device
		// without an advertising ID therefore sends no `aaid` key.
		if (!TextUtils.isEmpty(DeviceUtils.getAndroidID(PurpleRainApp.getLastInstance()))) {
			fields.put("android_id", DeviceUtils.getAndroidID(PurpleRainApp.getLastInstance()));
		}
		if (!TextUtils.isEmpty(AdIdHelper.getGoogleAdvertisingId())) {
			fields.put("aaid", AdIdHelper.getGoogleAdvertisingId());
		}
		if (!TextUtils.isEmpty(AppsFlyerTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()))) {
			fields.put("afid", AppsFlyerTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()));
		}

		// Always sent: "1" when limited ad tracking is on, "0" otherwise.
		fields.put("limit_ad_tracking", AdIdHelper.isIsLimitAdTracking() ? "1" : "0");
		// The session key goes into `fields` here and again inside `sendMultipartInBackground`;
		// both write the same entry.
		JallaTorApi.addSessionKeyIfHave(fields);
		sendMultipartInBackground(methodQueryMap, fields, files, callback);
	}
	/**
	 * Sends email and password together with any existing session key. The reply's result flag
	 * decides whether `onSuccess` or `onError` runs.
	 */
	public void login(String email, String password, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlAccountVerify());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", email);
		bodyMap.put("password", password);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Invite code and invite link are optional and left out when empty. Names, email and password
	 * are put as given, null included.
	 */
	public void createAccount(String first_name, String last_name, String email, String password, String inviteCode, String invite_link, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlAccountCreate());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		bodyMap.put("first_name", first_name);
		bodyMap.put("last_name", last_name);
		bodyMap.put("email", email);
		bodyMap.put("password", password);
		if (!TextUtils.isEmpty(inviteCode)) {
			bodyMap.put("invite_code", inviteCode);
		}
        if (!TextUtils.isEmpty(invite_link)) {
			bodyMap.put("invite_link", invite_link);
		}

		enqueuePost(queryMap, bodyMap, callback);
	}

    /**
     * Posts the `from` and `key` values with any current session key. Interpreting the reply is
     * left to the callback.
     */
    public void generateSessionKey(String from, String key, final ApiCallback callback) {
        HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGenerateSessionKey());
        HashMap<String, String> bodyMap = new HashMap<>();
        JallaTorApi.addSessionKeyIfHave(bodyMap);

        bodyMap.put("from", from);
        bodyMap.put("key", key);
        enqueuePost(queryMap, bodyMap, callback);
    }

	/**
	 * Uses the same account-create method as `createAccount` but sends `google_token` instead of a
	 * password. Null names or email become empty strings, so those keys are always present.
	 */
	public void createAccountGoogle(String first_name, String last_name, String email, String google_token, String inviteCode, String invite_link, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlAccountCreate());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		bodyMap.put("first_name", first_name == null ? "" : first_name);
		bodyMap.put("last_name", last_name == null ? "" : last_name);
		bodyMap.put("email", email == null ? "" : email);
		bodyMap.put("google_token", google_token);
		if (!TextUtils.isEmpty(inviteCode)) {
			bodyMap.put("invite_code", inviteCode);
		}
        if (!TextUtils.isEmpty(invite_link)) {
			bodyMap.put("invite_link", invite_link);
		}

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Facebook sign-up reads the token from the SDK's current AccessToken. If reading it throws,
	 * the exception is printed and an empty `facebook_token` is sent instead.
	 */
	public void createAccountFacebook(String firstName, String lastName, String email, String facebookId, String inviteCode, String invite_link, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlAccountCreate());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		String facebookToken = "";
		try {
			// `getCurrentAccessToken()` returns null when no Facebook login is active, so the call
			// on it throws and lands in the catch below.
			facebookToken = AccessToken.getCurrentAccessToken().getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		bodyMap.put("first_name", firstName == null ? "" : firstName);
		bodyMap.put("last_name", lastName == null ? "" : lastName);
		bodyMap.put("email", email == null ? "" : email);
		bodyMap.put("facebook_id", facebookId == null ? "" : facebookId);
		bodyMap.put("facebook_token", facebookToken);
		if (!TextUtils.isEmpty(inviteCode)) {
			bodyMap.put("invite_code", inviteCode);
		}
		if (!TextUtils.isEmpty(invite_link)) {
			bodyMap.put("invite_link", invite_link);
		}

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * The body keys follow the code, not the parameter names: `targetName` is sent as `email` and
	 * `addressArray` as `target`.
	 */
	public void inviteAndEarn(String targetName, String addressArray, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlInviteAndEarn());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", targetName);
		bodyMap.put("target", addressArray);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Blocking form of `inviteAndEarn`; it must not run on the main thread. It skips the region
	 * check and catches every exception. It returns the standard error object on failure or when
	 * no call was created, and the parsed body otherwise, which is null for a non-2xx reply.
	 */
	public JSONObject inviteAndEarnSync(String targetName, String addressArray) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlInviteAndEarn());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", targetName);
		bodyMap.put("target", addressArray);
		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequest(queryMap, bodyMap);
			if (call != null) {
				Response<JSONObject> response = call.execute();
				return response.body();
			}
		} catch (Exception e1) {
			return NetworkRequests.handleJsonException();
		}
		return NetworkRequests.handleJsonException();
	}

	/**
	 * `oldEmail` is sent as `email` and `password` as `oldPassword`, alongside the new values.
	 * `invite_code` is added only when non-empty.
	 */
	public void changeInfo(String oldEmail, String password, String newPassword, String newFirstName, String newLastName, String newPhone, String invite_code, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlChangeInfo());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", oldEmail);
		bodyMap.put("oldPassword", password);
		bodyMap.put("newPassword", newPassword);
		bodyMap.put("first_name", newFirstName);
		bodyMap.put("last_name", newLastName);
		bodyMap.put("phone", newPhone);
		if (!TextUtils.isEmpty(invite_code)) {
			bodyMap.put("invite_code", invite_code);
		}

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Feedback goes through the multipart path so files can be attached. `files` may be null or
	 * empty, in which case only fields are sent.
	 */
	public void submitFeedback(String name, String email, String desc, String issueType, String subIssue,
			String order, String channel, String specificOrder, String externalOrderId,
			HashMap<String, File> files,
			final ApiCallback callback) {

		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCreateFeedback());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		bodyMap.put("requester", name);
		bodyMap.put("email", email);
		// Sends the signed-in email, or "" when none is stored. `sendMultipartInBackground` drops
		// "" values, so logged-out feedback carries no `account` field.
		bodyMap.put("account", AccountManager.getEmail() == null ? "" : AccountManager.getEmail());
		bodyMap.put("desc", desc);
		bodyMap.put("region", LocaleUtils.getCountryCode());
		bodyMap.put("subject", issueType == null ? "" : issueType);
        bodyMap.put("priority", subIssue == null ? "" : subIssue);
        // An empty or null order becomes "", which the multipart path then drops, so `orderID` is
        // sent only when an order is given.
        bodyMap.put("orderID", TextUtils.isEmpty(order) ? "" : order);
        if (!TextUtils.isEmpty(externalOrderId)) {
        	bodyMap.put("tag", externalOrderId);
		}

		if (specificOrder != null && !specificOrder.isEmpty()) {
			bodyMap.put("specificOrder", specificOrder);
		}

		bodyMap.put("platform", channel);
		bodyMap.put("client", UrlConfig.getClientID());

		sendMultipartInBackground(queryMap, bodyMap, files, callback);
	}

	/**
	 * Logout sends only the session key. Without one, the body is empty and only the query map
	 * identifies the device.
	 */
	public void logout(final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlLogout());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Works without a session, because the session key is added only when one exists.
	 */
	public void forgotPassword(String email, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlForgetPasword());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", email);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Posts the given email with any session key. Which account's history the server returns is
	 * decided from these two values.
	 */
	public void getBonusHistory(String email, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlBonusHistory());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", email);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Looks up a single order by `orderID`, with the session key identifying the user when logged
	 * in.
	 */
	public void getOrder(String orderId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlOrder());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("orderID", orderId);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the `cart_id` to reset with any session key. The outcome arrives only through the
	 * callback.
	 */
	public void cartStartOver(String cartId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCartStartOver());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("cart_id", cartId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `nextId`, when non-empty, is sent as `bottom_last_id`. `states` is sent as JSON array text;
	 * for example, the list shipped, pending becomes `order_state=["shipped","pending"]`. A null
	 * or empty list sends no state filter.
	 */
	public void getOrderHistory(String email, String nextId, ArrayList<String> states, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlOrderHistory());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", email);
		if (!TextUtils.isEmpty(nextId)) {
			bodyMap.put("bottom_last_id", nextId);
		}
		if (states != null && states.size() > 0) {
			bodyMap.put("order_state", new JSONArray(states).toString());
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `reason` is always sent. The free-text `msg` is sent only when non-empty.
	 */
	public void cancelOrder(String orderId, String errorNote, String tellMore, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCancelOrder());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("orderID", orderId);
		bodyMap.put("reason", errorNote);
		if (!TextUtils.isEmpty(tellMore)) {
			bodyMap.put("msg", tellMore);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the order and address IDs as given. An empty or null address is passed through, not
	 * filtered.
	 */
	public void changeOrderAddress(String orderId, String addressId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlSelfServiceChangeOrderAddress());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("orderID", orderId);
		bodyMap.put("addressID", addressId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `productLineIDs` travel as the separate option-ID list through `enqueueWithOptionIds`, not
	 * inside the body map.
	 */
	public void reprintOrder(String orderId, ArrayList<String> productLineIDs, String addressId, String source, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlSelfServiceReprint());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("orderID", orderId);
		bodyMap.put("addressID", addressId);
		bodyMap.put("source", source);

		enqueueWithOptionIds(queryMap, bodyMap, productLineIDs, callback);
	}

	/**
	 * Needs nothing but the session key. Without one the body is empty.
	 */
	public void getLockedAndEarned(final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetLockedAndEarned());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * The session key is added after `from`. Order does not matter, since both go into the same
	 * HashMap.
	 */
	public void registerModule(String from, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlRegisterModule());
		HashMap<String, String> bodyMap = new HashMap<>();
		bodyMap.put("from", from);
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * The integer reward ID is sent as its decimal string, e.g. 42 becomes `perk_id=42`.
	 */
	public void redeemReward(int rewardId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlRedeemReward());
		HashMap<String, String> bodyMap = new HashMap<>();
		bodyMap.put("perk_id", String.valueOf(rewardId));
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Negative IDs are sent as an empty `perk_id`, e.g. -1 gives `perk_id=""`, while 0 is sent as
	 * "0".
	 */
	public void trackCustomerViewed(int rewardId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCustomerViewed());
		HashMap<String, String> bodyMap = new HashMap<>();
		bodyMap.put("perk_id", rewardId >= 0 ? String.valueOf(rewardId) : "");
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `ab_test_group` is sent only when non-empty, so an empty group posts just the session key.
	 */
	public void trackInviteAndEarnViewed(String abTestGroup, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlInviteAndEarnViewed());
		HashMap<String, String> bodyMap = new HashMap<>();
		if (!TextUtils.isEmpty(abTestGroup)) {
			bodyMap.put("ab_test_group", abTestGroup);
		}
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Same body as `trackInviteAndEarnViewed`, posted to a different method name.
	 */
	public void trackCustomerTypeInviteAndEarn(String abTestGroup, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCustomerTypeInviteAndEarn());
		HashMap<String, String> bodyMap = new HashMap<>();
		if (!TextUtils.isEmpty(abTestGroup)) {
			bodyMap.put("ab_test_group", abTestGroup);
		}
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Uploads the avatar as multipart, building a `MultipartBody` only to take its parts. The
	 * session key goes into the query map here, not the body. The file part is named `fileData`
	 * and uses `oldMD5` as its filename; `md5` and the byte length go as form fields, so a
	 * 2048-byte file gives `fileSize=2048`.
	 */
	public void uploadAvatar(String oldMD5, String md5, File tmpFaceImageFile, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlUploadAvatar());
		JallaTorApi.addSessionKeyIfHave(queryMap);

		// `File.length()` is 0 for a missing file, and the request body reads the file only when
		// it is written. The file must therefore exist and stay in place until the upload
		// finishes.
		RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), tmpFaceImageFile);
		final MultipartBody.Builder builder = new MultipartBody.Builder()
				.addFormDataPart("fileSize", tmpFaceImageFile.length() + "")
				.addFormDataPart("fileMD5", md5)
				.addFormDataPart("fileData", oldMD5, requestFile);
		MultipartBody multipartBody = builder.build();
		List<MultipartBody.Part> parts = multipartBody.parts();

		HashMap<String, RequestBody> map = new HashMap<>();
		enqueueUpload(queryMap, map, parts, callback);
	}


	/**
	 * Goes multipart so the file at `attachFilePath`, if it exists, is attached under
	 * `uploadFieldName`. A null path or missing file sends the fields only.
	 */
	public void getPrice(String email, String attachFilePath, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetPrice());
		HashMap<String, String> bodyMap = new HashMap<>();
		bodyMap.put("email", email);

		String source = getSource();
		if (!TextUtils.isEmpty(source)) {
			bodyMap.put("source", source);
		}

		JallaTorApi.addSessionKeyIfHave(bodyMap);

		HashMap<String, File> files = new HashMap<>();
		if (attachFilePath != null) {
			File file = new File(attachFilePath);
			if (file.exists()) {
				files.put(uploadFieldName, file);
			}
		}

		sendMultipartInBackground(queryMap, bodyMap, files, callback);
	}

	/**
	 * Public blocking entry for callers that built their own maps. It must run off the main
	 * thread.
	 */
	public JSONObject executeSync(HashMap<String, String> queryMap, HashMap<String, String> bodyMap) {
		return executeSyncPost(queryMap, bodyMap);
	}

	/**
	 * Both values are put as given. The session key is added first, but the key order has no
	 * effect.
	 */
	public void submitPayloadProtectionFeedback(String responseVia, String taskId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlPayloadProtectionFeedback());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("response_via", responseVia);
		bodyMap.put("task_id", taskId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the order ID under the key `order_id`, while most order methods here use `orderID`.
	 */
	public void getPrintablePhotos(String orderId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetPrintablePhotos());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("order_id", orderId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `first_launch` is encoded as "1" or "0". `cleanup_device_id` is sent only when non-empty.
	 */
	public void registerPushToken(String token, String tokenType, boolean first_launch, String cleanup_device_id, final ApiCallback callback){
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlRegisterPushToken());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("pushToken", token);
		bodyMap.put("pushType", tokenType);
		bodyMap.put("first_launch",first_launch?"1":"0");
		if (!TextUtils.isEmpty(cleanup_device_id)) {
			bodyMap.put("cleanup_device_id", cleanup_device_id);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends only on Android 8.0 (API 26) and later. On older versions `callback.onError` runs at
	 * once with the standard error object, so the callback must be non-null there.
	 */
	public void trackAndroidId(Context context, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackAndroidId());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		String androidID = DeviceUtils.getAndroidID(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The install ID goes into the body as `_device` as well as into the query map built
			// by `getQueryMap`.
			bodyMap.put("_device", Installation.getInstalledId());

			if (!TextUtils.isEmpty(androidID)) {
				bodyMap.put("android_id", androidID);
				// `nameUUIDFromBytes` makes a name-based (version 3) UUID, so the same Android ID
				// always maps to the same UUID text. The bytes come from the platform's default
				// charset.
				UUID uuid = UUID.nameUUIDFromBytes(androidID.getBytes());
				if (uuid != null) {
					bodyMap.put("device_from_android_id", uuid.toString());
				}
			}
			bodyMap.put("android_sdk_version", Build.VERSION.SDK_INT+"");

			enqueuePost(queryMap, bodyMap, callback);
		} else {
			callback.onError(NetworkRequests.handleJsonException());
		}
	}

	/**
	 * Uses the Object-valued body so `first_launch` goes as the integer 1 or 0, taken from the
	 * app's `isAppReady` flag.
	 */
	public void promoOverlayDisplayed(String promo, String url, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.promoOverlayDisplayedUrl());
		HashMap<String, Object> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyAsCustomTypeIfHave(bodyMap);
		bodyMap.put("promo", promo);
		bodyMap.put("url", url);
		bodyMap.put("first_launch", PurpleRainApp.getLastInstance().isAppReady ? 1 : 0);
		enqueueCustomType(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the registered email with any session key to the Facebook-email method.
	 */
	public void uploadFacebookEmail(String registeredEmail, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.uploadFacebookEmailUrl());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", registeredEmail);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Same body as `uploadFacebookEmail`, posted to the Google-email method.
	 */
	public void uploadGoogleEmail(String registeredEmail, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.uploadGoogleEmailUrl());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", registeredEmail);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Blocking; it must run off the main thread. `include_album` is always "0", and `from` and
	 * `limit` are sent as given.
	 */
	public JSONObject getAlbumInfo(String albumId, String from, String limit) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetAlbumInfo());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("album_id", albumId);
		bodyMap.put("include_album", String.valueOf(0));
		bodyMap.put("from", from);
		bodyMap.put("limit", limit);
		return executeSyncPost(queryMap, bodyMap);
	}

	/**
	 * Sends the `cart_id` to check with any session key. Only the callback reports the result.
	 */
	public void checkOrder(String cartId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCheckOrder());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("cart_id", cartId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the order ID together with the client's `Cart.CART_VERSION` constant.
	 */
	public void reorder(String orderId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlReorder());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("orderID", orderId);
		bodyMap.put("cartVersion", Cart.CART_VERSION);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `fields` is changed in place by `sendWithFiles` and must be non-null.
	 */
	public void checkout(HashMap<String, String> fields, HashMap<String, File> files, final ApiCallback callback) {
		sendWithFiles(UrlConfig.urlCheckout(), fields, files, callback);
	}

	public void preCheckout(HashMap<String, String> fields, HashMap<String, File> files, final ApiCallback callback) {
		sendWithFiles(UrlConfig.urlPreCheckout(), fields, files, callback);
	}

	/**
	 * uploadUrl is the full request URL. The fields map is mutated and is the
	 * body.
	 */
	public JSONObject serverUpload(String uploadUrl, HashMap<String, String> fields) {
		// The query map names the server-upload method, but the post goes to `uploadUrl` as given.
		// The call blocks and returns null when the HTTP reply is unsuccessful.
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlServerUpload());
		JallaTorApi.addSessionKeyIfHave(fields);
		return executeSyncWithUrl(uploadUrl, queryMap, fields);
	}

	/**
	 * Sends the `mugs` value under the key `type`.
	 */
	public void trackMugs(String mugs, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackMugs());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("type", mugs);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Waits for device data collection before building the request, so `device_data` carries the
	 * correlation ID. The session key and source are read when `onComplete` runs, not when this
	 * method is called.
	 */
	public void sendNoUpsell(final String orderId, final ApiCallback callback) {
		BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
			@Override
			public void onComplete() {
				HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlNoUpsell());
				HashMap<String, String> bodyMap = new HashMap<>();
				JallaTorApi.addSessionKeyIfHave(bodyMap);
				bodyMap.put("orig_order", orderId);
				bodyMap.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());

				// external source
				String source = getSource();
				if (!TextUtils.isEmpty(source)) {
					bodyMap.put("source", source);
				}

				enqueuePost(queryMap, bodyMap, callback);
			}
		});
	}

	/**
	 * Same multipart path as `checkout`, with the upsell checkout method name. `fields` is changed
	 * in place.
	 */
	public void checkoutUpsell(HashMap<String, String> fields, HashMap<String, File> files, final ApiCallback callback) {
		sendWithFiles(UrlConfig.urlCheckoutUpsell(), fields, files, callback);
	}

	/**
	 * Goes multipart and adds only the session key and source, not the device and ad identifiers
	 * that `sendWithFiles` adds. `fields` must be non-null.
	 */
	public void updateCart(HashMap<String, String> fields, HashMap<String, File> files, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlUpdateCart());
		JallaTorApi.addSessionKeyIfHave(fields);

		String source = getSource();
		if (!TextUtils.isEmpty(source)) {
			fields.put("source", source);
		}

		sendMultipartInBackground(queryMap, fields, files, callback);
	}

	/**
	 * Uses a plain Retrofit Callback, so there is no region check and no result-flag or
	 * session-expiry handling. The caller reads the response itself.
	 */
	public void fetchContent(String fullUrl, Callback<JSONObject> callback) {
		IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
		Call<JSONObject> call = service.getContentFromUrl(fullUrl);

		if (call != null) {
			call.enqueue(callback);
		}
	}

	/**
	 * `fields` becomes the body after the session key is written into it in place.
	 */
	public void fetchHcPriceTable(HashMap<String, String> fields, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlHCPriceTable());
		JallaTorApi.addSessionKeyIfHave(fields);
		enqueuePost(queryMap, fields, callback);
	}

	/**
	 * Records a screen visit through the shared collect method with `event=track`. `target` must
	 * be non-null.
	 */
	public void trackMarketCollectScreen(String cartId, NavigationTracker.NavigationTarget target, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "track");
		bodyMap.put("cart_id", cartId);
		bodyMap.put("screen_id", target.getScreenId());
		enqueuePost(queryMap, bodyMap, callback);
	}


	/**
	 * Shortcut that sends no `event_from` and no extra params.
	 */
	public void marketCollect(String event, String screenId, final ApiCallback callback) {
		marketCollectWithFrom(event, screenId, null, callback);
	}

	public void marketCollectWithFrom(String event, String screenId, String eventFrom, final ApiCallback callback) {
		marketCollectEvent(event, screenId, eventFrom, null, callback);
	}

	/**
	 * Pass track data to server
	 * @param event event name
	 * @param screenId current track page name
	 * @param eventFrom event from, it will add to default event map automatically
	 * @param paramsMap additional data map
	 * @param callback result callback
	 */
	public void marketCollectEvent(String event, String screenId, String eventFrom, Map<String, String> paramsMap, final ApiCallback callback) {
		// `paramsMap` entries are copied after the fixed keys, so a param named `event` or
		// `screen_id` replaces the value set above. The `enter_screen` extras are added afterwards
		// and win over params with the same keys.
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", event);
		if (!TextUtils.isEmpty(screenId)) {
			bodyMap.put("screen_id", screenId);
		}
		if (!TextUtils.isEmpty(eventFrom)) {
			bodyMap.put("event_from", eventFrom);
		}

		if (paramsMap != null) {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				bodyMap.put(entry.getKey(), entry.getValue());
			}
		}

		// Only `enter_screen` events carry the deep link, referral and cart address details, read
		// from the shared managers at send time.
		if ("enter_screen".equals(event)) {
			if (DeepLinkManager.sharedController().getInviteUrlValue() != null) {
				bodyMap.put("deeplink", DeepLinkManager.sharedController().getInviteUrlValue());
			}
			if (DeepLinkManager.sharedController().getReferralCode() != null) {
				bodyMap.put("deeplink_referral", DeepLinkManager.sharedController().getReferralCode());
			}
			ShippingAddress currentAddress = Cart.getInstance().getShippingAddress();
			if (currentAddress != null) {
				// Null address text and referral text are sent as "", and `referredFromId` as its
				// string form, so these keys are always present when an address exists.
				bodyMap.put("cart_address1", currentAddress.address1 == null ? "" : currentAddress.address1);
				bodyMap.put("cart_referral_other", currentAddress.referredOtherText != null ? currentAddress.referredOtherText : "");
				bodyMap.put("cart_referral_id", String.valueOf(currentAddress.referredFromId));
			}
			String referral_list = ShippingAddressManager.getInstance().getReferral();
			if (referral_list != null) {
				bodyMap.put("referral_list", referral_list);
			}
		}

		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `screen_id` and `ext_order_id` are each sent only when non-empty.
	 */
	public void trackMarketCollectExtOrder(String event, String screenId, String extOrderId, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", event);
		if (!TextUtils.isEmpty(screenId)) {
			bodyMap.put("screen_id", screenId);
		}
		if (!TextUtils.isEmpty(extOrderId)) {
			bodyMap.put("ext_order_id", extOrderId);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the event with an optional `result` that is left out when empty.
	 */
	public void trackMarketCollectResult(String event, String result, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", event);
		if (!TextUtils.isEmpty(result)) {
			bodyMap.put("result", result);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `params` is a single text value here, not a map. It is added only when non-empty.
	 */
	public void trackMarketCollectParams(String event, String params, String result, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", event);
		if (!TextUtils.isEmpty(result)) {
			bodyMap.put("result", result);
		}
		if (!TextUtils.isEmpty(params)) {
			bodyMap.put("params", params);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `params` must be non-null because of `putAll`. Its entries override `event` and the session
	 * key when they use the same keys.
	 */
	public void trackMarketCollectCustom(String event, HashMap<String, Object> params, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, Object> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyAsCustomTypeIfHave(bodyMap);
		bodyMap.put("event", event);
		bodyMap.putAll(params);
		enqueueCustomType(queryMap, bodyMap, callback);
	}

	public void trackAbTimeoutResult(String result, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "ab_timeout_result");
		if (!TextUtils.isEmpty(result)) {
			bodyMap.put("result", result);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * All three analysis values are sent as given, null included.
	 */
	public void trackApiAnalysisData(String analysis, String analysisBegin, String analysisEnd, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "api_analysis_data");
		bodyMap.put("analysis_data", analysis);
		bodyMap.put("analysis_begin_data", analysisBegin);
		bodyMap.put("analysis_end_data", analysisEnd);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * After a logout (no current key and REASON_FP_LOGOUT), the stored expired key is sent as the
	 * session key. After a session expiry, the body has no session key and the stored key goes as
	 * `old_sessionkey`. Either way the stored key is removed once read, so it serves one event
	 * only. If it is missing, nothing is sent and the callback never runs.
	 */
	public void trackChangeCartId(String oldCartId, String newCartId, NavigationTracker.ReorderReason reason, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		if (TextUtils.isEmpty(AccountManager.getSessionKey()) && reason == NavigationTracker.ReorderReason.REASON_FP_LOGOUT) { // Logout
			String expiredSessionKey = PreferenceStore.instance().getString("expired_sessionkey", null);
			if (TextUtils.isEmpty(expiredSessionKey)) {
				Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
				return;
			} else {
				bodyMap.put(UrlConfig.sessionKeyName, expiredSessionKey);
				// Clear the expired session key once used
				PreferenceStore.instance().remove("expired_sessionkey");
			}
		} else {
			JallaTorApi.addSessionKeyIfHave(bodyMap);
		}
		bodyMap.put("event", "change_cart_id");
		bodyMap.put("old_cart_id", oldCartId);
		bodyMap.put("cart_id", newCartId);
		// `reason` must be non-null. Its `getReason()` text is what the server receives.
		bodyMap.put("change_cart_reason", reason.getReason());

		if (TextUtils.isEmpty(AccountManager.getSessionKey()) && reason == NavigationTracker.ReorderReason.REASON_SESSIONEXPIRED) { // Session expired
			String expiredSessionKey = PreferenceStore.instance().getString("expired_sessionkey", null);
			if (TextUtils.isEmpty(expiredSessionKey)) {
				Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
				return;
			} else {
				bodyMap.put("old_sessionkey", expiredSessionKey);
				// Clear the expired session key once used
				PreferenceStore.instance().remove("expired_sessionkey");
			}
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `actRet` and `failType` are sent as decimal strings, e.g. -2 becomes "-2".
	 */
	public void trackInvalidCard(final String cartId, int actRet, int failType, final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackingInvalidCard());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("cart_id", cartId);
		bodyMap.put("act_ret", String.valueOf(actRet));
		bodyMap.put("fail_type", String.valueOf(failType));
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends the promo code as given with any session key.
	 */
	public void trackDeeplinkOpenTime(String promoCode, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackingDeeplinkOpentime());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("promo_code", promoCode);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Works without a session, because the session key is added only when one exists.
	 */
	public void resendEmailVerification(String email, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlResendEmailVerification());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("email", email);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends only the session key. The token comes back in the reply handed to `onSuccess`.
	 */
	public void getBtToken(ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetBtToken());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}


	/**
	 * Sends the partner's name and URL as given.
	 */
	public void trackDrawerPartnerClick(String name, String url, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackDrawerPartnerClick());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("partner_name", name);
		bodyMap.put("partner_url", url);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `partners` must be non-null and is sent as its JSON text.
	 */
	public void trackDrawerPartnerImpression(JSONArray partners, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlTrackDrawerPartnerImpression());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("partners", partners.toString());
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `utm_link` is added only when the deep link manager holds a non-empty campaign. The photo
	 * count is sent as a decimal string.
	 */
	public void getSelectPhotoNumbers(int photoQuantity, String ab_testscreen_name, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetSelectPhotoNumbers());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getUtmCampaign())) {
			bodyMap.put("utm_link", DeepLinkManager.sharedController().getUtmCampaign());
		}
		bodyMap.put("photo_quantity", String.valueOf(photoQuantity));
		bodyMap.put("screen_name", ab_testscreen_name);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends only the session key.
	 */
	public void trackPtadTracking(ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlPTADTracking());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Does nothing, and never calls the callback, when the cart has no items. Otherwise it sends
	 * the cart ID and the first item's ID.
	 */
	public void collectCartId(ApiCallback callback) {
		List<Cart.CartItem> picks = Cart.getInstance().getItems();
		if (picks == null || picks.size() <= 0) {
			return;
		}

		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlCollectCartId());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("cart_id", Cart.getInstance().getCartId());
		bodyMap.put("first_photo_id", picks.get(0).getItemId());
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Shares its method with `trackProductClicked` but fixes the product name to "fp" with event
	 * `FPYW_SHOW`.
	 */
	public void trackFpYourWorld(ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlFPYourWorldTracking());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("clicked_product_name", "fp");
		bodyMap.put("event", "FPYW_SHOW");
		enqueuePost(queryMap, bodyMap, callback);
	}

	public void trackProductClicked(String productName, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlFPYourWorldTracking());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("clicked_product_name", productName);
		bodyMap.put("event", "PRODUCT_CLICKED");
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `deeplink` and `deeplink_source` are each sent only when non-empty.
	 */
	public void trackDeeplinkDetected(String deeplink, String deeplinkSource, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "deeplink_detected");
		if (!TextUtils.isEmpty(deeplink)) {
			bodyMap.put("deeplink", deeplink);
		}
		if (!TextUtils.isEmpty(deeplinkSource)) {
			bodyMap.put("deeplink_source", deeplinkSource);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `deeplink` and `po_url` are each sent only when non-empty.
	 */
	public void trackPoBlockedByDeeplink(String deeplink, String poUrl, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "po_blocked_by_deeplink");
		if (!TextUtils.isEmpty(deeplink)) {
			bodyMap.put("deeplink", deeplink);
		}
		if (!TextUtils.isEmpty(poUrl)) {
			bodyMap.put("po_url", poUrl);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * `deeplink` and `parsed_deeplink_url` are each sent only when non-empty.
	 */
	public void trackDeeplinkUrlDisplayed(String deeplink, String parsedDeeplinkUrl, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "deeplink_url_displayed");
		if (!TextUtils.isEmpty(deeplink)) {
			bodyMap.put("deeplink", deeplink);
		}
		if (!TextUtils.isEmpty(parsedDeeplinkUrl)) {
			bodyMap.put("parsed_deeplink_url", parsedDeeplinkUrl);
		}
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Request a braintree 3ds nonce for the given agreement
	 * @param agreementId
	 * @param callback
	 */
	public void getThreeDNonce(String agreementId, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetThreeDNonce());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("agreement_id", agreementId);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Unlike `enqueuePost`, there is no locale region check, so this request goes out even while
	 * the region is still empty.
	 */
	public void getCountryFromServer(final ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetCountryFromServer());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);

		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<JSONObject> call = service.postRequest(queryMap, bodyMap);

			if (call != null) {
				if (callback == null) {
					//compatible no call back and exception null pointer
					call.enqueue(new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {

						}

						@Override
						public void onError(JSONObject obj) {

						}
					});
				} else {
					call.enqueue(callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends without waiting for an outcome: a null callback makes `enqueuePost` attach an empty
	 * one.
	 */
	public void track3dsError(String err) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "3ds_error");
		if (!TextUtils.isEmpty(err)) {
			bodyMap.put("failed_result", err);
		}
		enqueuePost(queryMap, bodyMap, null);
	}

	/**
	 * Sends without waiting for an outcome, like `track3dsError`, with the debug text under
	 * `message`.
	 */
	public void track3dsDebugInfo(String debugInfo) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "3ds_debug_info");
		if (!TextUtils.isEmpty(debugInfo)) {
			bodyMap.put("message", debugInfo);
		}
		enqueuePost(queryMap, bodyMap, null);
	}

	/**
	 * Sends the stored `is_in_3ds_progress` flag as "true" or "false" (false when unset). The flag
	 * is removed only after a successful reply, so a failed send leaves it for a later attempt.
	 */
	public void track3dsProgress() {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlMarketCollect());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("event", "3ds_debug_info");
		bodyMap.put("android_debug_is_in_3ds_progress", PreferenceStore.instance().getBoolean("is_in_3ds_progress",false)+"");
		enqueuePost(queryMap, bodyMap, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				//clear data after track success
				PreferenceStore.instance().remove("is_in_3ds_progress");
			}

			@Override
			public void onError(JSONObject obj) {

			}
		});
	}

	/**
	 * Sends the payment nonce with any session key.
	 */
	public void vaultCreditCard(String payment_nonce, ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlVaultCreditCard());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		bodyMap.put("payment_nonce", payment_nonce);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Sends only the session key to the backend test method.
	 */
	public void testBackendNewFramework(ApiCallback callback) {
		HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlAPITestForBackendNewFramework());
		HashMap<String, String> bodyMap = new HashMap<>();
		JallaTorApi.addSessionKeyIfHave(bodyMap);
		enqueuePost(queryMap, bodyMap, callback);
	}

	/**
	 * Blocking download; it must run off the main thread. It returns the raw body for a 2xx reply
	 * and null otherwise, including when an exception is printed. The caller owns the returned
	 * body and must close it.
	 */
	public ResponseBody downloadFile2(String url) {
		try {
			IJallaTorService service = RetrofitHelper.getService(RetrofitHelper.ApiType.OldAPI_Normal, IJallaTorService.class);
			Call<ResponseBody> request = service.downloadFile(url);
			Response<ResponseBody> response = request.execute();
			if (response != null && response.isSuccessful()) {
				return response.body();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Adapts Retrofit's Callback to two outcomes. `onSuccess` runs only for a 2xx reply whose JSON
	 * body has a true result flag. A false flag calls `onError` with the server's own object. A
	 * non-2xx reply, null body, network failure or exception while reading calls `onError` with
	 * the standard error object.
	 */
	public static abstract class ApiCallback implements Callback<JSONObject> {
		public abstract void onSuccess(JSONObject returnObject);

		public abstract void onError(JSONObject errorObject);

		@Override
		public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
			if (!response.isSuccessful()) {
				notifyFailure();
				return;
			}

			try {
				JSONObject obj = response.body();
				if (null == obj) {
					notifyFailure();
					return;
				}

				    if (obj.optBoolean(NetworkRequests.RESULT_KEY)) {// Result is true.
					try {
						// Exceptions thrown by `onSuccess` are caught and printed here, so they do
						// not reach the outer catch and cause an `onError` call.
						onSuccess(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (obj.optInt("error") == 3) { // session key is invalid, broadcast it.
						Intent sessionExpired = new Intent();
						sessionExpired.setAction(NetworkRequests.SESSION_EXPIRED_KEY);
						// `email` is added only when the reply has a non-null email, so broadcast
						// receivers can read it.
						if (!obj.isNull("email")) {
							sessionExpired.putExtra("email", obj.optString("email"));
						}
						// Sent through LocalBroadcastManager, so only receivers in this process
						// see it. `onError` still runs afterwards with the same object.
						LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(sessionExpired);
					}
					onError(obj);
				}
			} catch (Exception e) {
				notifyFailure();
			}
		}

		@Override
		public void onFailure(Call<JSONObject> call, Throwable t) {
			notifyFailure();
		}

		/**
		 * Transport failures and unreadable replies all share the standard error object from
		 * `NetworkRequests.handleJsonException`.
		 */
		private void notifyFailure() {
			onError(NetworkRequests.handleJsonException());
		}

	}

	/**
	 * Picks the source label sent with checkout, price, cart update and no-upsell requests. A
	 * matching deep link wins when its model has a non-empty source. Otherwise the deal source
	 * maps to "drawer", "pcu_deeplink", or "bc" for POST_PCU_BEFORE_CHECKOUT. Any other case
	 * returns null, and callers then leave the field out.
	 */
	public static String getSource() {
		String source = null;
		// 1. check for deeplinks
		if (McActivityManager.getInstance().isDeeplinkMatch(UpsellManager.getInstance().getUpsellSource(),
				McActivityManager.getInstance().getUrl())) {
			McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
			if (model != null) {
				source = model.getSource();
			}
		}
		if (!TextUtils.isEmpty(source)) {
			return source;
		}

		// 2. check for upsell presets
		UpsellSource upsellSource = MyDealsFacade.getInstance().getDealSource();
		if (UpsellSource.isFromDrawer(upsellSource)) {
			source = "drawer";
		} else if (UpsellSource.isFromDeeplink(upsellSource)) {
			source = "pcu_deeplink";
		} else if (UpsellSource.isNormal(upsellSource)) {
			// Among normal sources only POST_PCU_BEFORE_CHECKOUT gets a label. The others leave
			// the source null.
			if (UpsellSource.POST_PCU_BEFORE_CHECKOUT == upsellSource) {
				source = "bc";
			}
		}

		return source;
	}
}
