/*
 * Warns that no prints have been selected. "Review" sends the host to the first empty item, and
 * the checkout button proceeds to the upsell check. As in the low-resolution dialog, the host is
 * reached only through the public activity field, which the caller must set.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fpfr.R;

public class NoQuantityAlertDialog extends DialogFragment {
	
	/**
	 * Plain instance state, so it is null after the system recreates the fragment.
	 */
	public SelectSizeActivity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.DLG_TITLE_NO_PRINTS_SELECTED);
		builder.setMessage(R.string.DLG_TEXT_NO_PRINTS_SELECTED)
		       .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Without an activity, both buttons only dismiss the dialog.
		        	   if (activity == null) return;
		        	   activity.goToFirstEmptyItem();
		           }
		       }).setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (activity == null) return;
		        	   activity.checkUpsell();
		           }
		       });
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
