package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests.
 */
public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return instance;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when every one of the permissions is granted. */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p))
                return false;
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult
     * with the request code. With onlyMissing set, permissions already granted are not asked for
     * again, and nothing is asked when all are granted.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, boolean onlyMissing) {
        String[] asked = permissions;
        if (onlyMissing) {
            List<String> missing = new ArrayList<>();
            for (String p : permissions) {
                if (!hasPermission(activity, p))
                    missing.add(p);
            }
            if (missing.isEmpty())
                return;
            asked = missing.toArray(new String[0]);
        }
        ActivityCompat.requestPermissions(activity, asked, requestCode);
    }

    /** True for a non-empty result in which every permission was granted. */
    public boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0)
            return false;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
