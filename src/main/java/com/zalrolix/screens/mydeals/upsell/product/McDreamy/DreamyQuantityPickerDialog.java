/*
 * Builds the dreamy quantity sheet from the blanket sheet's argument bundle, so its limits and
 * reporting behave alike.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.ProductQuantityPickerDialog;

/**
 * The dreamy pillow quantity sheet.
 */
public class DreamyQuantityPickerDialog extends ProductQuantityPickerDialog {
    public static DreamyQuantityPickerDialog newInstance(String productId, String itemName, int maxQuantity, int selectedQuantity) {
        DreamyQuantityPickerDialog dialog = new DreamyQuantityPickerDialog();
        // args writes the keys that createContent and onConfirm read back.
        dialog.setArguments(args(productId, itemName, maxQuantity, selectedQuantity));
        return dialog;
    }
}
