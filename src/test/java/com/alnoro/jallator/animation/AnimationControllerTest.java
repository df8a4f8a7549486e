/*
 * Sets a view animating from one layout to another, registers it with the shared
 * AnimationController, and checks that stopAll leaves the view in its final layout with no
 * leftover translation or scale. The controller is a singleton, so its targets are cleared after
 * the test.
 */
package com.alnoro.jallator.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.animation.AnimatorSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimationControllerTest {

    @After
    public void clear() {
        AnimationController.getInstance().clearTargets();
    }

    @Test
    public void skippingTheIntroLeavesEachViewAtItsTargetLayout() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View banner = new View(RuntimeEnvironment.getApplication());
        // Start: 100 by 40 at the parent's top left; end: 50 by 20 at margins 200, 300.
        FrameLayout.LayoutParams from = new FrameLayout.LayoutParams(100, 40);
        parent.addView(banner, from);
        FrameLayout.LayoutParams to = new FrameLayout.LayoutParams(50, 20);
        to.leftMargin = 200;
        to.topMargin = 300;

        AnimatorHelper.AnimatorTranslateParam move = AnimatorHelper.getAnimatorTranslateParam(from, to);
        // These values match the shift that puts the old box's centre on the new box's: 200 + 25 −
        // 50 = 175 and 300 + 10 − 20 = 290.
        assertEquals(175f, move.endX, 0.01f);
        assertEquals(290f, move.endY, 0.01f);

        AnimatorSet set = new AnimatorSet();
        set.play(AnimatorHelper.scale(banner, 1000, 1f, 0.5f, null))
                .with(AnimatorHelper.translateX(banner, 1000, move.startX, move.endX, null))
                .with(AnimatorHelper.translateY(banner, 1000, move.startY, move.endY, null));
        AnimatorSetHolder holder = new AnimatorSetHolder();
        holder.setAnimatorSet(set);
        AnimatorTarget target = new AnimatorTarget(banner);
        target.setAnimation(holder);
        // The layout the view must have once the animation is cut short.
        target.setTargetLayoutParams(to);
        AnimationController.getInstance().addTarget(target);

        AnimationController.getInstance().stopAll();

        // The view takes the target params object itself, and its animated translation and scale
        // are undone, since the new layout already holds the end position and size.
        assertSame(to, banner.getLayoutParams());
        assertEquals(0f, banner.getTranslationX(), 0f);
        assertEquals(0f, banner.getTranslationY(), 0f);
        assertEquals(1f, banner.getScaleX(), 0f);
    }
}
