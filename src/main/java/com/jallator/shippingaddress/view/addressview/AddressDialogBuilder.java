package com.jallator.shippingaddress.view.addressview;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressManager;

/**
 * Shown over the manage page once an address is saved: the user can stay to pick an address or
 * finish, which tells the screens opened for the caller (contextTag) to close.
 */
public class AddressDialogBuilder {
    private final Activity activity;
    private final String contextTag;

    public AddressDialogBuilder(Activity activity, String contextTag) {
        this.activity = activity;
        this.contextTag = contextTag;
    }

    public AlertDialog show() {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.address_saved_message)
                .setPositiveButton(R.string.dialog_ok, null)
                .setNegativeButton(R.string.address_saved_done, (dialog, which) ->
                        ShippingAddressManager.getInstance().broadcastFinish(activity, contextTag))
                .show();
    }
}
