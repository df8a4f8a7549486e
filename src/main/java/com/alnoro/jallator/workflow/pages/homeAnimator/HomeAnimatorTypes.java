package com.alnoro.jallator.workflow.pages.homeAnimator;

/**
 * Kinds of home animation: McRib plays the strips and the burst, Shamrock does not.
 */
public class HomeAnimatorTypes {
    public enum AnimationType {
        McRib,
        Shamrock
    }
}
