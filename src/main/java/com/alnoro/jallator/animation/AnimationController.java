package com.alnoro.jallator.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of the home intro animation: each screen registers its targets, then either plays them
 * all or, to skip the intro, stops them all so every view shows its end state.
 */
public class AnimationController {

    private static final AnimationController instance = new AnimationController();

    private final List<AnimatorTarget> targets = new ArrayList<>();

    public static AnimationController getInstance() {
        return instance;
    }

    public synchronized void addTarget(AnimatorTarget target) {
        if (target != null) {
            targets.add(target);
        }
    }

    public synchronized void clearTargets() {
        targets.clear();
    }

    public void playAll() {
        for (AnimatorTarget target : snapshot()) {
            target.play();
        }
    }

    /** Ends every registered animation at once, leaving each view in its end state. */
    public void stopAll() {
        for (AnimatorTarget target : snapshot()) {
            target.stop();
        }
    }

    private synchronized List<AnimatorTarget> snapshot() {
        return new ArrayList<>(targets);
    }
}
