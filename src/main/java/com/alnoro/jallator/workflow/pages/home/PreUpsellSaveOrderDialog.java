/*
 * Asks whether to continue a saved order or start over, in a dialog that cannot be cancelled.
 * Starting over tracks the reorder reason, navigates back, informs a SelectPhotoActivity host and
 * broadcasts refresh_bottom_bar. Continuing goes straight to shipping or cart unless UpsellSession
 * is still loading. In that case it registers a one-time receiver for save_order_load_finished and
 * continues when that arrives. Every button action uses the public activity field, so the caller
 * must set it before showing the dialog.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.BaseDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;

public class PreUpsellSaveOrderDialog extends BaseDialogFragment {
    /**
     * Set by the caller and used for every navigation in place of getActivity(). While it is null,
     * start over and continue do nothing.
     */
    public Activity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        builder.setTitle(R.string.DLG_TITLE_CONTINUE);
        builder.setMessage(R.string.saved_order_info)
                .setNegativeButton(R.string.start_over, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity == null) {
                            return;
                        }
                        // Records the start-over against the current cart id before navigating
                        // back.
                        NavigationTracker.getInstance().track(
                                Cart.getInstance().getCartId(),
                                NavigationTracker.ReorderReason.REASON_FP_STARTOVER);
                        PurpleRainApp.getLastInstance().navigateBack(
                                PurpleRainApp.NavigationTarget.Default);
                        if (activity instanceof SelectPhotoActivity) {
                            ((SelectPhotoActivity) activity).onStartOver();
                        }
                        // Broadcast to refresh bottom bar
                        Intent startoverIntent = new Intent();
                        startoverIntent.setAction("refresh_bottom_bar");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(startoverIntent);

                    }
                })
                .setPositiveButton(R.string.navigate_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the saved order has already loaded, the flow continues immediately;
                        // otherwise it waits for the load-finished broadcast.
                        if (!UpsellSession.getInstance().isLoading()) {
                            continueOrder();
                        } else {
                            if (activity != null) {
                                // Register for broadcast save_order_load_finished
                                LocalBroadcastManager.getInstance(activity)
                                        .registerReceiver(new BroadcastReceiver() {
                                                    @Override
                                                    public void onReceive(
                                                            Context context,
                                                            Intent intent) {
                                                        // The receiver unregisters itself first so it fires
                                                        // at most once. It then continues only if the
                                                        // activity is neither finishing nor destroyed.
                                                        LocalBroadcastManager.getInstance(
                                                                context)
                                                                .unregisterReceiver(this);
                                                        if (activity != null
                                                                && !activity.isFinishing()
                                                                && !activity.isDestroyed()) {
                                                            continueOrder();
                                                        }
                                                    }
                                                },
                                                new IntentFilter(
                                                        "save_order_load_finished"));

                                // Tells a SelectPhotoActivity host that it is waiting on the saved
                                // order, after the receiver is in place.
                                if (activity instanceof SelectPhotoActivity) {
                                    ((SelectPhotoActivity) activity).onSavedOrderLoading();
                                }

                            }
                        }
                    }
                });
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        // The dialog creates its buttons only when shown, so their colors are set in the show
        // listener.
        alertDialog.setOnShowListener(dialogInterface -> updateButtonColors(alertDialog, dialogInterface));
        // DialogFragment applies its own cancelable flag to the dialog it shows, so it is set here
        // as well as on the builder.
        setCancelable(false);
        return alertDialog;
    }

    private void updateButtonColors(AlertDialog alertDialog, DialogInterface dialogInterface) {
        if (activity != null) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        }
    }

    private void continueOrder() {
        if (activity == null) {
            return;
        }
        // Lets a SelectPhotoActivity host react before navigation leaves it.
        if (activity instanceof SelectPhotoActivity) {
            ((SelectPhotoActivity) activity).onContinueOrder();
        }
        // Go to next page.
        goToShippingOrCart(activity);

    }

    /**
     * Resets the upsell source first. A signed-in user with placed photos goes to the address
     * page, and a signed-in user without photos goes to the empty cart. A signed-out user goes to
     * sign-in with ForwardPage set to ShippingAddressActivity.
     */
    private static void goToShippingOrCart(Activity activity) {
        UpsellManager.getInstance().resetUpsellSource();
        if (AccountManager.hasLogin()) {
            if (Cart.getInstance().hasPhotosPlaced()) {
                AccountManager.getAddressBook().showAddressPage(activity);
            } else {
                Intent intent = new Intent(activity, EmptyShoppingCartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } else {
            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("ForwardPage", "ShippingAddressActivity");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

}
