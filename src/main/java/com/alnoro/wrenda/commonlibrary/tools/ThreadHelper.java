package com.alnoro.wrenda.commonlibrary.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the main thread, one after another on one shared worker.
 */
public class ThreadHelper {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "commonlibrary-worker");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable job) {
        executor.execute(job);
    }
}
