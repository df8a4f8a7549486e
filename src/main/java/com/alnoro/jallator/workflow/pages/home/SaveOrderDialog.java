/*
 * Asks whether to continue a saved order or start over, in a dialog that back presses and outside
 * taps cannot dismiss. The choice is reported through the StartActivity that the caller assigns to
 * startActivity before showing it. Start over records a reorder event, navigates the app back to
 * its default target and clears the activity's order-check flags and cached home configuration.
 * Continue shows order-history loading when an upsell session is active, and otherwise returns the
 * activity to its start state.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.BaseDialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.NavigationTracker;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

public class SaveOrderDialog extends BaseDialogFragment {
    public StartActivity startActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_CONTINUE);
        builder.setMessage(R.string.saved_order_info)
               .setNegativeButton(R.string.start_over, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Without a host activity the click does nothing, not even the tracking
                       // call.
                       if (startActivity == null)
                           return;
                       NavigationTracker tracker = NavigationTracker.getInstance();
                       tracker.trackReorder(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_STARTOVER);
                       PurpleRainApp app = (PurpleRainApp) startActivity.getApplication();
                       app.navigateBack(PurpleRainApp.NavigationTarget.Default);
                       startActivity.checkingOrder = false;
                       startActivity.activityStarted = false;
                       startActivity.cachedHomeConfig = null;
                   }
               })
               .setPositiveButton(R.string.navigate_continue, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Only an active upsell session leads to the order-history loading view;
                       // otherwise the dialog falls back to returnToStart.
                       if (!UpsellSession.getInstance().isSessionActive())
                       {
                           returnToStart();
                           return;
                       }
                       if (startActivity != null)
                           startActivity.showOrderHistoryLoading();
                   }
               });
        // The builder flag covers the dialog itself, and the DialogFragment flag is set too,
        // because DialogFragment applies its own cancelable state to the dialog it shows.
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        setCancelable(false);

        return dlg;
    }

    /**
     * Dismisses the activity's loading dialog, then refreshes its order state; does nothing when
     * no activity was assigned.
     */
    private void returnToStart()
    {
        if (startActivity == null)
            return;

        startActivity.dismissLoadingDialog();
        startActivity.refreshOrderState();
    }
}
