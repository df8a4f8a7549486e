/*
 * Shows a warning about low-resolution photos with two actions. "Review" asks the host activity to
 * select the first unsized item, and the checkout button asks it to continue. The buttons only
 * reach the activity through the public field, which the caller must set after creating the
 * fragment.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.BaseDialogFragment;

import com.zalrolix.fpfr.R;

public class LowResolutionAlertDialog extends BaseDialogFragment {
	
	/**
	 * This is a plain field, not an argument, so a fragment recreated by the system has it null.
	 * Its buttons then just close the dialog.
	 */
	public SelectSizeActivity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
		builder.setMessage(R.string.TXT_LOWRESOLUTION_WARNDLG_CONTENT)
		       .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // With no activity attached, the click does nothing beyond the dialog's own
		        	   // dismissal.
		        	   if (activity == null) return;
		        	   activity.selectFirstUnsized();
		           }
		       })
		       .setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (activity == null) return;
		        	   activity.onContinueClicked();
		           }
		       });
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
