/*
 * Gives PromoOverlayDialog, which is built on the given activity, the address of the page to load,
 * read from the SweepStake passed in at construction.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.app.Activity;
import android.view.View;

import com.alnoro.jallator.info.SweepStake;
import com.alnoro.jallator.tools.PromoOverlayDialog;

/**
 * The sweepstakes rules page of the drawer's sweepstakes entry, shown over the current screen.
 */
public class SweepstakesInfoDialog extends PromoOverlayDialog {

    private final SweepStake sweepStake;
    private final View.OnClickListener infoClickListener;

    public SweepstakesInfoDialog(SweepStake sweepStake, Activity activity, View.OnClickListener infoClickListener) {
        super(activity);
        this.sweepStake = sweepStake;
        this.infoClickListener = infoClickListener;
    }

    @Override
    protected String getUrl() {
        // This is read on each call rather than cached, so sweepStake must not be null when the
        // dialog asks for its URL.
        return sweepStake.getSweepstakesInfoPo();
    }
}
