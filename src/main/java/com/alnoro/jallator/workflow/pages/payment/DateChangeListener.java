package com.alnoro.jallator.workflow.pages.payment;

/**
 * Told by SpinnerDatePicker that the card expiry month (1-12) and year changed.
 */
public interface DateChangeListener {
    void onDateChanged(int year, int monthOfYear);
}
