package com.zalrolix.screens.mydeals.upsell.holidaycard.controller;

/**
 * Keeps the step the holiday card flow is at; reset starts the flow over at its first step.
 */
public class HolidayCardController {
    public static final int STEP_TEMPLATE = 0;

    private static HolidayCardController instance;

    private int step = STEP_TEMPLATE;

    public static synchronized HolidayCardController sharedController() {
        if (instance == null) {
            instance = new HolidayCardController();
        }
        return instance;
    }

    private HolidayCardController() {
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void reset() {
        step = STEP_TEMPLATE;
    }
}
