/*
 * Creates the mask quantity sheet; newInstance packs product id, item name, maximum and selected
 * quantity into the fragment arguments through the parent's args helper.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.ProductQuantityPickerDialog;

/**
 * The mask quantity sheet.
 */
public class MaskQuantityPickerDialog extends ProductQuantityPickerDialog {
    public static MaskQuantityPickerDialog newInstance(String productId, String itemName, int maxQuantity, int selectedQuantity) {
        MaskQuantityPickerDialog dialog = new MaskQuantityPickerDialog();
        dialog.setArguments(args(productId, itemName, maxQuantity, selectedQuantity));
        return dialog;
    }
}
