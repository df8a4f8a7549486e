/*
 * Supplies an abstract Application base that records the process start time and a random session
 * id, runs a root check at startup that ends the process on a true result, and tracks foreground
 * state through ProcessLifecycleOwner. Intents requested while the app is not in the foreground
 * are held and replayed from onAppStarted on the next ON_START. It also provides a main-thread
 * Handler, two lazily created background HandlerThreads, and a timer that sets wasInBackground
 * after a delay unless it is cancelled.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.root.RootChecker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class BaseApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * Set in onCreate; both elapsed-time helpers measure from it.
     */
    public static long startTime = 0;
    /**
     * A new UUID on every process start, so it identifies a single run of the app.
     */
    private static String sessionId;

    public static boolean isFirstLaunch = true;
    /**
     * Starts true; the delayed timer task sets it true and cancelBackgroundCheck sets it false, so
     * it is written from the Timer thread as well as from callers.
     */
    public static boolean wasInBackground = true;
    private Timer timer;
    private TimerTask timerTask;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private HandlerThread urgentThread;
    private Handler urgentHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isAppReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();
        // The callback decides whether the process keeps running, since a true result ends it.
        RootChecker.isRoot((rooted) -> {
            killIfRooted(rooted);
        });
        // Registering here makes onAppStarted and onAppStopped fire on the process-level ON_START
        // and ON_STOP events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private static void killIfRooted(boolean result) {
        if (result) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    public abstract void initComponents();

    public abstract void initLibraries();

    /**
     * After 3000 ms on the Timer's own thread, wasInBackground becomes true unless
     * cancelBackgroundCheck runs first. Each call replaces the stored timer and task, so a cancel
     * reaches only the most recent one.
     */
    public void scheduleBackgroundCheck() {
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    wasInBackground = true;
                    Logger.e("wasInBackground", "" + wasInBackground);
                }
            };
            timer.schedule(timerTask, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending check and clears wasInBackground at once, even when nothing was
     * scheduled.
     */
    public void cancelBackgroundCheck() {
        try {
            if (timerTask != null)
                timerTask.cancel();
            if (timer != null)
                timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        wasInBackground = false;
        Logger.e("wasInBackground", "" + wasInBackground);
    }

    /**
     * Gives the difference from startTime in milliseconds, e.g. startTime 1000 and time 4500 give
     * 3500.
     */
    public long getElapsedSince(long time) {
        return time - startTime;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public void postOnMainDelayed(Runnable r, long delay) {
        try {
            if (mainHandler != null && r != null)
                mainHandler.postDelayed(r, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postOnMain(Runnable r) {
        try {
            if (mainHandler != null)
                mainHandler.post(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the worker thread on first use and reuses it for later posts. If creation throws,
     * the handler stays null and the post's exception is caught and printed, so the runnable never
     * runs.
     */
    public void postInBackground(Runnable r) {
        if (backgroundHandler == null) {
            try {
                // On Android's thread priority scale a larger number means lower priority, so this
                // thread at 9 yields to the urgent thread at 1.
                backgroundThread = new HandlerThread("FP-background", 9);
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            backgroundHandler.post(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lazy setup as postInBackground but a separate thread, so urgent work does not
     * queue behind normal background work.
     */
    public void postUrgentInBackground(Runnable r) {
        if (urgentHandler == null) {
            try {
                urgentThread = new HandlerThread("FP-background_Urgent", 1);
                urgentThread.start();
                urgentHandler = new Handler(urgentThread.getLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            urgentHandler.post(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStarted() {
        isForeground = true;
        // Replays at most one held intent through the activity that asked for it, then clears both
        // fields so it is not started twice.
        if (pendingIntent != null && pendingIntentActivity != null) {
            pendingIntentActivity.startActivity(pendingIntent);
            pendingIntent = null;
            pendingIntentActivity = null;
        }
        Logger.d("wasInBackground", "   onStart " + wasInBackground + " pending intent = " + pendingIntent + " pendingIntentSourceActivity = " + pendingIntentActivity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStopped() {
        isForeground = false;
        Logger.d("wasInBackground", "   onStop " + wasInBackground);
    }

    /**
     * False until the first ON_START, so intents requested before then are held.
     */
    private static boolean isForeground;
    private static Intent pendingIntent;
    private static Activity pendingIntentActivity;

    /**
     * Starts at once in the foreground; otherwise it keeps only the latest intent and activity,
     * replacing any earlier pending pair.
     */
    public static void startOrPendIntent(Activity context, Intent intent) {
        if (isForeground) {
            context.startActivity(intent);
        } else {
            pendingIntent = intent;
            pendingIntentActivity = context;
        }
    }

}
