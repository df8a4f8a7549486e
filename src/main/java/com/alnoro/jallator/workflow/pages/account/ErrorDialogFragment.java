package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.BaseDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fpfr.R;

/**
 * Message dialog with an optional title and an OK button; OK reports back to the host activity.
 */
public class ErrorDialogFragment extends BaseDialogFragment {

    /**
     * Listener notified when the dialog is confirmed.
     */
    public interface ErrorDialogListener {
        public void onDialogConfirmed(DialogFragment dialog);
    }

    private ErrorDialogListener listener;

    /**
     * Create a new Dialog with only a message and ok button.
     *
     * @return the dialog fragment
     */
    public static ErrorDialogFragment newInstance(String message) {
        return newInstance(null, message);
    }

    /**
     * Create a new Dialog with a message, title and ok button.
     *
     * @param title the title, or null for the default one
     * @param message the message to show
     */
    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        // The title key is stored only when a title is given, so onCreateDialog falls back to the
        // default.
        if (null != title) {
            args.putString("title", title);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ErrorDialogListener; otherwise attaching fails with
            // ClassCastException.
            listener = (ErrorDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ErrorDialogFragment");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        String title = getString(R.string.DLG_TITLE_CART_ERROR);

        // Use the title from the arguments or the default one
        if (getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK notifies the listener; closing the dialog any other way does
                        // not.
                        listener.onDialogConfirmed(ErrorDialogFragment.this);
                    }
                });
        return builder.create();
    }

}
