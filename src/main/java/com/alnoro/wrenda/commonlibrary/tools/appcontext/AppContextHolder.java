/*
 * Stores one static context, replaced by each init call; the application context is kept, else the
 * given one.
 */
package com.alnoro.wrenda.commonlibrary.tools.appcontext;

import android.content.Context;

/**
 * Keeps the application context from AppConfig.init on.
 */
public class AppContextHolder {
    private static Context context;

    public static void init(Context application) {
        context = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }
}
