package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog shown over the home fragment; the fragment dismisses it when it goes away.
 */
public class HomeDialog extends Dialog {
    public HomeDialog(Context context) {
        super(context);
    }
}
