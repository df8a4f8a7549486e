package com.alnoro.jallator.utilities.networking;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches requests that must answer in time (the launch data the home screen waits for). A
 * request is pending from start until its result is recorded; stop forgets every pending request,
 * for example when the home screen goes away.
 */
public class RequestTimeoutTracker {
    private static final String TAG = "RequestTimeoutTracker";
    private static RequestTimeoutTracker instance;

    /** Start times by key "url_requestId". */
    private final Map<String, Long> pending = new HashMap<>();

    public static synchronized RequestTimeoutTracker getInstance() {
        if (instance == null)
            instance = new RequestTimeoutTracker();
        return instance;
    }

    private static String key(String url, String requestId) {
        return url + "_" + requestId;
    }

    public synchronized void start(String url, long startTime, String requestId) {
        pending.put(key(url, requestId), startTime);
    }

    /** True while the request of that key ("url_requestId") has no result yet. */
    public synchronized boolean isPending(String key) {
        return pending.containsKey(key);
    }

    /** The request answered with the given result at endTime; it is no longer pending. */
    public synchronized void recordResult(String url, long endTime, String result, String requestId) {
        Long started = pending.remove(key(url, requestId));
        Logger.d(TAG, url + " " + result + (started == null ? "" : " after " + (endTime - started) + " ms"));
    }

    /** As recordResult, with the request's own start time. */
    public synchronized void recordResultWithElapsed(String url, String result, long startTime, long endTime, String requestId) {
        pending.remove(key(url, requestId));
        Logger.d(TAG, url + " " + result + " in " + (endTime - startTime) + " ms");
    }

    public synchronized void stop() {
        pending.clear();
    }
}
