/*
 * Holds typed references to the root LinearLayout and its three child views. inflate builds the
 * view tree and hands its root to bind, which finds each child by id and stops at the first one
 * missing. Once built, the fields never change, so a caller keeps the binding as long as it keeps
 * the views.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/fragment_select_background.xml.
 */
public final class FragmentSelectBackgroundBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView cancelButton;

    @NonNull
    public final TextView doneButton;

    @NonNull
    public final RecyclerView colorRecyclerView;

    private FragmentSelectBackgroundBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelButton, @NonNull TextView doneButton, @NonNull RecyclerView colorRecyclerView) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.doneButton = doneButton;
        this.colorRecyclerView = colorRecyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSelectBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSelectBackgroundBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false still lets the parent generate layout params for
        // the root, while inflate returns the root itself rather than the parent, so bind always
        // gets the layout's own root. With attachToParent true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.fragment_select_background, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static FragmentSelectBackgroundBinding bind(@NonNull View rootView) {
        TextView cancelButton = rootView.findViewById(R.id.cancel_button);
        if (cancelButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.cancel_button));
        }
        TextView doneButton = rootView.findViewById(R.id.done_button);
        if (doneButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.done_button));
        }
        RecyclerView colorRecyclerView = rootView.findViewById(R.id.color_recycler_view);
        if (colorRecyclerView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.color_recycler_view));
        }
        // The cast runs only after all three lookups succeed; a layout whose root is not a
        // LinearLayout then fails with ClassCastException instead.
        return new FragmentSelectBackgroundBinding((LinearLayout) rootView, cancelButton, doneButton, colorRecyclerView);
    }
}
