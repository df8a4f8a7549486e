/*
 * Bottom sheet base that shows a subclass adapter in a StaggeredRecyclerViewContainer and reports
 * the chosen DialogItem on confirm. Subclasses supply the adapter and column count and fill
 * selectedItem. onConfirm compares the item's product sku with the one held by the upsell state.
 * Only when they differ does it store the new product and notify the listener. A listener must be
 * set before the back button is pressed.
 */
package com.zalrolix.views.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

import java.util.Objects;

public abstract class BaseFormBottomDialog extends BaseBottomSheetDialog {

    private OnActionDoneListener listener;
    /**
     * Filled in by subclasses when a row is tapped. While it is null, confirming only dismisses.
     */
    public DialogItem selectedItem;

    public int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items and the listener are not saved: without them confirming could not hand on
        // the pick, so the sheet closes.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
        if (getArguments() == null) {
            return;
        }

        // Reads 0 when the key is missing.
        selectedIndex = getArguments().getInt("key_index");
    }

    @Override
    public View createContent() {
        // Treats the fragment's context as an Activity. A null or finishing activity yields no
        // content.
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
        // Throws a NullPointerException, without dismissing, when no listener has been set.
        Objects.requireNonNull(listener, "OnItemSelectListener can not be null!");
        MyDealsUpsellManager.UpsellProduct product = McRibDeluxeUpsellState.getInstance().getSelectedSku();
        // Example: if the state holds sku A and the chosen item's product is A, nothing is
        // reported. If the item's product is B, the state is switched to B first, so the listener
        // already sees the new sku when it is called.
        if (selectedItem!=null && !TextUtils.equals(product.getSku(), selectedItem.getProduct().getSku())){
            McRibDeluxeUpsellState.getInstance().setSelectedSku(selectedItem.getProduct());
            listener.onActionDone(selectedItem);
        }
        dismiss();
    }

    protected abstract RecyclerView.Adapter getAdapter();

    protected abstract int getColumns();

    public void setOnActionDoneListener(OnActionDoneListener listener) {
        this.listener = listener;
    }

    public interface OnActionDoneListener {
        void onActionDone(DialogItem dialogItem);
    }
}
