/*
 * Fetches several data sections (preferences, ab, customer, register, activity) from the
 * get_multi_data endpoint in one request and hands each returned section to its manager. All
 * overloads end in the six-argument fetchMergedData, which prunes the caller's key list and builds
 * the form parameters. It then runs the request on an io thread inside a repeat loop and delivers
 * each response on the main thread. Static flags shared by every call throttle display requests,
 * let only the first register request in the process retry, track the timeout-countdown and
 * relaunch markers, and time one AB request through abTimeoutDone, which needRollNewPhotoReminder
 * also reads. refreshPreferences re-enters fetchMergedData for a preferences-only request, and
 * buildMultiDataParam turns the key list into the multiple_data field.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.ABTestLoader;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.params.ClientParams;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the merged get_multi_data API.
 */
public class MergeApiClient {

    /**
     * Created lazily by getInstance; the class has no instance fields, so all request state lives
     * in the static fields and in each call's locals.
     */
    private static MergeApiClient instance;

    private MergeApiClient() {

    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock keeps two first callers from each building one.
     */
    public static MergeApiClient getInstance() {
        if (instance == null) {
            synchronized (MergeApiClient.class) {
                if (instance == null) {
                    instance = new MergeApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Time of the last forced request, used for the 3 s throttle.
     */
    private static long lastRequestTime;

    /**
     * Whether a register request has already been sent.
     */
    private static boolean registerPending;

    /**
     * Whether the next request should ask the server to start its timeout countdown.
     */
    private static boolean startTimeoutCountdown = true;

    /**
     * Value sent as is_relaunch with register requests; cleared once a register response arrives.
     */
    private static boolean relaunchFlag = true;

    /**
     * Set once the home AB timeout result has been reported; static so it happens once per process.
     */
    private static boolean abTimeoutDone;
    /**
     * Returns true once the enable_new_photo_reminder_experiment preference is set. Otherwise,
     * while the AB timeout report has not yet run in this process and the user is a returning
     * user, it stores that preference as true, so every later call answers true even after
     * abTimeoutDone flips. Any other case returns false without writing.
     */
    public static boolean needRollNewPhotoReminder() {
        if (PreferenceStore.instance().getBoolean("enable_new_photo_reminder_experiment", false)) {
            return true;
        } else if (!abTimeoutDone && AccountManager.isReturningUser()) {
            PreferenceStore.instance().putBoolean("enable_new_photo_reminder_experiment", true);
            return true;
        }
        return false;
    }

    /**
     * Request merged data.
     *
     * @param isForce If true, records this request's time and reports a failure at once.
     * @param isDisplay If true, the request is dropped when it comes within 3 s of the last forced request.
     * @param keyList Data key list. Valid keys are preferences, ab, customer, register, activity.
     * @param callback The api callback.
     */
    public void fetchMergedData(final boolean isForce, final boolean isDisplay, final List<String> keyList, JallaTorApi.ApiCallback callback) {
        // Delegates with forceHttps false; the next overload then turns on delayed preferences.
        fetchMergedData(isForce, isDisplay, false, keyList, callback);
    }
    public void fetchMergedData(final boolean isForce, final boolean isDisplay, boolean forceHttps, final List<String> keyList, JallaTorApi.ApiCallback callback) {
        // Delegates with shouldDelayRefreshPrefer true, so preferences asked for alongside other
        // keys are split into their own later request.
        fetchMergedData(isForce, isDisplay, forceHttps, true, keyList, callback);
    }
    /**
     * Request merged data.
     *
     * @param isForce If true, records this request's time and reports a failure at once.
     * @param isDisplay If true, the request is dropped when it comes within 3 s of the last forced request.
     * @param forceHttps Passed on to the client params.
     * @param shouldDelayRefreshPrefer If true and other keys are requested, preferences are fetched by a separate delayed request.
     * @param keyList Data key list. Valid keys are preferences,ab,customer,register,activity.
     * @param callback The api callback.
     */
    public void fetchMergedData(final boolean isForce, final boolean isDisplay, final boolean forceHttps, final boolean shouldDelayRefreshPrefer,
                                final List<String> keyList, final JallaTorApi.ApiCallback callback) {
        // Without a country the request is abandoned silently: no callback fires, and no shared
        // flag has been touched yet.
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getCountry())) {
            Logger.e("merge api", "cancel this request because country is empty");
            return;
        }
        final long currentTime = System.currentTimeMillis();
        // Only display requests are throttled, and only against the time stored by forced ones.
        // Example: a forced call at 10000 ms stores 10000; a display call at 12500 ms gives 2500 <
        // 3000 and is dropped with no callback, while one at 13000 ms goes through.
        if (isDisplay && currentTime - lastRequestTime < 3000) {
            Logger.e("merge api", "neglect this request because it is too close with last request.");
            return;
        }
        // The time is recorded after the check, so a call that is both forced and display is
        // measured against the previous forced call and then becomes the new reference.
        if (isForce) {
            lastRequestTime = currentTime;
        }

        // The snapshot is taken before the flag is set. The first register request in the process
        // sees false and may retry; every later one sees true and stops after one attempt (see the
        // repeatUntil condition).
        final boolean registerPendingTemp = registerPending;
        if (keyList.contains("register")) {
            registerPending = true;

            // Keeps the time of the first register request only; later ones leave a non-zero value
            // alone.
            if(PromoOverlayManager.requestTime == 0L){
                PromoOverlayManager.requestTime = currentTime;
            }
        }
        // The query and form maps are captured by the callable and reused on every retry; the
        // session key in formParams is re-checked on each attempt.
        final HashMap<String, String> queryMap = JallaTorApi.getMethodNameQueryMap(UrlConfig.urlGetMultiData());
        final HashMap<String, String> formParams = new HashMap<>();
        JallaTorApi.addSessionKeyIfHave(formParams);

        //record start time
        final long startTime = System.currentTimeMillis();
        // The caller's list is edited in place here and below, so it must be mutable; a fixed-size
        // or unmodifiable list would throw on remove or clear.
        if(keyList.contains("ab") && ABTestLoader.initialLoadFailed){
            keyList.remove("ab");
        }
        String requestID = null;// id for timing this request, only while the AB timeout check is pending
        // A timing id is created when activity was in the list on entry, even if the next check
        // removes it, and only until the AB timeout report has run. With no id, none of the
        // timeout tracking below happens.
        if (keyList.contains("activity")) {
            if (McActivityManager.markedDone) {
                keyList.remove("activity");
            }
            if (!abTimeoutDone) {
                requestID = UUID.randomUUID().toString().toUpperCase();
            }
        }
        final String requestIDTemp = requestID;


        JSONObject clientParam = ClientParams.getClientParam(requestIDTemp, forceHttps);
        // Only the first request in the process whose put succeeds carries
        // is_start_timeout_countdown. The flag is cleared inside the try, so a failed put leaves
        // it set for the next request.
        if (startTimeoutCountdown) {
            try {
                clientParam.put("is_start_timeout_countdown", "1");
                startTimeoutCountdown = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // is_relaunch stays "1" for every register request until a successful response carries a
        // register section, which clears relaunchFlag.
        if (keyList.contains("register")) {
            try {
                clientParam.put("is_relaunch", relaunchFlag ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        formParams.put("client_params", clientParam.toString());

        // getExperimentNames receives the inverse of abTimeoutDone, so its argument is true until
        // the AB timeout report has run.
        formParams.put("experiment_names", ClientParams.getExperimentNames(!abTimeoutDone).toString());

        // Customer data is not asked for without a session key; the callable repeats this check on
        // every attempt, using login state as well.
        if (keyList.contains("customer") && TextUtils.isEmpty(AccountManager.getSessionKey())) {
            keyList.remove("customer");
        }
        boolean delayRefreshPrefer = false;
        // Preferences are split off only when other keys ride along; a preferences-only list keeps
        // them in this request. refreshPreferences schedules the separate preferences-only request
        // 4 s later.
        if (keyList.contains("preferences") && keyList.size() > 1 && shouldDelayRefreshPrefer) {
            refreshPreferences();
            keyList.remove("preferences");
            delayRefreshPrefer = true;
        }

        // Set here and cleared when the repeat loop finishes or the stream errors, so it spans all
        // attempts.
        if (keyList.contains("customer")) {
            AccountManager.customerRefreshing = true;
        }

        // retryTime counts finished attempts and is incremented in the finally block, so it is 1
        // after the first attempt whatever the outcome. resultSuccess is set only by a response
        // whose result key is true. The io thread running attempts and the main thread handling
        // results both read them.
        final AtomicInteger retryTime = new AtomicInteger(0);
        final AtomicBoolean resultSuccess = new AtomicBoolean(false);
        final boolean tempDelayRefreshPrefer = delayRefreshPrefer;
        // Each subscription to this source is one attempt; repeatUntil resubscribes, so the
        // callable body runs again for every retry.
        io.reactivex.Observable<JSONObject> schedule = io.reactivex.Observable.fromCallable(new Callable<JSONObject>() { // asynch
            @Override
            public JSONObject call() throws Exception {
                Logger.d("test", "call retryTime = " + retryTime.get());
                JSONObject result = null;
                try {
                    // Backoff by attempt: the first attempt runs at once, the second waits 2 s and
                    // the third waits 30 s. Since the loop stops once retryTime exceeds 2, at most
                    // three attempts run; three failures spend about 32 s sleeping plus request
                    // time.
                    if (retryTime.get() == 1) {
                        Thread.sleep(2000);
                    } else if (retryTime.get() > 1) {
                        Thread.sleep(30000);
                    }
                    Logger.d("test retry", "retrytime = " + retryTime.get() + " currentTime = " + System.currentTimeMillis());
                    // Timing starts only on the first attempt and only when an id exists. The
                    // report is posted with a 4 s delay from this point, not from the end of the
                    // request.
                    if (retryTime.get() == 0 && !TextUtils.isEmpty(requestIDTemp)) {
                        RequestTimeoutTracker.getInstance().start(UrlConfig.urlGetMultiData(), startTime, requestIDTemp);

                        PurpleRainApp.getLastInstance().postOnMainDelayed(() -> reportAbTimeout(requestIDTemp, startTime), 4000);
                    }

                    // The AB load state is re-read on each attempt, so a load that failed during
                    // an earlier wait drops ab from the retries.
                    try {
                        if(keyList.contains("ab") && ABTestLoader.initialLoadFailed){
                            keyList.remove("ab");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The session key is recomputed on every attempt: a login or logout between
                    // retries adds or removes it, and without a login the customer key is dropped
                    // from this and later attempts.
                    if (AccountManager.hasLogin() && !TextUtils.isEmpty(AccountManager.getSessionKey())) {
                        formParams.put(UrlConfig.sessionKeyName, AccountManager.getSessionKey());
                    } else {
                        formParams.remove(UrlConfig.sessionKeyName);
                        if (keyList != null && keyList.contains("customer")) {
                            keyList.remove("customer");
                        }
                    }

                    // multiple_data is rebuilt from the current list, which the result handler may
                    // already have cut down to register only.
                    formParams.put("multiple_data", buildMultiDataParam(keyList));
                    result = JallaTorApi.getsInstance().executeSync(queryMap, formParams);
                    if (result != null) {
                        // Only a response whose result key is true counts as success; any other
                        // response or a thrown exception leaves resultSuccess false and falls to
                        // the retry rules.
                        if (JsonUtils.optBoolean(result, NetworkRequests.RESULT_KEY, false)) {
                            resultSuccess.set(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Incremented in finally so that exceptions, including an interrupted sleep,
                    // still count toward the three-attempt limit.
                    retryTime.getAndIncrement();
                }
                // A null or failed execution is replaced by the error placeholder from
                // handleJsonException, so the stream never emits null and the failure handlers
                // always receive an object.
                if (result == null) {
                    result = NetworkRequests.handleJsonException();
                }
                return result;
            }

            /**
             * Reports the home AB timeout result and marks the check as done.
             **/
            private void reportAbTimeout(String requestId, long startTime){
                // The tracker key is the endpoint URL joined to the id with an underscore. If it
                // is still pending after the 4 s delay, the request is reported as Timeout;
                // otherwise it is reported as OK.
                if (RequestTimeoutTracker.getInstance().isPending(UrlConfig.urlGetMultiData() + "_" + requestId)) {
                    JallaTorApi.getsInstance().trackAbTimeoutResult("Timeout", null);
                } else {
                    JallaTorApi.getsInstance().trackAbTimeoutResult("OK", null);
                }
                Logger.d("Home AB timeout result", (System.currentTimeMillis() - startTime) + "");
                // Set regardless of outcome, so later requests create no timing id,
                // getExperimentNames receives false, and needRollNewPhotoReminder no longer writes
                // its preference.
                abTimeoutDone = true;
            }
        }).repeatUntil(new io.reactivex.functions.BooleanSupplier() {
            @Override
            public boolean getAsBoolean() throws Exception {
                // Stops after a success, after the third attempt, for requests without register,
                // for any register request after the first in the process, or once the app has
                // been in the background. Example: a first register request that fails twice keeps
                // going; after the third failure retryTime is 3 and the loop ends.
                boolean done = resultSuccess.get() || retryTime.get() > 2 || !keyList.contains("register")
                        || registerPendingTemp || PurpleRainApp.wasInBackground;

                // Each retry of a request that split off preferences schedules one more delayed
                // preferences-only request.
                if (!done && tempDelayRefreshPrefer) {
                    refreshPreferences();
                }
                // customerRefreshing is cleared when the loop ends, judged against the list as it
                // stands at that moment.
                if (done && keyList != null && keyList.contains("customer")) {
                    AccountManager.customerRefreshing = false;
                }
                return done;
            }
        })
                .map(new io.reactivex.functions.Function<JSONObject, JSONObject>() {
                    @Override
                    public JSONObject apply(JSONObject jsonObject) throws Exception {
                        // Every response, including the error placeholder, passes through the CDN
                        // URL key rewrite before it reaches the handler.
                        return JsonUtils.replaceKeyOfCDNUrl(jsonObject);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())// asynch
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        // The subscriber disposes this container itself on success or final failure, which also
        // ends any pending repeat.
        io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();
        disposable.add(schedule.subscribe(new io.reactivex.functions.Consumer<JSONObject>() {
                                            @Override
                                            public void accept(JSONObject jsonObject) throws Exception {
                                                // Once any attempt has succeeded the flag stays
                                                // true, so this branch handles that successful
                                                // response.
                                                if (resultSuccess.get()) {
                                                    // Timing results are recorded only when the counter
                                                    // reads 1, that is, when the first attempt is the
                                                    // one that succeeded, and only for a timed request.
                                                    if (retryTime.get() == 1 && !TextUtils.isEmpty(requestIDTemp)) {
                                                        long endTime = System.currentTimeMillis();
                                                        RequestTimeoutTracker.getInstance()
                                                                .recordResult(UrlConfig.urlGetMultiData(), endTime, "success", requestIDTemp);
                                                        RequestTimeoutTracker.getInstance()
                                                                .recordResultWithElapsed(UrlConfig.urlGetMultiData(), "success", startTime, endTime, requestIDTemp);
                                                        if (!TextUtils.isEmpty(requestIDTemp)) {
                                                            TrackerHelper.track4in1ABTest(PurpleRainApp.getLastInstance()
                                                                    .getElapsedSince(startTime), PurpleRainApp.getLastInstance().getElapsedTime(), true);
                                                        }
                                                    }
                                                    // activity process
                                                    if (keyList.contains("activity")) {
                                                        // Only the first activity entry is passed on; a
                                                        // missing or empty array clears the menu model.
                                                        JSONArray activityArray = jsonObject.optJSONArray("activity");
                                                        if (activityArray != null && activityArray.length() > 0) {
                                                            McActivityManager.getInstance().setMenuModel(activityArray.optJSONObject(0));
                                                        } else {
                                                            McActivityManager.getInstance().setMenuModel(null);
                                                        }
                                                    }
                                                    // ab_test process
                                                    if (keyList.contains("ab")) {
                                                        // A missing ab section still counts as an update and
                                                        // is passed as null; only a present section marks
                                                        // the AB repository ready.
                                                        if (jsonObject.optJSONObject("ab") != null) {
                                                            ABTestLoader.onUpdateSuccess(jsonObject.optJSONObject("ab"));
                                                            FPABTestRepository.setIsReady(true);
                                                        } else {
                                                            ABTestLoader.onUpdateSuccess(null);
                                                        }
                                                    }

                                                    // Register action
                                                    if (jsonObject.optJSONObject("register") != null) {
                                                        // Handled whenever the response holds a register
                                                        // section, even if register was not in the list. The
                                                        // section is tagged with a true result key before it
                                                        // is passed on, and relaunchFlag is cleared so later
                                                        // register requests send is_relaunch "0".
                                                        JSONObject registerInfo = jsonObject.optJSONObject("register");
                                                        try {
                                                            registerInfo.put(NetworkRequests.RESULT_KEY, true);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        PromoOverlayManager.getInstance().handleResponse(registerInfo);
                                                        relaunchFlag = false;
                                                    }

                                                    // Preferences are applied whenever the response
                                                    // contains them, whether or not this request asked
                                                    // for them.
                                                    if (jsonObject.optJSONObject("preferences") != null) {
                                                        Price.onUpdateSuccess(jsonObject.optJSONObject("preferences"));
                                                    }

                                                    if (keyList.contains("customer")) {
                                                        JSONObject info = jsonObject.optJSONObject("customer");
                                                        // Customer data is accepted only when it is
                                                        // non-empty and a session key still exists at
                                                        // delivery time. Otherwise the section, or the error
                                                        // placeholder if it is absent, goes to
                                                        // onUpdateFailed.
                                                        if (info != null && info.length() > 0 && !TextUtils.isEmpty(AccountManager.getSessionKey())) {
                                                            try {
                                                                info.put(NetworkRequests.RESULT_KEY, true);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            AccountManager.onUpdateSuccess(info);
                                                        } else {
                                                            AccountManager.onUpdateFailed(
                                                                    info == null ? NetworkRequests.handleJsonException() : info);
                                                        }
                                                    }
                                                    Logger.d("merge api", "Async request Success");
                                                    if (callback != null) {
                                                        callback.onSuccess(jsonObject);
                                                    }
                                                    // Disposing after the callback stops the repeat
                                                    // loop, so no further attempt is made.
                                                    disposable.dispose();
                                                } else {
                                                    // Same timing record as in the success branch,
                                                    // marked fail.
                                                    if (retryTime.get() == 1 && !TextUtils.isEmpty(requestIDTemp)) {
                                                        long endTime = System.currentTimeMillis();
                                                        RequestTimeoutTracker.getInstance()
                                                                .recordResult(UrlConfig.urlGetMultiData(), endTime, "fail", requestIDTemp);
                                                        RequestTimeoutTracker.getInstance()
                                                                .recordResultWithElapsed(UrlConfig.urlGetMultiData(), "fail", startTime, endTime, requestIDTemp);
                                                        if (!TextUtils.isEmpty(requestIDTemp)) {
                                                            TrackerHelper.track4in1ABTest(PurpleRainApp.getLastInstance()
                                                                    .getElapsedSince(startTime), PurpleRainApp.getLastInstance().getElapsedTime(), false);
                                                        }
                                                    }
                                                    // Failure handlers receive the whole response, which
                                                    // may be the error placeholder. They run after every
                                                    // failed attempt, not only the last, so they can
                                                    // fire up to three times for a retried register
                                                    // request.
                                                    if (keyList.contains("register")) {
                                                        PromoOverlayManager.getInstance().handleResponse(jsonObject);
                                                    }

                                                    if (keyList.contains("preferences")) {
                                                        Price.onUpdateFailed(jsonObject);
                                                    }
                                                    if (keyList.contains("customer")) {
                                                        AccountManager.onUpdateFailed(jsonObject);
                                                    }
                                                    if (keyList.contains("ab")) {
                                                        ABTestLoader.onUpdateFailed();
                                                    }
                                                    if (keyList.contains("activity")) {
                                                        McActivityManager.getInstance().markFlag();
                                                    }
                                                    Logger.e("merge api", "Async request Failed");
                                                    // Mirrors the repeatUntil stop rule without the
                                                    // success term: the callback's onError is reached
                                                    // only when no retry will follow.
                                                    if (registerPendingTemp || !keyList.contains("register") || retryTime.get() > 2 || PurpleRainApp.wasInBackground) {
                                                        disposable.dispose();
                                                        if (callback != null) {
                                                            callback.onError(jsonObject);
                                                        }
                                                    }
                                                }
                                                // Cuts the shared list down to register alone, so
                                                // retries resend only register; this also changes
                                                // the caller's list.
                                                if (keyList.contains("register") && keyList.size() > 1) {
                                                    keyList.clear();
                                                    keyList.add("register");
                                                }
                                            }
                                        }
                        , new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.d("test", "onError retryTime = " + retryTime.get() + " result = " + resultSuccess.get());
                                throwable.printStackTrace();
                                // A stream error disposes everything and clears
                                // customerRefreshing, but does not call the callback.
                                disposable.dispose();
                                if (keyList != null && keyList.contains("customer")) {
                                    AccountManager.customerRefreshing = false;
                                }
                            }
                        }
                        , new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                Logger.d("test", "onComplete retryTime = " + retryTime.get() + " result = " + resultSuccess.get());
                            }
                        }
                ));

    }

    /**
     * Refresh user preferences with delay.
     */
    private void refreshPreferences() {
        // Runs after 4 s. The nested call passes isDisplay false so the throttle never drops it,
        // and shouldDelayRefreshPrefer false so it cannot split again.
        PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> keyList = new ArrayList<>();
                keyList.add("preferences");
                fetchMergedData(false, false, false, false, keyList, null);
            }
        }, 4000L);
    }

    /**
     * get_multi_data API param:<br>
     * {"customer":{"refresh":true},"register":{"refresh":true},"preferences":{"refresh":true},"ab":{"refresh":true}}
     *
     * @param keyList Data key list.
     * @return String of param.
     */
    private String buildMultiDataParam(List<String> keyList) {
        JSONObject result = new JSONObject();
        // A null or empty list yields "{}"; a repeated key is written once, because put replaces
        // the earlier value.
        if (keyList != null && !keyList.isEmpty()) {
            for (String key : keyList) {
                JSONObject valueObj = new JSONObject();
                try {
                    valueObj.put("refresh", true);
                    result.put(key, valueObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }
}
