/*
 * Lets the user pick a blanket size from SelectableOption entries. newInstance builds it, with the
 * title put into its arguments by the base's titleArgs, so the title survives recreation.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.mydeals.upsell.product.ProductSizeDialog;
import com.zalrolix.views.dialog.option.SelectableOption;

/**
 * The blanket size sheet.
 */
public class BlanketSelectSizeDialog extends ProductSizeDialog<SelectableOption> {
    public static BlanketSelectSizeDialog newInstance(String title) {
        BlanketSelectSizeDialog dialog = new BlanketSelectSizeDialog();
        dialog.setArguments(titleArgs(title));
        return dialog;
    }
}
