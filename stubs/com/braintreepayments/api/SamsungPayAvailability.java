package com.braintreepayments.api;

/**
 * Stand-in for braintree samsung-pay's SamsungPayAvailability: not served here. Status 0 means
 * Samsung Pay is not supported on this device (2 would be ready, 1 not yet activated or updated).
 */
public class SamsungPayAvailability {
    private final int status;
    private final int reason;

    public SamsungPayAvailability(int status, int reason) {
        this.status = status;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }
}
