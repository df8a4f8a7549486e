package com.alnoro.jallator.info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * A button of the server's in-app message (Price): a server button opens its URL; the cancel
 * button of a blocking message ends the app, as the list form of the message does.
 */
public class InAppMessageClickListener implements DialogInterface.OnClickListener {

    private final String targetUrl;
    private final boolean blocking;

    /** The cancel button; blocking says whether the message may not be passed. */
    public InAppMessageClickListener(boolean blocking) {
        this.targetUrl = null;
        this.blocking = blocking;
    }

    /** A server button that opens targetUrl. */
    public InAppMessageClickListener(String targetUrl) {
        this.targetUrl = targetUrl;
        this.blocking = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (targetUrl != null && dialog instanceof Dialog) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            try {
                ((Dialog) dialog).getContext().startActivity(viewIntent);
            } catch (Exception ignored) {
            }
        }
        if (blocking) {
            System.exit(0);
        }
    }
}
