package com.alnoro.wrenda.commonlibrary.tools;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared pool, so they run in parallel rather than queued one by one.
 */
public class TaskExecutor {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
