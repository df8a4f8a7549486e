/*
 * Shows the network-error alert for any caller while keeping at most one such alert up at a time,
 * through a single shared controller. showNetworkErrorDialog returns early while the builder field
 * is set, stores the builder after showing, and both the OK handler and the dismiss listener reset
 * the field so the next call can show again.
 */
package com.alnoro.jallator.tracking;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fpfr.R;

public class ErrorDialogController {
    private final static ErrorDialogController instance = new ErrorDialogController();
    /**
     * Non-null while a dialog from this controller is up. Further calls do nothing until the
     * dismiss handler clears it.
     */
    private AlertDialog.Builder dialog = null;

    public static ErrorDialogController sharedController() {
        return instance;
    }

    /**
     * If building or showing throws, the exception is printed and the field stays null, so a later
     * call tries again.
     */
    public void showNetworkErrorDialog(Context context) {
        if (dialog == null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
                builder.setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                    ErrorDialogController.this.dialog = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog = builder.create();
                // Clears the guard however the dialog closes, including paths that never reach the
                // OK handler, such as the back key.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                    }
                });
                alertDialog.show();
                dialog = builder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
