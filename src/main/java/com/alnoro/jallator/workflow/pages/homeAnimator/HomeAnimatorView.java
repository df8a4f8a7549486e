package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The view that covers the home screen at the start of the home animation, painted with the
 * strip background, and then shrinks away.
 */
public class HomeAnimatorView extends AppCompatImageView {

    public HomeAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Covers the whole screen with the given background.
     */
    public void setup(int screenWidth, int screenHeight, int backgroundResId) {
        setBackgroundResource(backgroundResId);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = screenWidth;
            params.height = screenHeight;
            setLayoutParams(params);
        }
    }
}
