package com.alnoro.jallator.workflow.pages.selectsize;

/**
 * Host of QuantityPickerDialog that explains the easel and wallet prices when their info is
 * tapped.
 */
public interface PriceInfoListener {
    void showEaselInfo();

    void showWalletInfo();
}
