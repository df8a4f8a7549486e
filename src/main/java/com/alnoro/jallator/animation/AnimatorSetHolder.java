package com.alnoro.jallator.animation;

import android.animation.AnimatorSet;

/**
 * Holds the AnimatorSet built for one view of the home intro, so it can be played and ended
 * through its AnimatorTarget.
 */
public class AnimatorSetHolder {

    private AnimatorSet animatorSet;

    public void setAnimatorSet(AnimatorSet animatorSet) {
        this.animatorSet = animatorSet;
    }

    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    public void start() {
        if (animatorSet != null) {
            animatorSet.start();
        }
    }

    /** Jumps a playing (or not yet started) set to its end values; its end listeners run. */
    public void end() {
        if (animatorSet != null) {
            animatorSet.end();
        }
    }

    public boolean isRunning() {
        return animatorSet != null && animatorSet.isRunning();
    }
}
