/*
 * Gives typed access to the views of the content layout. inflate always inflates without
 * attaching, adds the root to the parent itself when asked, and passes the root to bind. bind
 * finds the image and text views by ID and fails with the resource name of the first view it
 * cannot find. The root view is cast to ConstraintLayout and stored both as the root and as
 * container.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

public final class ContentBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final TextView textView;

    @Override
    public View getRoot() {
        return getRootLayout();
    }

    private ContentBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView, @NonNull ConstraintLayout container, @NonNull TextView textView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.container = container;
        this.textView = textView;
    }

    @NonNull
    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so the parent is used only for layout params. When
        // attachToParent is true the parent must be non-null, because addView is called on it
        // directly.
        View root = inflater.inflate(R.layout.content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContentBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets the lookup leave early while id still holds the ID that failed,
        // which the error message below needs.
        missingId:
        {
            id = R.id.imageView;
            ImageView imageView = rootView.findViewById(id);
            if (imageView != null) {
                // The root must itself be a ConstraintLayout, or this cast throws
                // ClassCastException. The same object becomes both rootView and container.
                ConstraintLayout container = (ConstraintLayout) rootView;
                id = R.id.textView;
                TextView textView = rootView.findViewById(id);
                if (textView != null) {
                    return new ContentBinding(container, imageView, container, textView);
                }
                break missingId;
            }
        }
        // id holds the last ID tried. If the image view is found but the text view is not, id is
        // R.id.textView, and the message names that resource.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
