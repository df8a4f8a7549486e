package com.jallator.shippingaddress.databinding;

import android.view.View;

/**
 * Looks up a view that a binding needs; a missing one is named in the exception.
 */
final class RequiredViews {
    private RequiredViews() {
    }

    static <T extends View> T find(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return view;
    }
}
