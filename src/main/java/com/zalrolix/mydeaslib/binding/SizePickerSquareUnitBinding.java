/*
 * Gives typed access to the title and subtitle text views of the size picker square unit layout.
 * inflate builds the tree from R.layout.size_picker_square_unit and passes its root to bind, which
 * looks both views up by ID and fails if either is absent.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/size_picker_square_unit.xml.
 */
public final class SizePickerSquareUnitBinding implements ViewBinding {
    /**
     * The bound root view, already cast, returned by getRoot as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    private SizePickerSquareUnitBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull TextView subtitle) {
        this.rootView = rootView;
        this.title = title;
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
    public static SizePickerSquareUnitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation; attaching is a separate addView,
     * which needs a non-null parent when attachToParent is true.
     */
    @NonNull
    public static SizePickerSquareUnitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.size_picker_square_unit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static SizePickerSquareUnitBinding bind(@NonNull View rootView) {
        // The title is looked up before the subtitle, so a layout missing both reports the title.
        TextView title = rootView.findViewById(R.id.title);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.title));
        }
        TextView subtitle = rootView.findViewById(R.id.subtitle);
        if (subtitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.subtitle));
        }
        // The cast requires the bound root to be a LinearLayout.
        return new SizePickerSquareUnitBinding((LinearLayout) rootView, title, subtitle);
    }
}
