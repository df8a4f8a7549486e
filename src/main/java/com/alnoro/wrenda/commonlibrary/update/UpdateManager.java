package com.alnoro.wrenda.commonlibrary.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONObject;

/**
 * Asks the server (site.app_upgrade) whether this version should be updated, and if so offers the
 * store page. The answer's "need_upgrade" asks for an update; "force_upgrade" makes it
 * compulsory: the dialog cannot be dismissed, and coming back from the store without updating
 * shows it again. The check runs once per process unless an update is forced.
 */
public class UpdateManager {
    public static final int REQUEST_CODE_UPDATE = 9301;
    private static final String TAG = "UpdateManager";

    private static boolean checked = false;
    private static boolean forced = false;
    private static Activity lastActivity;

    public static void checkoutUpdate(final Activity activity) {
        if (checked && !forced)
            return;
        checked = true;
        lastActivity = activity;
        try {
            RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).getAppUpdateInfo(AppConfig.getVersionName()),
                    new ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            handleAnswer(activity, data);
                        }

                        @Override
                        public void onFailure(String msg) {
                            Logger.w(TAG, "update check failed: " + msg);
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
        } catch (Exception e) {
            Logger.w(TAG, "update check not made: " + e);
        }
    }

    static void handleAnswer(Activity activity, JSONObject data) {
        if (data == null || !data.optBoolean("result") || activity.isFinishing())
            return;
        boolean need = data.optBoolean("need_upgrade") || data.optBoolean("force_upgrade");
        forced = data.optBoolean("force_upgrade");
        if (!need)
            return;
        String message = data.optString("message", "");
        if (TextUtils.isEmpty(message))
            message = activity.getString(R.string.common_update_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.common_update_title)
                .setMessage(message)
                .setCancelable(!forced)
                .setPositiveButton(R.string.common_update_button, (d, w) -> openStore(activity));
        if (!forced)
            builder.setNegativeButton(R.string.common_not_now, null);
        builder.show();
    }

    private static void openStore(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_UPDATE);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no store app: " + e);
        }
    }

    /**
     * Called with every activity result; a return from the store while an update is forced
     * checks again, so the app cannot be used before updating.
     */
    public static void onUpdateStatusResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_CODE_UPDATE || !forced || lastActivity == null)
            return;
        checkoutUpdate(lastActivity);
    }
}
