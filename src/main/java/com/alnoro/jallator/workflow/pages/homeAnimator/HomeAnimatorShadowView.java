package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shadow layer under the animator view; it is set up the same way and faded out.
 */
public class HomeAnimatorShadowView extends HomeAnimatorView {

    public HomeAnimatorShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
