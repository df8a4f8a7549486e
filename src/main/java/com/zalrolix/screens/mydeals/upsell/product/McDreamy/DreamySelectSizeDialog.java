/*
 * Creates the dreamy size sheet, typed to DreamySelectableOption, with the title as its only
 * argument.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import com.zalrolix.screens.mydeals.upsell.product.ProductSizeDialog;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

/**
 * The dreamy pillow size sheet.
 */
public class DreamySelectSizeDialog extends ProductSizeDialog<DreamySelectableOption> {
    public static DreamySelectSizeDialog newInstance(String title) {
        DreamySelectSizeDialog dialog = new DreamySelectSizeDialog();
        // Arguments outlive the sheet's re-creation, keeping the title.
        dialog.setArguments(titleArgs(title));
        return dialog;
    }
}
