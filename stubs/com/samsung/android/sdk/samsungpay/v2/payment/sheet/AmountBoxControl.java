package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

/**
 * Stand-in for the Samsung Pay SDK's AmountBoxControl: not served here. Holds the total shown on
 * the sheet.
 */
public class AmountBoxControl extends SheetControl {
    private String currencyCode;
    private double amountTotal;
    private String amountFormat;

    public AmountBoxControl(String controlId, String currencyCode) {
        super(controlId);
        this.currencyCode = currencyCode;
    }

    public void setAmountTotal(double amountTotal, String amountFormat) {
        this.amountTotal = amountTotal;
        this.amountFormat = amountFormat;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}
