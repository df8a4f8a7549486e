/*
 * Asks the user to accept the invite-friends terms. Accept dismisses the dialog and calls
 * hostActivity.saveLicenseAccepted(true). The neutral button opens the privacy terms screen
 * through NavigationUtils with hostActivity and the argument 1. hostActivity is a public field the
 * caller must set before showing the dialog.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.NavigationUtils;
import com.zalrolix.fpfr.R;

public class PrivacyAcceptDialog extends DialogFragment {
    public StartActivity hostActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.TXT_PT);
        builder.setMessage(R.string.invite_friends_desc)
                .setPositiveButton(R.string.invite_earn_accept_terms, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                            // The try block keeps a failure while saving acceptance from escaping
                            // the click handler.
                            hostActivity.saveLicenseAccepted(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.privacy_terms, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a host activity there is nothing to start the terms screen from,
                        // so the tap is ignored.
                        if (hostActivity == null) {
                            return;
                        }
                        NavigationUtils.StartPolicyTermsActivity(hostActivity, hostActivity, 1);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
