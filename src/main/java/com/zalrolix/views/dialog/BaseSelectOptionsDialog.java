/*
 * Generic bottom sheet for Deal items, built the same way as the form variant: the subclass
 * adapter goes into a StaggeredRecyclerViewContainer. Confirming always passes selectedItem to the
 * listener and then dismisses. getColumns defaults to one column per adapter item.
 */
package com.zalrolix.views.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.screens.mydeals.Deal;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

import java.util.List;
import java.util.Objects;

public abstract class BaseSelectOptionsDialog<T extends Deal> extends BaseBottomSheetDialog {

    private OnActionDoneListener<T> listener;
    protected T selectedItem;
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }

        // Reads 0 when the key is missing.
        selectedIndex = getArguments().getInt("key_index");
    }

    @Override
    public View createContent() {
        Activity activity = (Activity) getContext();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        StaggeredRecyclerViewContainer container = new StaggeredRecyclerViewContainer(getContext());
        setupRecycler(container);

        return container;
    }

    private void setupRecycler(StaggeredRecyclerViewContainer container) {
        container.setAdapter(getAdapter());
        container.setColumns(getColumns());
    }

    @Override
    protected void onConfirm() {
        Objects.requireNonNull(listener, "OnItemSelectListener can not be null!");
        // There is no change check here, and a null selectedItem is passed through as is.
        listener.onActionDone(selectedItem);

        dismiss();
    }

    protected int getColumns() {
        // Example: 3 items give 3 columns, and with no adapter there are 0.
        if (getAdapter() == null) {
            return 0;
        }
        return getAdapter().getItemCount();
    }

    protected abstract RecyclerView.Adapter getAdapter();

    public void setOnActionDoneListener(OnActionDoneListener listener) {
        this.listener = listener;
    }

    public void setItemsAtIndex(List<T> items, int index) {
        // Stores the index first, then hands the list to the subclass.
        selectedIndex = index;
        setItems(items);
    }

    protected abstract void setItems(List<T> items);

    public interface OnActionDoneListener<T> {
        void onActionDone(T dialogItem);
    }
}
