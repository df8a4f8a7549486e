package com.alnoro.jallator.workflow.pages.fpyw;

import android.view.animation.Interpolator;

/**
 * Runs an animation backwards, so the entrance scale-in plays as a scale-out on exit.
 */
public class ExitInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return 1f - input;
    }
}
