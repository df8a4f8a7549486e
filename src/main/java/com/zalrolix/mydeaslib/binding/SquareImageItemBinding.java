/*
 * Gives typed access to the image and subtitle views of the square image item layout. inflate
 * builds the tree from R.layout.square_image_item and passes its root to bind, which finds both
 * views by ID and fails fast if either is missing.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/square_image_item.xml.
 */
public final class SquareImageItemBinding implements ViewBinding {
    /**
     * The bound root view, already cast, returned by getRoot as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView subtitle;

    private SquareImageItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView image, @NonNull TextView subtitle) {
        this.rootView = rootView;
        this.image = image;
        this.subtitle = subtitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no container layout params and is not attached.
     */
    @NonNull
    public static SquareImageItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation; attaching is a separate addView,
     * which needs a non-null parent when attachToParent is true.
     */
    @NonNull
    public static SquareImageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.square_image_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static SquareImageItemBinding bind(@NonNull View rootView) {
        // The image is looked up first, so a layout missing both views reports the image.
        ImageView image = rootView.findViewById(R.id.image);
        if (image == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.image));
        }
        TextView subtitle = rootView.findViewById(R.id.subtitle);
        if (subtitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.subtitle));
        }
        // The cast requires the bound root to be a LinearLayout; any other root type throws
        // ClassCastException.
        return new SquareImageItemBinding((LinearLayout) rootView, image, subtitle);
    }
}
