package com.alnoro.jallator.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Builders of the single-property animators the home intro combines in AnimatorSets. Each one
 * animates a float from start to end over duration ms; listener (may be null) hears every update
 * after the property is set.
 */
public class AnimatorHelper {

    /**
     * The translation that moves a view laid out with one set of params onto the centre of
     * another (the view scales about its centre, so centres are compared).
     */
    public static class AnimatorTranslateParam {
        public float startX;
        public float endX;
        public float startY;
        public float endY;

        public AnimatorTranslateParam(float startX, float endX, float startY, float endY) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }
    }

    /**
     * Example: from left 0, width 100 to left 200, width 50 gives endX = 225 - 50 = 175.
     */
    public static AnimatorTranslateParam getAnimatorTranslateParam(FrameLayout.LayoutParams from, FrameLayout.LayoutParams to) {
        float fromCenterX = from.leftMargin + from.width / 2f;
        float toCenterX = to.leftMargin + to.width / 2f;
        float fromCenterY = from.topMargin + from.height / 2f;
        float toCenterY = to.topMargin + to.height / 2f;
        return new AnimatorTranslateParam(0f, toCenterX - fromCenterX, 0f, toCenterY - fromCenterY);
    }

    /** An animator of a plain value; listener does all the work. */
    public static ValueAnimator customAnimate(View view, long duration, float start, float end,
                                              ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addUpdateListener(listener);
        }
        return animator;
    }

    public static ValueAnimator alpha(final View view, long duration, float start, float end,
                                      final ValueAnimator.AnimatorUpdateListener listener) {
        return property(view, duration, start, end, listener, Property.ALPHA);
    }

    public static ValueAnimator scale(final View view, long duration, float start, float end,
                                      final ValueAnimator.AnimatorUpdateListener listener) {
        return property(view, duration, start, end, listener, Property.SCALE);
    }

    public static ValueAnimator translateX(final View view, long duration, float start, float end,
                                           final ValueAnimator.AnimatorUpdateListener listener) {
        return property(view, duration, start, end, listener, Property.TRANSLATE_X);
    }

    public static ValueAnimator translateY(final View view, long duration, float start, float end,
                                           final ValueAnimator.AnimatorUpdateListener listener) {
        return property(view, duration, start, end, listener, Property.TRANSLATE_Y);
    }

    private enum Property { ALPHA, SCALE, TRANSLATE_X, TRANSLATE_Y }

    private static ValueAnimator property(final View view, long duration, float start, float end,
                                          final ValueAnimator.AnimatorUpdateListener listener, final Property property) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                switch (property) {
                    case ALPHA:
                        view.setAlpha(value);
                        break;
                    case SCALE:
                        view.setScaleX(value);
                        view.setScaleY(value);
                        break;
                    case TRANSLATE_X:
                        view.setTranslationX(value);
                        break;
                    case TRANSLATE_Y:
                        view.setTranslationY(value);
                        break;
                }
                if (listener != null) {
                    listener.onAnimationUpdate(animation);
                }
            }
        });
        return animator;
    }
}
