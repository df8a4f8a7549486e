/*
 * Gives typed access to the views of the size-and-quantity square layout. inflate builds the view
 * tree from R.layout.size_and_quantity_square and passes its root to bind. bind looks up the size
 * item, the divider and the quantity square by ID and stops at the first one that is missing. The
 * binding keeps only final references to these views, so it holds no state of its own.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.LinearLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ItemLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtySquare;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * The views of layout/size_and_quantity_square.xml.
 */
public final class SizeAndQuantitySquareBinding implements ViewBinding {
    /**
     * The bound root view, already cast, returned by getRoot as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ItemLayout size;

    @NonNull
    public final View sizeQtyDivider;

    @NonNull
    public final QtySquare qty;

    private SizeAndQuantitySquareBinding(@NonNull LinearLayout rootView, @NonNull ItemLayout size, @NonNull View sizeQtyDivider, @NonNull QtySquare qty) {
        this.rootView = rootView;
        this.size = size;
        this.sizeQtyDivider = sizeQtyDivider;
        this.qty = qty;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached to one.
     */
    @NonNull
    public static SizeAndQuantitySquareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with attachToRoot false, so the inflater returns the layout's own
     * root rather than the parent. A given parent only supplies layout params, and the root is
     * then added by hand. Passing attachToParent true requires a non-null parent.
     */
    @NonNull
    public static SizeAndQuantitySquareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.size_and_quantity_square, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static SizeAndQuantitySquareBinding bind(@NonNull View rootView) {
        // Lookups run in layout order: size, then divider, then qty.
        ItemLayout size = rootView.findViewById(R.id.size);
        if (size == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.size));
        }
        View sizeQtyDivider = rootView.findViewById(R.id.size_qty_divider);
        if (sizeQtyDivider == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.size_qty_divider));
        }
        QtySquare qty = rootView.findViewById(R.id.qty);
        if (qty == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.qty));
        }
        // The cast requires the bound root to be a LinearLayout; binding any other view throws
        // ClassCastException.
        return new SizeAndQuantitySquareBinding((LinearLayout) rootView, size, sizeQtyDivider, qty);
    }
}
