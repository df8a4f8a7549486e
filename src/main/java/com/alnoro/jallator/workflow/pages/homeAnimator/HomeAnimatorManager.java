package com.alnoro.jallator.workflow.pages.homeAnimator;

import com.alnoro.jallator.animation.AnimationController;

/**
 * Entry point for code outside the home screen that needs to stop the home animation.
 */
public class HomeAnimatorManager {

    private static final HomeAnimatorManager instance = new HomeAnimatorManager();

    public static HomeAnimatorManager getInstance() {
        return instance;
    }

    /**
     * Stops every animation of the home screen that is still playing.
     */
    public void cancelAnimation() {
        AnimationController.getInstance().stopAll();
    }
}
