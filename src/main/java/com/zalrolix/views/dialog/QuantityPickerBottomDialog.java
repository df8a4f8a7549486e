/*
 * Bottom sheet holding a NumberPicker for a quantity from 1 to a maximum. newInstance puts the
 * maximum, the starting quantity and an optional sku into the arguments, and onCreate reads them
 * back. createContent builds the picker, and scrolling it updates selectedQuantity. Confirming
 * compares the picked value with the cart's current count for the sku, or for the upsell state's
 * selected sku when there is none. Only when they differ does it call the listener with the new
 * quantity as text.
 */
package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;

public class QuantityPickerBottomDialog extends BaseBottomSheetDialog {
    private int maxQuantity;
    private int selectedQuantity;
    private String sku;
    private QuantityPicker picker;
    private OnQuantityPickListener listener;

    public static QuantityPickerBottomDialog newInstance(int maxQuantity, int selectedQuantity) {
        Bundle args = new Bundle();
        args.putInt("key_quantity", maxQuantity);
        args.putInt("key_init_quantity", selectedQuantity);
        args.putInt("key_sku", selectedQuantity);

        QuantityPickerBottomDialog fragment = new QuantityPickerBottomDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static QuantityPickerBottomDialog newInstance(int maxQuantity, int selectedQuantity, String sku) {
        Bundle args = new Bundle();
        args.putInt("key_quantity", maxQuantity);
        args.putInt("key_init_quantity", selectedQuantity);
        args.putString("key_sku", sku);

        QuantityPickerBottomDialog fragment = new QuantityPickerBottomDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnQuantityPickListener(OnQuantityPickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved: without it confirming would drop the pick, so the sheet closes.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
        if (getArguments() == null) {
            return;
        }

        // Reads 0 when the key is missing.
        maxQuantity = getArguments().getInt("key_quantity");
        // Defaults to 1 when the key is missing.
        selectedQuantity = getArguments().getInt("key_init_quantity", 1);
        // A null or empty sku makes onConfirm fall back to the upsell state's selected sku.
        sku = getArguments().getString("key_sku");
    }

    @Override
    public View createContent() {
        picker = new QuantityPicker(getContext());
        picker.setMaxValue(maxQuantity);
        picker.setMinValue(1);
        // A value of 0 or less keeps the picker's own value, which is the minimum of 1.
        if (selectedQuantity > 0) {
            picker.setValue(selectedQuantity);
        }

        picker.setFormatter(QuantityPickerBottomDialog::formatQuantity);

        picker.setOnValueChangedListener(this::onValueChanged);

        // Converts 50dp to pixels; at density 3 this gives 150 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        picker.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        return picker;
    }

    private static String formatQuantity(int value) {
        return String.valueOf(value);
    }

    private void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
        // This is the only place selectedQuantity changes. If the user never scrolls, it keeps the
        // starting value from the arguments.
        selectedQuantity = newVal;
    }

    @Override
    protected void onConfirm() {
        // Example: with no sku and a cart count of 2 for the selected sku, a pick of 3 sends "3"
        // to the listener. A pick of 2 only dismisses.
        int lastSelectedQuantity = TextUtils.isEmpty(sku) ? UpsellSession.getInstance().getCartItem().getSelectedCount(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSku()) : UpsellSession.getInstance().getCartItem().getSelectedCount(sku);

        // With no listener set, confirming just closes the sheet.
        if (listener != null && selectedQuantity != lastSelectedQuantity) {
            listener.onQuantityPick(String.valueOf(selectedQuantity));
        }
        dismiss();
    }

    @Override
    protected String getTitle() {
        return getString(MyDealsResources.MyDealsStringIds.quantity_dialog_title);
    }

    public interface OnQuantityPickListener {
        void onQuantityPick(String value);
    }
}
