/*
 * Wraps a view tree made of a FrameLayout root holding an ImageTouchView, a TextView and a plain
 * View, each found by id in bind and stored in a final field. Both inflate overloads create the
 * tree and funnel into bind, so every path checks the same three ids in the same order.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.FrameLayout;
import android.widget.TextView;
import com.zalrolix.views.ImageTouchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/item_custom_background.xml.
 */
public final class ItemCustomBackgroundBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageTouchView viewColor;

    @NonNull
    public final TextView tvOriginal;

    @NonNull
    public final View viewSelectBg;

    private ItemCustomBackgroundBinding(@NonNull FrameLayout rootView, @NonNull ImageTouchView viewColor, @NonNull TextView tvOriginal, @NonNull View viewSelectBg) {
        this.rootView = rootView;
        this.viewColor = viewColor;
        this.tvOriginal = tvOriginal;
        this.viewSelectBg = viewSelectBg;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCustomBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCustomBackgroundBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root the parent's layout params
        // while returning the root, not the parent. The separate addView then attaches it only
        // when asked, and a null parent with attachToParent true throws there.
        View root = inflater.inflate(R.layout.item_custom_background, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static ItemCustomBackgroundBinding bind(@NonNull View rootView) {
        // findViewById searches rootView and all its descendants, so each id only has to exist
        // somewhere in the tree. The exception message uses getResourceName to show the id in its
        // full package:type/name form.
        ImageTouchView viewColor = rootView.findViewById(R.id.view_color);
        if (viewColor == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.view_color));
        }
        TextView tvOriginal = rootView.findViewById(R.id.tv_original);
        if (tvOriginal == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_original));
        }
        View viewSelectBg = rootView.findViewById(R.id.view_select_bg);
        if (viewSelectBg == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.view_select_bg));
        }
        return new ItemCustomBackgroundBinding((FrameLayout) rootView, viewColor, tvOriginal, viewSelectBg);
    }
}
