/*
 * Keeps at most one app-wide alert dialog in a static field that all its methods share. showWindow
 * dismisses any earlier dialog, picks a title and message for the app variant, and shows nothing
 * if either is empty. The positive button and close() both dismiss the dialog, and the dismiss
 * listener then forgets it.
 */
package com.zalrolix.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.mydeaslib.MyDealsResources;

public class AlertHelper {
    private static AlertDialog dialog;

    public static void showWindow(Activity activity) {
        if (activity == null) return;

        try {
            // The old dialog is cleared before the checks below, so a call that ends up showing
            // nothing still removes the previous alert.
            if (dialog != null) dialog.dismiss();
            dialog = null;

            if (activity.isFinishing() || activity.isDestroyed()
                    || TextUtils.isEmpty(getTitle()) || TextUtils.isEmpty(getMessage())) {
                return;
            }

            final String title = getTitle();
            final String message = getMessage();

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(MyDealsResources.MyDealsStringIds.alertPositiveButton,
                            (dialogInterface, which) -> onPositiveClicked(dialogInterface, which))
                    .setOnDismissListener(dialogInterface -> onDismissed(dialogInterface))
                    .create();
            dialog.show();

            // An AlertDialog creates its buttons only in show(), so the colour has to be set here
            // and not on the builder.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(activity.getResources().getColor(MyDealsResources.ColorRes.alertButtonText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onPositiveClicked(DialogInterface dialog, int which) {
        AlertHelper.close();
    }

    private static void onDismissed(DialogInterface dialogInterface) {
        // Only the stored dialog clears the field, so a late dismiss from an older dialog cannot
        // wipe out a newer one.
        if (dialog == dialogInterface) dialog = null;
    }

    public static void close() {
        try {
            if (dialog != null) dialog.dismiss();
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first group of variants uses the cart id as title and the cart token as message, and the
     * second group uses string resources. Any other variant gets an empty title, which makes
     * showWindow return without showing anything.
     */
    private static String getTitle() {
        switch (AppConfig.getAppName()) {
            case EasyTitle:
            case JallaTor:
            case PhotoBooks:
            case PhotoTitles:
                return MyDealsFacade.getInstance().getCartId();
            case FPCards:
            case InkCards:
            case Postagram:
                return AppStrings.getString(MyDealsResources.MyDealsStringIds.alertTitle);
            default:
                return "";
        }
    }

    private static String getMessage() {
        switch (AppConfig.getAppName()) {
            case EasyTitle:
            case JallaTor:
            case PhotoBooks:
            case PhotoTitles:
                return MyDealsFacade.getInstance().getCartToken();
            case FPCards:
            case InkCards:
            case Postagram:
                return AppStrings.getString(MyDealsResources.MyDealsStringIds.alertMessage);
            default:
                return "";
        }
    }
}
