/*
 * Decides whether the installed app version meets a minimum kept in preferences, and shows a
 * one-button update dialog whose OK button only dismisses it. The minimum is normally a dotted
 * version name written by setSupportedMininumVersion, with a numeric version code read as a
 * fallback.
 */
package com.alnoro.jallator.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

public class ForceUpdateHelper {

    public static void showUpdateDialog(Context context) {
        // Any failure while building or showing the dialog is printed and swallowed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);
            builder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL).setPositiveButton(R.string.TXT_OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSupportedMininumVersion(String version) {
        PreferenceStore.instance().putString("min_supported_version_name", version);
    }

    public static boolean meetMinimumVersion(Context context) {
        // A stored name takes precedence; the numeric code key is read only when no name exists,
        // and nothing in this class writes that key.
        String version = PreferenceStore.instance().getString("min_supported_version_name", null);
        if (version == null) {
            int versionCode = PreferenceStore.instance().getInt("min_supported_version_code", -1);
            // -1 means no minimum was stored, so the check passes.
            if (versionCode == -1) {
                return true;
            }
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                // Compares the installed int versionCode; a failed package lookup counts as
                // passing.
                return pInfo.versionCode >= versionCode;
            } catch (Exception e) {
                return true;
            }
        } else {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                String versionName = pInfo.versionName;
                String []vLeft = version.split("\\.");
                String []vRight = versionName.split("\\.");
                Logger.i("Min version", java.util.Arrays.toString(vLeft) + " " + java.util.Arrays.toString(vRight));
                // Compares numerically, part by part, and stops at the first part that differs:
                // minimum "2.10" against installed "2.9" fails because 9 < 10. If the shorter list
                // runs out with every part equal, the check passes, so minimum "2.1.3" against
                // installed "2.1" returns true.
                for (int i = 0; i < vLeft.length && i < vRight.length; i++) {
                    if (Integer.parseInt(vRight[i]) < Integer.parseInt(vLeft[i])) {
                        return false;
                    } else if (Integer.parseInt(vRight[i]) > Integer.parseInt(vLeft[i])) {
                        return true;
                    }
                }
                return true;
            } catch (Exception e) {
                Logger.i("Min version", e.toString());
                return true;
            }
        }
    }
}
