package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

/**
 * Stand-in for the Samsung Pay SDK's SheetControl: not served here. A control on a CustomSheet,
 * found by its id.
 */
public class SheetControl {
    private final String controlId;

    public SheetControl(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }
}
