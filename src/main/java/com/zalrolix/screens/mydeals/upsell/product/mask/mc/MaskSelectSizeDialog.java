/*
 * Creates the mask size sheet over DreamySelectableOption choices; newInstance stores only the
 * title, through the parent's titleArgs, as fragment arguments.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.zalrolix.screens.mydeals.upsell.product.ProductSizeDialog;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

/**
 * The mask size sheet.
 */
public class MaskSelectSizeDialog extends ProductSizeDialog<DreamySelectableOption> {
    public static MaskSelectSizeDialog newInstance(String title) {
        MaskSelectSizeDialog dialog = new MaskSelectSizeDialog();
        dialog.setArguments(titleArgs(title));
        return dialog;
    }
}
