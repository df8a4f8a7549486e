/*
 * Shows at most one alert dialog at a time, tracked in a static currentDialog that show and close
 * share. show dismisses any tracked dialog before building a new one with a title, the message and
 * an OK button that only closes it. The dismiss listener clears the reference only while it still
 * points at that dialog, so an older dialog being dismissed does not forget a newer one. close
 * dismisses whatever is tracked.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

public class AlertDialogHelper {
    private static final String TAG = "a";
    /**
     * Shared by every caller on the process; a new show replaces whatever dialog it holds.
     */
    private static Dialog currentDialog = null;

    public static void show(final Context context,String title,final String msg,final int keyboardFlag) {
        if(context == null){
            Logger.e(TAG, "context==null!");
            return;
        }
        // A null or empty message shows nothing and only logs an error; any existing dialog stays
        // open.
        if (msg != null && msg.length() > 0) {
            try {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                currentDialog = null;
                // A finishing or destroyed activity cannot host a window, so show returns here
                // with no dialog tracked.
                if (context != null && context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    return;
                }
                currentDialog = new AlertDialog.Builder(context).setTitle(title)
                        .setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Guards against a late dismiss of a replaced dialog clearing the
                                // reference to the current one.
                                if (currentDialog == dialog) {
                                    currentDialog = null;
                                }
                            }
                        })
                        .create();
                currentDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.e(TAG, "msg==null!");
        }
    }

    public static void close() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            // Cleared even if dismiss throws.
            currentDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
