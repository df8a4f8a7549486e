package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.view.View;

import com.zalrolix.views.dialog.BaseBottomSheetDialog;
import com.zalrolix.views.dialog.QuantityPicker;

/**
 * A sheet picking how many of a campaign product to order (1 to the maximum given), titled with
 * the item's name; confirming a count other than the one it opened with reports it (as a decimal
 * string) and closes the sheet.
 */
public class ProductQuantityPickerDialog extends BaseBottomSheetDialog {
    private int selectedQuantity;
    private OnQuantityPickedListener listener;

    public interface OnQuantityPickedListener {
        void onQuantityPicked(String quantity);
    }

    public static ProductQuantityPickerDialog newInstance(String productId, String itemName, int maxQuantity, int selectedQuantity) {
        ProductQuantityPickerDialog dialog = new ProductQuantityPickerDialog();
        dialog.setArguments(args(productId, itemName, maxQuantity, selectedQuantity));
        return dialog;
    }

    protected static Bundle args(String productId, String itemName, int maxQuantity, int selectedQuantity) {
        Bundle args = new Bundle();
        args.putString("product_id", productId);
        args.putString("title", itemName);
        args.putInt("max_quantity", maxQuantity);
        args.putInt("quantity", selectedQuantity);
        return args;
    }

    public void setOnQuantityPickedListener(OnQuantityPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved: without it confirming would drop the pick, so the sheet closes.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title", "");
    }

    @Override
    protected View createContent() {
        QuantityPicker picker = new QuantityPicker(getContext());
        picker.setMinValue(1);
        picker.setMaxValue(Math.max(1, getArguments().getInt("max_quantity", 1)));
        selectedQuantity = Math.max(1, getArguments().getInt("quantity", 1));
        picker.setValue(selectedQuantity);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> selectedQuantity = newVal);
        return picker;
    }

    @Override
    protected void onConfirm() {
        if (listener != null && selectedQuantity != getArguments().getInt("quantity", 1)) {
            listener.onQuantityPicked(String.valueOf(selectedQuantity));
        }
        dismiss();
    }
}
