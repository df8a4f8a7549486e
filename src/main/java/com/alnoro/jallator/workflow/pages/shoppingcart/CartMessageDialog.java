/*
 * An overlay dialog whose URL is the message string of the MessageDialogOpener that created it.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.app.Activity;

import com.alnoro.jallator.tools.PromoOverlayDialog;

class CartMessageDialog extends PromoOverlayDialog {

    final MessageDialogOpener opener;

    CartMessageDialog(MessageDialogOpener opener, Activity activity) {
        super(activity);
        this.opener = opener;
    }

    @Override
    protected String getUrl() {
        return opener.message;
    }
}
