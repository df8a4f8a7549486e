/*
 * Gives typed access to the views of the rotate button layout. The root is a FrameLayout that
 * holds a LinearLayout row with an image and a text view. inflate builds the tree from
 * R.layout.view_rotate_button and passes its root to bind. bind finds the three views by ID in a
 * fixed order and fails fast on the first one that is missing.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/view_rotate_button.xml.
 */
public final class ViewRotateButtonBinding implements ViewBinding {
    /**
     * The bound root view, kept as a FrameLayout, unlike the other bindings whose root is a
     * LinearLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * The inner row, found by its own ID rather than taken as the root.
     */
    @NonNull
    public final LinearLayout rotateLayout;

    @NonNull
    public final ImageView rotateImage;

    @NonNull
    public final TextView rotateText;

    private ViewRotateButtonBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout rotateLayout, @NonNull ImageView rotateImage, @NonNull TextView rotateText) {
        this.rootView = rootView;
        this.rotateLayout = rotateLayout;
        this.rotateImage = rotateImage;
        this.rotateText = rotateText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no container layout params and is not attached.
     */
    @NonNull
    public static ViewRotateButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation; attaching is a separate addView,
     * which needs a non-null parent when attachToParent is true.
     */
    @NonNull
    public static ViewRotateButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_rotate_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static ViewRotateButtonBinding bind(@NonNull View rootView) {
        // Lookups run in the order row, image, text, and the error names whichever is missing
        // first.
        LinearLayout rotateLayout = rootView.findViewById(R.id.rotate_layout);
        if (rotateLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.rotate_layout));
        }
        ImageView rotateImage = rootView.findViewById(R.id.rotate_image);
        if (rotateImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.rotate_image));
        }
        TextView rotateText = rootView.findViewById(R.id.rotate_text);
        if (rotateText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.rotate_text));
        }
        // The cast requires the bound root to be a FrameLayout; binding a view of another type
        // throws ClassCastException.
        return new ViewRotateButtonBinding((FrameLayout) rootView, rotateLayout, rotateImage, rotateText);
    }
}
