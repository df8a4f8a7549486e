/*
 * Checks whether the device has a connected active network, and can warn the user with a dialog
 * when it does not. checkNetworkAvailableAndAlert calls isNetworkAvailable first and shows the
 * dialog only for an activity that is still running.
 */
package com.alnoro.jallator.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.R;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when there is a connection. Otherwise tells the user with a dialog (when the context
     * is a running activity) and returns false.
     */
    public static boolean checkNetworkAvailableAndAlert(Context context) {
        if (isNetworkAvailable(context))
            return true;
        // A plain Context, or an activity that is finishing, gets no dialog, only the false
        // result.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.common_no_connection_title)
                    .setMessage(R.string.common_no_connection_message)
                    .setPositiveButton(R.string.TXT_OK, null)
                    .show();
        }
        return false;
    }
}
