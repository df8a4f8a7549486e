package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Makes the app's toasts. An empty message still gives a toast, with no text, so callers can
 * always call show().
 */
public class ToastMaker {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, TextUtils.isEmpty(text) ? "" : text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
