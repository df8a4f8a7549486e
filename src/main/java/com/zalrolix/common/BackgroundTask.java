package com.zalrolix.common;

import android.os.Handler;
import android.os.Looper;

/**
 * One piece of work off the main thread: onPreExecute runs at once on the caller's thread,
 * doInBackground on a new thread, then onPostExecute on the main thread.
 */
public abstract class BackgroundTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    public void start() {
        start("BackgroundTask");
    }

    /**
     * name names the thread, to tell tasks apart.
     */
    public void start(String name) {
        onPreExecute();
        Thread thread = new Thread(() -> {
            try {
                doInBackground();
            } finally {
                MAIN.post(this::onPostExecute);
            }
        }, name != null ? name : "BackgroundTask");
        thread.start();
    }
}
