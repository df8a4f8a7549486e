/*
 * Counts calls in DataCache and, once the count reaches ASK_AT, shows a dialog whose positive
 * button opens the app's store page through a market: link.
 */
package com.alnoro.wrenda.commonlibrary.review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.data.DataCache;

/**
 * Asks for a store review once the user has come back to the app a few times: on the third call,
 * and never again once answered.
 */
public class AppReviewHelper {
    static final String KEY_COUNT = "app_review_check_count";
    static final String KEY_DONE = "app_review_done";
    static final int ASK_AT = 3;

    public static void checkoutAppReview(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        DataCache cache = DataCache.instance();
        // Once the done flag is set, calls return before the counter, so it stops growing.
        if (cache.getBoolean(KEY_DONE, false))
            return;
        int count = cache.getInt(KEY_COUNT, 0) + 1;
        cache.putInt(KEY_COUNT, count);
        if (count < ASK_AT)
            return;
        // The flag is stored before the dialog shows, so any way of closing it, either button or
        // back, ends the asking.
        cache.putBoolean(KEY_DONE, true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.common_review_title)
                .setMessage(R.string.common_review_message)
                .setPositiveButton(R.string.common_review_button, (d, w) -> {
                    // Without an app that handles market: links, the tap does nothing.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNegativeButton(R.string.common_not_now, null)
                .show();
    }
}
