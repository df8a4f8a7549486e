package com.alnoro.jallator.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * One view of the home intro with its animation and, optionally, the layout params it ends with.
 * When the animation ends (played through or stopped) the view takes the target params and its
 * translation and scale go back to neutral, so the end state is held by the layout, not by the
 * animated properties.
 */
public class AnimatorTarget {

    private final View view;
    private AnimatorSetHolder animation;
    private ViewGroup.LayoutParams targetLayoutParams;

    public AnimatorTarget(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setAnimation(AnimatorSetHolder animation) {
        this.animation = animation;
        if (animation != null && animation.getAnimatorSet() != null) {
            animation.getAnimatorSet().addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    applyTargetLayout();
                }
            });
        }
    }

    public void setTargetLayoutParams(ViewGroup.LayoutParams params) {
        this.targetLayoutParams = params;
    }

    public void play() {
        if (animation != null) {
            animation.start();
        }
    }

    /**
     * Ends a started animation at once (its end listeners run) and leaves the view in its end
     * state; a set that never started is not run (AnimatorSet ignores end() then), the view just
     * takes its end layout.
     */
    public void stop() {
        if (animation != null) {
            animation.end();
        }
        applyTargetLayout();
    }

    void applyTargetLayout() {
        if (view == null || targetLayoutParams == null) {
            return;
        }
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setLayoutParams(targetLayoutParams);
    }
}
