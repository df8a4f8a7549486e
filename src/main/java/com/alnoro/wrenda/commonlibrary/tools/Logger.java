package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over android.util.Log. Lines logged with s (and, while screenLogEnabled is on, every
 * other line) are also kept in a screen log that a debug view can show.
 */
public class Logger {

    public static boolean screenLogEnabled = false;

    private static final int MAX_SCREEN_LOG = 20000;
    private static final StringBuilder screenLog = new StringBuilder();
    private static final List<ScreenLogObserver> observers = new ArrayList<>();

    public interface ScreenLogObserver {
        void onScreenLogChanged();
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        toScreen(tag, msg, false);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        toScreen(tag, msg, false);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toScreen(tag, msg, false);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toScreen(tag, msg, false);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toScreen(tag, msg, false);
    }

    /** An error with the exception that caused it; its stack trace goes to the log. */
    public static void e(String tag, String msg, Throwable cause) {
        Log.e(tag, String.valueOf(msg), cause);
        toScreen(tag, msg + ": " + cause, false);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Logs a user action; it always reaches the screen log.
     */
    public static void s(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toScreen(tag, msg, true);
    }

    public static synchronized String getScreenLog() {
        return screenLog.toString();
    }

    public static void clearScreenLog() {
        synchronized (Logger.class) {
            screenLog.setLength(0);
        }
        notifyObservers();
    }

    public static synchronized void addScreenLogObserver(ScreenLogObserver observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public static synchronized void removeScreenLogObserver(ScreenLogObserver observer) {
        observers.remove(observer);
    }

    private static void toScreen(String tag, String msg, boolean always) {
        if (!always && !screenLogEnabled)
            return;
        synchronized (Logger.class) {
            screenLog.append(tag).append(": ").append(msg).append('\n');
            // The oldest lines are dropped once the log grows past its limit.
            if (screenLog.length() > MAX_SCREEN_LOG)
                screenLog.delete(0, screenLog.length() - MAX_SCREEN_LOG);
        }
        notifyObservers();
    }

    private static void notifyObservers() {
        List<ScreenLogObserver> copy;
        synchronized (Logger.class) {
            copy = new ArrayList<>(observers);
        }
        for (ScreenLogObserver o : copy)
            o.onScreenLogChanged();
    }
}
