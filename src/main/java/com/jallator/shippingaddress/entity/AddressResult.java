package com.jallator.shippingaddress.entity;

/**
 * An event of the address screens: type 0 progress, 1 address selection, 2 message dialog, 3
 * done, 4 saving. For 0 and 4, active tells whether to start or stop.
 */
public class AddressResult {
    private int type;
    private boolean active;
    private String title;
    private String message;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
