/*
 * Shows a remote notification as a modal dialog over an activity whose action bar is hidden. The
 * title and message come from intent extras, with a string resource as the fallback title.
 * Pressing OK or cancelling the dialog both finish the activity with no exit animation. For the
 * ShipConfirmation type, the display and the dismissal are each reported through McMenuTracking.
 * Once the dialog is shown, the preference hasShownNotificationDialog is set to true.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;

public class NotificationAlert extends FBYActivity {

    /**
     * Captured in onCreate before showNotificationDialog reads it.
     */
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_alert);
        // Any exception while reading extras, hiding the action bar or building the dialog is
        // passed to ErrorReporter.sendExceptionToGA instead of crashing the activity.
        try {
            extras = getIntent().getExtras();
            getSupportActionBar().hide();
            showNotificationDialog();
        } catch (final Exception e) {
            ErrorReporter.sendExceptionToGA(e);

        }
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showNotificationDialog() {
        try {
            // A dialog appears only when extras exist and include notification_info; otherwise
            // nothing is shown.
            if (extras != null) {
                // The default of "" keeps the ShipConfirmation comparisons from ever seeing null.
                final String notificationType = extras.getString("notification_type", "");
                if (extras.containsKey("notification_info")) {

                    String notification_info = extras
                            .getString("notification_info");
                    String notificationAlertTitle = extras.getString(
                            "NOTIFICATION_ALERT_TITLE", "");
                    Logger.i(NotificationAlert.class.getSimpleName(), "processNotification: "
                            + notification_info);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    // An empty or missing NOTIFICATION_ALERT_TITLE falls back to the generic
                    // remote-notification title.
                    if (TextUtils.isEmpty(notificationAlertTitle)) {
                        dialog.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION);
                    } else {
                        dialog.setTitle(notificationAlertTitle);
                    }

                    dialog.setPositiveButton(R.string.TXT_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    // overridePendingTransition(0, 0) right after finish() removes
                                    // the exit animation.
                                    overridePendingTransition(0, 0);
                                    // track amp alert closed.
                                    if ("ShipConfirmation".equals(notificationType)) {
                                        McMenuTracking.ampTrackShippingAlertDismissed();
                                    }
                                }
                            });
                    dialog.setMessage(notification_info);

                    // Cancelling with back or an outside tap does exactly what OK does, so each
                    // way of closing finishes the activity and tracks the dismissal.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            overridePendingTransition(0, 0);
                            // track amp alert closed.
                            if ("ShipConfirmation".equals(notificationType)) {
                                McMenuTracking.ampTrackShippingAlertDismissed();
                            }
                        }
                    });

                    AlertDialog alertDialog = dialog.create();

                    alertDialog.show();
                    // Display is tracked only after show() succeeds, so a failure while building
                    // the dialog reports nothing.
                    if ("ShipConfirmation".equals(notificationType)) {
                        // track amp alert displayed
                        McMenuTracking.ampTrackShippingAlertDisplayed();
                    }
                    // Set only after a dialog was actually shown.
                    PreferenceStore.instance().putBoolean("hasShownNotificationDialog",
                            true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
