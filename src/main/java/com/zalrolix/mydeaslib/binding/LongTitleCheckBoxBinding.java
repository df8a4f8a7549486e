/*
 * Binds a layout whose LinearLayout root contains a nested LinearLayout, two ImageViews and a
 * TextView, all required. inflate creates the tree and passes its root to bind. bind can also be
 * called directly on a view inflated elsewhere, as long as that view is this layout's LinearLayout
 * root. Every reference is final and set once in the private constructor.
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
 * The views of layout/long_title_check_box.xml.
 */
public final class LongTitleCheckBoxBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout checkBoxContainer;

    @NonNull
    public final ImageView checkIcon;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ImageView infoButton;

    private LongTitleCheckBoxBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout checkBoxContainer, @NonNull ImageView checkIcon, @NonNull TextView titleText, @NonNull ImageView infoButton) {
        this.rootView = rootView;
        this.checkBoxContainer = checkBoxContainer;
        this.checkIcon = checkIcon;
        this.titleText = titleText;
        this.infoButton = infoButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LongTitleCheckBoxBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is neither attached nor given layout params from a container,
        // so its own layout_width and layout_height attributes take no effect until it is added to
        // one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LongTitleCheckBoxBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is always the layout's root even when a
        // parent is given; attaching happens in the next step, where a null parent with
        // attachToParent true throws.
        View root = inflater.inflate(R.layout.long_title_check_box, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static LongTitleCheckBoxBinding bind(@NonNull View rootView) {
        LinearLayout checkBoxContainer = rootView.findViewById(R.id.check_box_container);
        if (checkBoxContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.check_box_container));
        }
        ImageView checkIcon = rootView.findViewById(R.id.check_icon);
        if (checkIcon == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.check_icon));
        }
        TextView titleText = rootView.findViewById(R.id.title_text);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.title_text));
        }
        ImageView infoButton = rootView.findViewById(R.id.info_button);
        if (infoButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.info_button));
        }
        // The root is cast only after the four children are found, so a root of another type
        // throws ClassCastException rather than the NullPointerException used for missing
        // children.
        return new LongTitleCheckBoxBinding((LinearLayout) rootView, checkBoxContainer, checkIcon, titleText, infoButton);
    }
}
