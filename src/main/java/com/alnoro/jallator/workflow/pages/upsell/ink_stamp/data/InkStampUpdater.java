package com.alnoro.jallator.workflow.pages.upsell.ink_stamp.data;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.manager.InkStampManager;

/**
 * Brings the self-inking stamp up to date with fresh preferences.
 */
public final class InkStampUpdater {

    private InkStampUpdater() {
    }

    public static void update() {
        InkStampManager.getInstance().refresh();
    }
}
