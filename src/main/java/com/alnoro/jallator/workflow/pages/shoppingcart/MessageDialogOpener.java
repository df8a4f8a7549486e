/*
 * A click listener that opens a new cancelable CartMessageDialog on each click, showing this
 * listener's message and attached to the fragment's current activity.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.view.View;

import com.alnoro.jallator.tools.PromoOverlayDialog;

class MessageDialogOpener implements View.OnClickListener {

    final ShoppingCartFragment fragment;
    final String message;

    MessageDialogOpener(ShoppingCartFragment fragment, String msg) {
        this.fragment = fragment;
        message = msg;
    }

    @Override
    public void onClick(View view) {
        PromoOverlayDialog dlg = new CartMessageDialog(this, fragment.getActivity());
        dlg.setCancelable(true);
        dlg.show();
    }
}
