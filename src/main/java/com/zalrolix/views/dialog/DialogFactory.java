package com.zalrolix.views.dialog;

import java.util.List;

/**
 * Builds the option and quantity sheets of the upsell carts.
 */
public final class DialogFactory {
    /** getFormDialog type of the depth sheet. */
    public static final int FORM_DEPTH = 10;
    /** getFormDialog type of the size sheet. */
    public static final int FORM_SIZE = 11;

    private DialogFactory() {
    }

    public static QuantityPickerBottomDialog getNumPickerDialog(int maxQuantity, int selectedQuantity) {
        return QuantityPickerBottomDialog.newInstance(maxQuantity, selectedQuantity);
    }

    public static QuantityPickerBottomDialog getNumPickerDialog(int maxQuantity, int selectedQuantity, String sku) {
        return QuantityPickerBottomDialog.newInstance(maxQuantity, selectedQuantity, sku);
    }

    /**
     * The depth (FORM_DEPTH) or size (FORM_SIZE) sheet listing items with the one at index
     * selected; null for any other type.
     */
    public static BaseBottomSheetDialog getFormDialog(int type, int index, List<DialogItem> items) {
        switch (type) {
            case FORM_DEPTH: {
                DepthFormBottomDialog dialog = DepthFormBottomDialog.newInstance(index);
                dialog.addItems(items);
                return dialog;
            }
            case FORM_SIZE: {
                SizeFormBottomDialog dialog = SizeFormBottomDialog.newInstance(index);
                dialog.addItems(items);
                return dialog;
            }
            default:
                return null;
        }
    }
}
