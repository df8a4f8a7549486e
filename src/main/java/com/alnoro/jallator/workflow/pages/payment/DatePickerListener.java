package com.alnoro.jallator.workflow.pages.payment;

/**
 * Receives the month (1-12) and year picked in YearMonthPickerDialog.
 */
public interface DatePickerListener {
    void onDateSet(int year, int monthOfYear);
}
